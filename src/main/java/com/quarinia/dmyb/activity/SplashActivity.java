/*
 * Shows the splash screen with the app version, then one second later starts two requests on the
 * shared Volley queue: a check for new messages that may post a notification, and a silent
 * re-login using the phone number and password kept in shared preferences. The login callbacks
 * decide where to go next. jump() opens MainActivity when the login worked and a login cookie is
 * stored, otherwise RegisterActivity, and then finishes this activity. The fields cookie,
 * preLoginSuccessed and isCanJump carry state between response parsing, the listeners and jump().
 */
package com.quarinia.dmyb.activity;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.quarinia.dmyb.R;
import com.quarinia.dmyb.application.Config;
import com.quarinia.dmyb.application.DMYBApplication;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends Activity {
	
	private Handler handler;
	private Context context;
	/**
	 * Set once the new-message request has answered, whether with data, a JSON error or a network
	 * error.
	 */
	private boolean isCanJump = false;
	private int retryTimes = 0;
	/**
	 * Login cookie value captured from a Set-Cookie header in parseNetworkResponse and read later
	 * by the login listener.
	 */
	private String cookie;
	/**
	 * True only after a login reply with Statue 0 and a captured cookie; jump() needs it to open
	 * MainActivity.
	 */
	private boolean preLoginSuccessed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash);
		
		context = getApplicationContext();

		TextView versionTextView = (TextView) findViewById(R.id.copyright_textView);
		
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionTextView.setText(getString(R.string.copyright)+" version "+packageInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		handler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					String lng = DMYBApplication.getInstance().getSharedPreferences().getString("lng", "0.0");
					String lat = DMYBApplication.getInstance().getSharedPreferences().getString("lat", "0.0");
					// "4.9E-324" (Double.MIN_VALUE) and "0.0" mean no location fix yet
					if(lng.equalsIgnoreCase("0.0") || lng.equalsIgnoreCase("4.9E-324") || lat.equalsIgnoreCase("0.0") || lat.equalsIgnoreCase("4.9E-324") || !isCanJump){
						retryTimes++;
						if(retryTimes>3){
							jump();
						} else {
							sendEmptyMessageDelayed(1, 2000);
						}
					}  else {
						jump();
					}
					break;
				case 2:
					// Both requests are queued at once, but only the login path calls jump(), so
					// navigation waits for the login answer and not for the message check.
					getJSONByVolley();
					doLogin(DMYBApplication.getInstance().getSharedPreferences().getString("phoneNumber", ""),
							DMYBApplication.getInstance().getSharedPreferences().getString("password", ""));
					break;
				}
				super.handleMessage(msg);
			}
			
		};
		// Message 2 starts the startup requests after one second, so the splash stays visible for
		// at least that long.
		handler.sendEmptyMessageDelayed(2, 1000);
		
	}
	
	private void jump(){
		// The "" default means no stored cookie, which fails the length check and leads to
		// RegisterActivity.
		String loginCookie = DMYBApplication.getInstance().getSharedPreferences().getString("loginCookie", "");

		if(preLoginSuccessed && loginCookie!=null && loginCookie.length()>=1){
			startActivity(new Intent(SplashActivity.this, MainActivity.class));
		} else {
			startActivity(new Intent(SplashActivity.this, RegisterActivity.class));
		}
		
		// Finishing removes the splash from the back stack, so Back from the next screen does not
		// return here.
		finish();
	}
	
	private void getJSONByVolley() {
		// Asks for messages newer than the stored LastTime; the default is used until a response
		// has saved one.
		String Url = Config.GET_NEW_MESSAGE_COUNT_URL + "?phoneNumber="
				+ DMYBApplication.getInstance().getSharedPreferences().getString("phoneNumber", "")
				+ "&lasttime="
				+ DMYBApplication.getInstance().getSharedPreferences().getString("LastTime", "2015-01-01");
		
		// Spaces, such as one between the date and time parts of a stored time, are sent as %20
		// because the query string is not otherwise encoded.
		Url=Url.replace(" ", "%20");
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Method.GET,Url, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							int id = response.getInt("id");
							// A positive id means there is a new message; zero or a negative id
							// leaves preferences and notifications unchanged.
							if (id > 0) {

								SharedPreferences.Editor editor = DMYBApplication.getInstance().getSharedPreferences().edit(); 
	              				// Saving the server's lasttime makes the next check ask only for
	              				// later messages.
	              				editor.putString("LastTime", response.getString("lasttime"));
	            				editor.commit();

								NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);

								Intent notificationIntent = new Intent(context, MainActivity.class);
								Bundle bundle = new Bundle();
								// The server sends a relative link, and the site URL is prefixed
								// so MainActivity gets a full address.
								bundle.putString("link_url", Config.DEFAULT_SITE_URL
										+ response.getString("link"));
								notificationIntent.putExtras(bundle);
								
								// The message id is both the request code and the notification id,
								// so different messages get separate notifications, while a
								// repeated id replaces the earlier one. FLAG_ONE_SHOT lets the
								// intent fire only once.
								PendingIntent mPendingIntent = PendingIntent.getActivity(context, id,
										notificationIntent, PendingIntent.FLAG_ONE_SHOT);
								
								Notification notification = new Notification.Builder(context)
										.setSmallIcon(R.drawable.ic_launcher)
										.setTicker(context.getString(R.string.ticker_info))
										.setContentTitle(response.getString("title"))
										.setContentText(context.getString(R.string.ticker_info))
										.setContentIntent(mPendingIntent)
										.setAutoCancel(true)
										.setDefaults(Notification.DEFAULT_SOUND)
										.build();

								notificationManager.notify(id, notification);

							}
						} catch (JSONException e) {
							e.printStackTrace();
						} finally {
							// In finally, so even a reply missing a field still marks the check as
							// done.
							isCanJump = true;
						}

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						isCanJump = true;
					}
				});
		DMYBApplication.getInstance().getRequestQueue().add(jsonObjectRequest);
	}

	private void doLogin(String phoneNumber,String password) {
		
		// An empty phone number or password skips the request and jumps at once, which ends at
		// RegisterActivity because preLoginSuccessed stays false.
		if(!phoneNumber.equals("") && !password.equals("")){

			Map<String, String> map = new HashMap<String, String>();
			try {
				map.put("phoneNumber", phoneNumber);
				map.put("password", password);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			JSONObject params = new JSONObject(map);
			
			String Url = Config.ACCOUNT_URL + "Login";
			Url=Url.replace(" ", "%20");
			
			JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Method.POST,Url, params,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							try{
								// Statue 0 counts as success only if parseNetworkResponse captured
								// a cookie; otherwise nothing is saved and jump() goes to
								// RegisterActivity.
								if(response.getInt("Statue")==0 && cookie != null && cookie.length()>0){
									
									SharedPreferences.Editor editor = DMYBApplication.getInstance().getSharedPreferences().edit(); 
		              				editor.putString("loginCookie", cookie);
		              				editor.putString("role", response.getString("Role"));
		              				editor.commit();
		              				
		              				// createInstance must run before
		              				// CookieSyncManager.getInstance().sync() below.
		              				CookieSyncManager.createInstance(context);
	              				    CookieManager cookieManager = CookieManager.getInstance();

	              				    cookieManager.setAcceptCookie(true);
	              				    // The stored value has the cookie name removed, so the name is
	              				    // added back before the value goes into the WebView cookie
	              				    // store for the site URL.
	              				    if(!cookie.contains(".AspNet.ApplicationCookie")){
	              				    	cookieManager.setCookie(Config.DEFAULT_SITE_URL, ".AspNet.ApplicationCookie="+cookie);
	              				    }
	              				    
	              				    CookieSyncManager.getInstance().sync();
	              				    
	              				    preLoginSuccessed = true;
	              				    
								}
							} catch (JSONException e){
							} finally {
								// In finally, so every reply, including one with a missing field,
								// leads to navigation.
								jump();
							}
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							// On a network error preLoginSuccessed is still false, so this opens
							// RegisterActivity.
							jump();
						}
					}){
				// Capture the login cookie value from the Set-Cookie response headers
				@Override
				protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
					// Volley parses the response before it calls the listener, so cookie is set by
					// the time onResponse reads it. For example, ".AspNet.ApplicationCookie=abc;
					// path=/" leaves cookie as "abc; path=/". A later matching header overwrites
					// an earlier one.
					for(int i=0;i<response.allHeaders.size();i++){
						if(response.allHeaders.get(i).getName().equals("Set-Cookie")){
							String str = response.allHeaders.get(i).getValue();
							if(str.contains(".AspNet.ApplicationCookie")){
								cookie = str.replace(".AspNet.ApplicationCookie=", "");
							}
						}
					}
	         		return super.parseNetworkResponse(response); 
				}

			};
			DMYBApplication.getInstance().getRequestQueue().add(jsonObjectRequest);
			
		} else {
			jump();
		}

	}

}
