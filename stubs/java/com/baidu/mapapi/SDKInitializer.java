/*
 * Stand-in for the Baidu map SDK (a renderer no registry serves here): only the members that the app calls.
 * It keeps the map's centre and markers and draws no tiles.
 */
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
	private static Context context;

	public static void initialize(Context applicationContext) {
		context = applicationContext;
	}

	public static boolean isInitialized() {
		return context != null;
	}
}
