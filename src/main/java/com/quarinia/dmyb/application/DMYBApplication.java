/*
 * Process-wide singleton that, at startup, sets up crash reporting and resends earlier reports,
 * initialises the Baidu map SDK, and starts periodic location updates delivered to
 * BaiduLocationListener. It also hands out lazily created shared objects that activities reach
 * through getInstance(): one Volley request queue, an image loader built on that queue with a
 * BitmapCache, and the private "user" preferences file.
 */
package com.quarinia.dmyb.application;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;

public class DMYBApplication extends Application {
	public Context applicationContext;

	private RequestQueue mRequestQueue;
	private ImageLoader imageLoader;
	private BitmapCache bitmapCache;
	private SharedPreferences sharedPreferences;

	public LocationClient mLocationClient = null;
	private BDLocationListener baiduLocationListener = null;
	
	private static DMYBApplication sInstance;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Set first, so getInstance() returns this object to everything that runs after it; before
		// onCreate it returns null.
		sInstance = this;
		this.applicationContext = getApplicationContext();

		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init(applicationContext);
		crashHandler.sendPreviousReportsToServer();

		SDKInitializer.initialize(applicationContext);
		
		baiduLocationListener = new BaiduLocationListener(applicationContext);
		mLocationClient = new LocationClient(applicationContext);
		mLocationClient.registerLocationListener(baiduLocationListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 设置定位模式
		option.setCoorType("bd09ll");// 返回的定位结果是百度经纬度
		option.setScanSpan(50000);// 设置发起定位请求的间隔时间为50000ms
		option.setIsNeedAddress(true);// 返回的定位结果包含地址信息
		option.setNeedDeviceDirect(false);// 返回的定位结果不包含手机机头的方向
		mLocationClient.setLocOption(option);
		mLocationClient.start();
		// A request is made only once the client reports itself started.
		if (mLocationClient != null && mLocationClient.isStarted()) {
			int result = mLocationClient.requestLocation();
			String info = "";
			// Result 0 shows nothing. Other results show a toast: codes 1 to 3 have fixed texts,
			// and any other value shows its number.
			switch (result) {
			case 0:
				break;
			case 1:
				info = "服务没有启动";
				break;
			case 2:
				info = "没有监听函数";
				break;
			case 3:
				info = "请求间隔过短。 前后两次请求定位时间间隔不能小于1000ms";
				break;
			default:
				info = "错误号码"+result;
				break;
			}
			if(!info.equals("")) {
				Toast.makeText(applicationContext, info, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	public static synchronized DMYBApplication getInstance() {
		return sInstance;
	}

	public RequestQueue getRequestQueue() {
		if (mRequestQueue == null) {
			// Created on first use and then reused, so every request in the app goes through this
			// one queue.
			mRequestQueue = Volley
					.newRequestQueue(getApplicationContext());
		}

		return mRequestQueue;
	}

	public ImageLoader getImageLoader() {
		if (imageLoader == null) {
			// The first call also creates the request queue if it does not exist yet.
			imageLoader = new ImageLoader(getRequestQueue(),
					getImageLoaderCache());
		}
		return imageLoader;
	}

	public BitmapCache getImageLoaderCache() {
		if (bitmapCache == null) {
			bitmapCache = new BitmapCache();
		}
		return bitmapCache;
	}

	public SharedPreferences getSharedPreferences() {
		if (sharedPreferences == null) {
			// The "user" file holds the keys SplashActivity reads and writes, such as phoneNumber,
			// password, loginCookie, role, LastTime, lng and lat.
			sharedPreferences = getApplicationContext()
					.getSharedPreferences("user", Context.MODE_PRIVATE);
		}
		return sharedPreferences;
	} 
	
}
