/*
 * Stand-in for the Baidu location SDK (a device service no registry serves here): only the members that
 * the app calls, backed by Android's LocationManager.
 */
package com.baidu.location;

/** A location fix; latitude and longitude are Double.MIN_VALUE when there is none. */
public class BDLocation {
	private final double latitude;
	private final double longitude;

	public BDLocation(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
