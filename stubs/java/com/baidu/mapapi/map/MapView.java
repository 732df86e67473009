/*
 * Stand-in for the Baidu map SDK (a renderer no registry serves here): only the members that the app calls.
 * It keeps the map's centre and markers and draws no tiles.
 */
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.baidu.mapapi.SDKInitializer;

public class MapView extends View {
	private final BaiduMap map = new BaiduMap();

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!SDKInitializer.isInitialized()) {
			throw new IllegalStateException("SDKInitializer.initialize was not called");
		}
	}

	public BaiduMap getMap() {
		return map;
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
		map.markers.clear();
	}
}
