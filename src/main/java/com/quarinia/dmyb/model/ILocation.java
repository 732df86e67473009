/*
 * Read-only view of a named place with an address and coordinates.
 */
package com.quarinia.dmyb.model;

public interface ILocation {
	public double GetLat();
	public double GetLng();
	public String GetName();
	public String GetAddress();
}
