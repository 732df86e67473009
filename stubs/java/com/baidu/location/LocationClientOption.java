/*
 * Stand-in for the Baidu location SDK (a device service no registry serves here): only the members that
 * the app calls, backed by Android's LocationManager.
 */
package com.baidu.location;

public class LocationClientOption {
	public enum LocationMode {
		Hight_Accuracy
	}

	int scanSpan;

	public void setOpenGps(boolean openGps) {
	}

	public void setLocationMode(LocationMode mode) {
	}

	public void setCoorType(String coorType) {
	}

	/** Milliseconds between two requests while the client is started; below 1000 it locates once. */
	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public void setIsNeedAddress(boolean isNeedAddress) {
	}

	public void setNeedDeviceDirect(boolean needDeviceDirect) {
	}
}
