/*
 * Receives location fixes and writes latitude and longitude as strings to the app's shared
 * preferences. When a phone number is stored and the latitude is not Double.MIN_VALUE, it also
 * posts phoneNumber, lat and lng as a JSON object to Config.SEND_LOCATION_URL through the
 * application's Volley queue. Both the response and any error are ignored.
 */
package com.quarinia.dmyb.application;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 百度定位回调：保存经纬度，已登录时上报服务器
 */
public class BaiduLocationListener implements BDLocationListener {

	private final DMYBApplication application;

	public BaiduLocationListener(Context context) {
		// Holds the application context cast to DMYBApplication rather than the given context, so
		// the listener does not keep an activity alive.
		this.application = (DMYBApplication) context.getApplicationContext();
	}

	@Override
	public void onReceiveLocation(BDLocation location) {
		if (location == null) {
			return;
		}
		SharedPreferences preferences = application.getSharedPreferences();
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("lat", String.valueOf(location.getLatitude()));
		editor.putString("lng", String.valueOf(location.getLongitude()));
		// The coordinates are saved before the checks below, so they are stored even for a fix
		// that is not uploaded.
		editor.commit();

		String phoneNumber = preferences.getString("phoneNumber", "");
		// A latitude of Double.MIN_VALUE counts as no fix, and an empty stored phoneNumber means
		// no one is logged in; either case skips the upload.
		if (location.getLatitude() == Double.MIN_VALUE || phoneNumber.equals("")) {
			return;
		}
		Map<String, String> map = new HashMap<String, String>();
		map.put("phoneNumber", phoneNumber);
		map.put("lat", String.valueOf(location.getLatitude()));
		map.put("lng", String.valueOf(location.getLongitude()));
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, Config.SEND_LOCATION_URL,
				new JSONObject(map), new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				});
		application.getRequestQueue().add(request);
	}
}
