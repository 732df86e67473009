/*
 * Stand-in for the Baidu location SDK (a device service no registry serves here): only the members that
 * the app calls, backed by Android's LocationManager.
 */
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);
}
