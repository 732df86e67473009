/*
 * Stand-in for the Baidu location SDK (a device service no registry serves here): only the members that
 * the app calls, backed by Android's LocationManager.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private final LocationManager locationManager;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	private final Runnable scan = new Runnable() {
		@Override
		public void run() {
			requestLocation();
			if (option.scanSpan >= 1000) {
				handler.postDelayed(this, option.scanSpan);
			}
		}
	};

	public LocationClient(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	/**
	 * Unlike the Baidu SDK, where start() with a scan span below 1000 locates once, this stub then
	 * delivers no fix until requestLocation is called.
	 */
	public void start() {
		if (!started) {
			started = true;
			if (option.scanSpan >= 1000) {
				handler.postDelayed(scan, option.scanSpan);
			}
		}
	}

	public boolean isStarted() {
		return started;
	}

	/** 0: the fix is handed to the listeners, 1: not started, 2: no listener. */
	public int requestLocation() {
		if (!started) {
			return 1;
		}
		if (listeners.isEmpty()) {
			return 2;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				BDLocation location = lastKnown();
				for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
					listener.onReceiveLocation(location);
				}
			}
		});
		return 0;
	}

	private BDLocation lastKnown() {
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			try {
				Location fix = locationManager.getLastKnownLocation(provider);
				if (fix != null) {
					return new BDLocation(fix.getLatitude(), fix.getLongitude());
				}
			} catch (SecurityException | IllegalArgumentException e) {
				// this provider is not available to the app
			}
		}
		return new BDLocation(Double.MIN_VALUE, Double.MIN_VALUE);
	}
}
