/*
 * Fires on each alarm broadcast and polls a remote endpoint for the newest message since the last
 * seen time, using the stored phone number. When the JSON reply carries a positive id, it saves
 * the reply's "lasttime" for the next poll and posts a notification that opens MainActivity with
 * the message link. The request runs asynchronously on the application's shared Volley queue, so
 * onReceive returns before the reply arrives.
 */
package com.quarinia.dmyb.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.quarinia.dmyb.R;
import com.quarinia.dmyb.activity.MainActivity;
import com.quarinia.dmyb.application.DMYBApplication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 启动服务轮循消息，alarmmanager接受类
 * 
 *
 */
public class AlarmBroadcastReceiver extends BroadcastReceiver {
	private Context context;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Kept in a field because the response listener runs later and needs it to build the
		// notification and intent.
		this.context = context;

		// With no stored phone number an empty value is sent, and without a stored time a fixed
		// default is sent.
		getJSONByVolley(
				DMYBApplication.getInstance().getSharedPreferences().getString(
						"phoneNumber", ""),
				DMYBApplication.getInstance().getSharedPreferences().getString(
								"LastTime", "2015-01-01"));

	}
	
	private void getJSONByVolley(String phoneNumber,String lastTime){
		String Url = "http://m.messages.example/Api/Message/GetLastMessageNew/?phoneNumber="+phoneNumber+"&lasttime="+lastTime;
		// Only spaces are percent-encoded, for example between date and time in lastTime; other
		// characters go into the query unchanged.
		Url = Url.replace(" ", "%20");
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, Url, null, 
                new Response.Listener<JSONObject>() { 
        
                    @Override 
                    public void onResponse(JSONObject response) { 
                         try {
                         		int id = response.getInt("id");
                        	 	// An id of zero or less means nothing new, so neither the stored
                        	 	// time nor the notifications change. A positive id is reused as
                        	 	// both the PendingIntent request code and the notification id, so
                        	 	// each message gets its own entry and a repeated id replaces the
                        	 	// earlier one.
                        	 	if(id>0){
                        	 		//存储此时时间
                        	 		SharedPreferences.Editor editor = DMYBApplication.getInstance().getSharedPreferences().edit();
                        	 		// Saved before the notification is built, so if a later key
                        	 		// such as "link" or "title" is missing, the time still
                        	 		// advances but no notification appears.
                        	 		editor.putString("LastTime", response.getString("lasttime"));
                        	 		editor.commit();
									//通知栏提醒
									NotificationManager notificationManager =(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
							        Intent notificationIntent = new Intent(context, MainActivity.class);
									Bundle bun = new Bundle();
									bun.putString("link_url","http://m.messages.example" +response.getString("link"));
									notificationIntent.putExtras(bun);
									// FLAG_ONE_SHOT lets this intent be sent only once, so tapping
									// opens the link a single time.
									PendingIntent mPendingIntent = PendingIntent.getActivity(context, id, notificationIntent, PendingIntent.FLAG_ONE_SHOT);

									Notification notification = new Notification.Builder(context)
											.setSmallIcon(R.drawable.ic_launcher)
											.setTicker(context.getString(R.string.new_message_tip))
											.setContentTitle(response.getString("title"))
											.setContentText(context.getString(R.string.app_name)+" "+response.getString("occurred"))
											.setContentIntent(mPendingIntent)
											.setAutoCancel(true)
											.setDefaults(Notification.DEFAULT_SOUND)
											.build();
							        notificationManager.notify(id, notification);  
                        	 	}

                        } catch (JSONException e) { 
                            e.printStackTrace(); 
                        } 
                    } 
                }, new Response.ErrorListener() { 
                    @Override 
                    public void onErrorResponse(VolleyError error) { 
                        // Failures are only printed; LastTime stays unchanged, so the next alarm
                        // asks for the same time window again.
                        System.out.println("Error: " + error.getMessage()); 
                    } 
                });
        //RequestQueue也是一个全局单例
        DMYBApplication.getInstance().getRequestQueue().add(jsonObjectRequest);
	}
}
