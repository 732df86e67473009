/*
 * Final step of password recovery. It checks that the new password has at least 6 characters and
 * matches its confirmation, then posts the phone number and the encrypted password as JSON. Its
 * parseNetworkResponse override runs on Volley's worker thread before the main-thread listener,
 * and stores the application cookie from the Set-Cookie headers in the cookie field. On status 0,
 * with a cookie captured, the listener saves the login data to shared preferences, installs the
 * cookie for WebView, shows the server message, opens MainActivity and finishes the registration
 * screen. Any other status is posted to RegisterActivity.REGActHandler as what = 3 with "Info";
 * parse failures are posted as -2 and request failures as -1.
 */
package com.quarinia.dmyb.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.quarinia.dmyb.R;
import com.quarinia.dmyb.activity.MainActivity;
import com.quarinia.dmyb.activity.RegisterActivity;
import com.quarinia.dmyb.activity.RegisterInfoDialogActivity;
import com.quarinia.dmyb.application.AESEncryptor;
import com.quarinia.dmyb.application.DMYBApplication;
import com.quarinia.dmyb.application.Helper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPasswordThirdStepFragment extends Fragment implements
		OnClickListener {
	private OnClickListener mListener;
	private Activity context;
	private EditText newPasswordEditText;
	private EditText confirmNewPasswordEditText;
	private RegisterActivity registerActivity;
	/**
	 * Set by parseNetworkResponse without the ".AspNet.ApplicationCookie=" prefix, and read later
	 * by the response listener.
	 */
	private String cookie;

	public static ForgetPasswordThirdStepFragment newInstance() {
		ForgetPasswordThirdStepFragment fragment = new ForgetPasswordThirdStepFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context = getActivity();
		View view = inflater.inflate(R.layout.forget_password_third_step,
				container, false);
		setUpUI(view);
		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			mListener = (OnClickListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnClickListener");
		}
		registerActivity = (RegisterActivity) activity;
	}

	private void setUpUI(View view) {
		newPasswordEditText = (EditText) view
				.findViewById(R.id.forget_password_new_password_editText);
		confirmNewPasswordEditText = (EditText) view
				.findViewById(R.id.forget_password_confirm_password_editText);
		view.findViewById(R.id.forget_password_third_step_cancle_button)
				.setOnClickListener(this);
		view.findViewById(R.id.forget_password_confirm_button)
				.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (Helper.isFastDoubleClick()) {
			return;
		}
		switch (v.getId()) {
		case R.id.forget_password_confirm_button:
			// This counts characters, so a 5-character password opens the error dialog and the
			// request is not sent.
			if (newPasswordEditText.getText().length() < 6) {
				Intent intent = new Intent(context,
						RegisterInfoDialogActivity.class);
				intent.putExtra("title", getString(R.string.password_error));
				intent.putExtra("content",
						getString(R.string.password_needs_6_char));
				startActivity(intent);
				return;
			}
			// The two entries must match exactly; no trimming is done.
			if (!newPasswordEditText.getText().toString()
					.equals(confirmNewPasswordEditText.getText().toString())) {
				Intent intent = new Intent(context,
						RegisterInfoDialogActivity.class);
				intent.putExtra("title", getString(R.string.password_error));
				intent.putExtra("content",
						getString(R.string.confirm_password_error));
				startActivity(intent);
				return;
			}
			// The phone number comes from the fragment arguments, so the creator must set
			// "phoneNumber" in them.
			ResetPassword(getArguments().getString("phoneNumber"),
					newPasswordEditText.getText().toString());
			break;
		default:
			break;
		}
		// The confirm click reaches the host right after the request is queued, before any reply
		// arrives. Cancel is forwarded without a request.
		mListener.onClick(v);
	}

	private void ResetPassword(String phoneNumber, String newPassword) {
		// Declared final because the response listener reads the phone number and the encrypted
		// password back from it when saving preferences.
		final Map<String, String> map = new HashMap<String, String>();
		try {
			map.put("phoneNumber", phoneNumber);
			// The phone number is passed as the second argument to Encrypt. If Encrypt throws, the
			// trace is printed and the map holds only "phoneNumber", so the posted body has no
			// "password" key.
			map.put("password",
					AESEncryptor.Encrypt(newPassword, phoneNumber));
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// The map becomes the JSON body of the POST.
		JSONObject jsonObject = new JSONObject(map);
		String Url = "http://m.sample-app.example/Api/Account/ForgetPassword";
		Url = Url.replace(" ", "%20"); // 防止因为有空格而发生错误
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
				Method.POST, Url, jsonObject, new Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							// A missing "Statue" or "Role" key throws before commit runs, so
							// nothing is saved and -2 is reported.
							if (response.getInt("Statue") == 0) {
								// The success steps run only if parseNetworkResponse captured a
								// non-empty cookie.
								if (cookie != null && cookie.length() > 0) {
									SharedPreferences.Editor editor = DMYBApplication
											.getInstance()
											.getSharedPreferences().edit();
									editor.putString("loginCookie", cookie);
									editor.putString("phoneNumber", map.get("phoneNumber"));
									editor.putString("password", map.get("password"));
									editor.putString("role", response.getString("Role"));
									editor.commit();
									// createInstance has to come before
									// CookieSyncManager.getInstance, which throws if no instance
									// exists yet.
									CookieSyncManager
											.createInstance(context);
									CookieManager cookieManager = CookieManager
											.getInstance();
									cookieManager.setAcceptCookie(true);
									// The stored value has had its name prefix stripped, so the
									// name is normally added back here. A header value "abc;
									// path=/" is therefore set as ".AspNet.ApplicationCookie=abc;
									// path=/".
									if (!cookie
											.contains(".AspNet.ApplicationCookie")) {
										cookieManager
												.setCookie(
														"http://m.sample-app.example",
														".AspNet.ApplicationCookie="
																+ cookie);
									}
									CookieSyncManager.getInstance().sync();
									Toast.makeText(context,
											response.getString("Info"),
											Toast.LENGTH_LONG).show();

									// MainActivity is started from the registration activity, and
									// then that activity is finished so the recovery screens
									// close.
									registerActivity
											.startActivity(new Intent(
													registerActivity,
													MainActivity.class));
									registerActivity.finish();
								}
							} else {
								Message message = RegisterActivity.REGActHandler
										.obtainMessage();
								message.what = 3;
								Bundle bundle = new Bundle();
								bundle.putString("Info",
										response.getString("Info"));
								message.setData(bundle);
								RegisterActivity.REGActHandler
										.sendMessage(message);
							}
						} catch (JSONException e) {
							RegisterActivity.REGActHandler
									.sendEmptyMessage(-2);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						RegisterActivity.REGActHandler
								.sendEmptyMessage(-1);
					}
				}) {
			// Keeps the login cookie value from the Set-Cookie headers
			@Override
			protected Response<JSONObject> parseNetworkResponse(
					NetworkResponse response) {
				// Every Set-Cookie header is checked. If more than one carries the application
				// cookie, the last one wins.
				for (int i = 0; i < response.allHeaders.size(); i++) {
					if (response.allHeaders.get(i).getName().equals("Set-Cookie")) {
						String cookieString = response.allHeaders.get(i)
								.getValue();
						if (cookieString.contains(".AspNet.ApplicationCookie")) {
							cookie = cookieString.replace(
									".AspNet.ApplicationCookie=", "");
						}
					}
				}
				// Once the cookie is captured, JSON parsing is left to JsonObjectRequest.
				return super.parseNetworkResponse(response);
			}
		};
		DMYBApplication.getInstance().getRequestQueue().add(jsonObjectRequest);
	}
}
