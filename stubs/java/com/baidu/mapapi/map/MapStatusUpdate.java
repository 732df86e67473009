/*
 * Stand-in for the Baidu map SDK (a renderer no registry serves here): only the members that the app calls.
 * It keeps the map's centre and markers and draws no tiles.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapStatusUpdate {
	final LatLng target;

	MapStatusUpdate(LatLng target) {
		this.target = target;
	}
}
