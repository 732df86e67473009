/*
 * Stand-in for the Baidu map SDK (a renderer no registry serves here): only the members that the app calls.
 * It keeps the map's centre and markers and draws no tiles.
 */
package com.baidu.mapapi.map;

public class BitmapDescriptor {
	public final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
