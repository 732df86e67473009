/*
 * Stand-in for the Baidu map SDK (a renderer no registry serves here): only the members that the app calls.
 * It keeps the map's centre and markers and draws no tiles.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
	final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
	private LatLng centre;

	public void setMapStatus(MapStatusUpdate update) {
		centre = update.target;
	}

	public void addOverlay(MarkerOptions marker) {
		markers.add(marker);
	}

	public LatLng getCentre() {
		return centre;
	}

	public List<MarkerOptions> getMarkers() {
		return markers;
	}
}
