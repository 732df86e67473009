/*
 * Holds one parking location as public fields and exposes its coordinates, name and address
 * through ILocation. Serializable lets instances be written as a whole, for example into an Intent
 * extra. The two constructors differ only in how Distance is filled: fixed at "0", or formatted
 * from metres into a display string.
 */
package com.quarinia.dmyb.model;

import java.io.Serializable;

public class Park implements Serializable, ILocation{
	public String ID;
	public String Name;
	public String Phone;
	public double Latitude;
	public double Longitude;
	public String Address;
	public String Description;
	public String Price;
	public String Distance;
	public String ImgUrl;
	public int SysState;
	
	public Park(String id,String name,String phone,double lat,double lng,String address,String description,String price){
		ID=id;
		Name=name;
		Phone=phone;
		Latitude=lat;
		Longitude=lng;
		Address=address;
		Description = description;
		Price = price;
		// Without a measured distance, Distance is the plain string "0" with no unit, unlike the
		// second constructor's output.
		Distance = "0";
		ImgUrl ="";
	}
	
	public Park(String id,String name,String phone,double lat,double lng,String address,String description,String price,double distance){
		ID=id;
		Name=name;
		Phone=phone;
		Latitude=lat;
		Longitude=lng;
		Address=address;
		Description = description;
		Price = price;
		// Distance is taken as metres; above 1000 it is rounded to whole kilometres, so 2500 gives
		// Math.round(2.5) = 3 and "3km". Otherwise the double is concatenated as is, so 800 gives
		// "800.0m" and exactly 1000 gives "1000.0m".
		if(distance>1000){
			Distance = Math.round(distance/1000)  + "km";
		}else{
			Distance = distance  + "m";
		}
		ImgUrl ="";
	}
	


	@Override
	public double GetLat() {
		return Latitude;
	}


	@Override
	public double GetLng() {
		return Longitude;
	}

	@Override
	public String GetName() {
		return Name;
	}


	@Override
	public String GetAddress() {
		return Address;
	}

}
