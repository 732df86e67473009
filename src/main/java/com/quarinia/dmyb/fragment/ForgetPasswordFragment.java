/*
 * First step of password recovery. It reads a phone number, asks the server whether that number
 * can be used, and lets the host activity handle the next and cancel buttons. The next button's
 * click is forwarded only after the server answers with a true "Result". Each failure is posted to
 * the shared RegisterActivity.REGActHandler: code 0 carries the server's "Info" text, -2 means the
 * reply was not the expected JSON, and -1 means the request itself failed.
 */
package com.quarinia.dmyb.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.quarinia.dmyb.R;
import com.quarinia.dmyb.activity.RegisterActivity;
import com.quarinia.dmyb.activity.RegisterInfoDialogActivity;
import com.quarinia.dmyb.application.DMYBApplication;
import com.quarinia.dmyb.application.Helper;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPasswordFragment extends Fragment implements OnClickListener {
	private OnClickListener mListener;
	private EditText phoneNumberEditText;
	private EditText countryCodeEditText;
	private RegisterActivity registerActivity;
	private Activity ctx;

	public static ForgetPasswordFragment newInstance() {
		ForgetPasswordFragment fragment = new ForgetPasswordFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Kept as the context for the error-dialog Intents that onClick builds.
		ctx = getActivity();
		View view = inflater.inflate(R.layout.forget_password, container, false);
		setUpUI(view);
		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// The host must implement OnClickListener, because every click this fragment does not
			// handle itself is passed on through mListener.
			mListener = (OnClickListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnClickListener");
		}
		// This unguarded cast means the host must also be a RegisterActivity, or attaching throws.
		registerActivity = (RegisterActivity) activity;
	}

	private void setUpUI(View view) {
		view.findViewById(R.id.forget_password_cancle_button)
				.setOnClickListener(this);
		view.findViewById(R.id.forget_password_next_button).setOnClickListener(
				this);
		phoneNumberEditText = (EditText) view
				.findViewById(R.id.forget_password_phone_number_editText);
		countryCodeEditText = (EditText) view
				.findViewById(R.id.forget_password_country_code_editText);
	}

	@Override
	public void onClick(View v) {
		// When Helper.isFastDoubleClick reports true, the click is dropped for every button,
		// cancel included.
		if (Helper.isFastDoubleClick()) {
			return;
		}
		switch (v.getId()) {
		case R.id.forget_password_next_button:
			// Only the character count is checked: a 10-character or 12-character entry opens the
			// error dialog, and any 11 characters are sent on.
			if (phoneNumberEditText.getText().length() == 11) {
				// The button view is passed along so that the same click can be forwarded to the
				// host once the server agrees.
				CheckPhoneNumber(phoneNumberEditText.getText().toString(),
						true, v);
			} else {
				Intent intent = new Intent(ctx,
						RegisterInfoDialogActivity.class);
				intent.putExtra("title", getString(R.string.phone_number)
						+ " " + getString(R.string.error));
				intent.putExtra("content",
						getString(R.string.input_available_phone_number));
				startActivity(intent);
			}
			break;
		default:
			mListener.onClick(v);
			break;
		}
	}

	private void CheckPhoneNumber(String phoneNumber, boolean isRegister,
			final View view) {
		// The phone number goes into the query string exactly as typed.
		String Url = "http://m.sample-app.example/Api/Account/CheckPhoneNumber/?PhoneNumber="
				+ phoneNumber + "&isRegistered=" + isRegister;
		// Only spaces are percent-encoded; other characters in the number are left as they are.
		Url = Url.replace(" ", "%20"); 
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
				Method.GET, Url, null, new Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							// If "Result" is missing or not a boolean, getBoolean throws and the
							// catch below posts -2.
							if (response.getBoolean("Result")) {
								mListener.onClick(view);
							} else {
								// A message taken from the handler's pool is sent with what = 0
								// and the server's "Info" text under the key "Info".
								Message message = RegisterActivity.REGActHandler
										.obtainMessage();
								message.what = 0;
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
						// Volley calls this for failures such as timeouts or error HTTP statuses,
						// and they are reported to the activity as -1.
						RegisterActivity.REGActHandler
								.sendEmptyMessage(-1);
					}
				});
		// The request runs on the app-wide queue, and Volley delivers both callbacks on the main
		// thread.
		DMYBApplication.getInstance().getRequestQueue().add(jsonObjectRequest);
	}
}
