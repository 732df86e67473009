/*
 * Second step of password recovery. When its view is created, it reads the "phoneNumber" and
 * "countryCode" arguments, starts a 60-second countdown that keeps the resend button disabled, and
 * asks the server to send a validation code. The server's reply is stored in
 * sendValidationCodeResult. When the user presses next, the typed code is checked against that
 * stored reply before the click goes on to the host activity through mListener. Parse failures are
 * reported to RegisterActivity.REGActHandler as -2 and request failures as -1.
 */
package com.quarinia.dmyb.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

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

public class ForgetPasswordSecondStepFragment extends Fragment implements
		OnClickListener {
	private OnClickListener mListener;
	private Activity ctx;
	private TimeCount time;
	private Button resendButton;
	/**
	 * Written by the request callback and read in onClick. ValidationCode and PhoneNumber stay
	 * null until a reply has been parsed, and that null state is how onClick tells that the server
	 * has not answered yet.
	 */
	private SendValidationCodeResult sendValidationCodeResult = new SendValidationCodeResult();
	private RegisterActivity registerActivity;
	private EditText codeEditText;
	private String phoneNumber;

	public static ForgetPasswordSecondStepFragment newInstance() {
		ForgetPasswordSecondStepFragment fragment = new ForgetPasswordSecondStepFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ctx = getActivity();
		View view = inflater.inflate(R.layout.forget_password_second_step,
				container, false);
		// Set to 60000 ms in steps of 1000 ms. At 42500 ms left, onTick shows 42 followed by the
		// seconds label.
		time = new TimeCount(60000, 1000);
		// newInstance sets no arguments, so whoever creates this fragment must supply a Bundle
		// with "phoneNumber" and "countryCode" before the view is built.
		phoneNumber = getArguments().getString("phoneNumber");
		setUpUI(view);
		// The timer is started before the request is sent, so the resend button is disabled from
		// the very first tick.
		time.start();
		SendValidationCode(phoneNumber);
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

	@Override
	public void onDestroy() {

		// Cancelling here keeps onTick and onFinish from touching resendButton after the fragment
		// is destroyed.
		time.cancel();
		super.onDestroy();
	}

	private void setUpUI(View view) {
		TextView phoneNumberTextView = (TextView) view
				.findViewById(R.id.forget_password_second_step_phone_number_textView);
		phoneNumberTextView.setText(getArguments().getString("countryCode")
				+ " " + phoneNumber);
		resendButton = (Button) view
				.findViewById(R.id.forget_password_second_step_resend_code_button);
		resendButton.setOnClickListener(this);
		view.findViewById(R.id.forget_password_second_step_cancle_button)
				.setOnClickListener(this);
		view.findViewById(R.id.forget_password_second_step_next_button)
				.setOnClickListener(this);
		codeEditText = (EditText) view
				.findViewById(R.id.forget_password_second_step_code_editText);
	}

	@Override
	public void onClick(View v) {
		if (Helper.isFastDoubleClick()) {
			return;
		}
		switch (v.getId()) {
		case R.id.forget_password_second_step_resend_code_button:
			// The countdown restarts together with a new send, so the button is locked again for
			// another 60 seconds.
			time.start();
			SendValidationCode(phoneNumber);
			break;
		case R.id.forget_password_second_step_next_button:
			// An empty entry opens a dialog and returns, so the next click is not forwarded.
			if (codeEditText.getText().length() < 1) {
				Intent intent = new Intent(ctx,
						RegisterInfoDialogActivity.class);
				intent.putExtra("title",
						getString(R.string.validation_code_null));
				intent.putExtra("content",
						getString(R.string.input_right_phone_validation_code));
				startActivity(intent);
				return;
			}
			// The server has not answered the send request yet
			if (sendValidationCodeResult.ValidationCode == null
					|| sendValidationCodeResult.PhoneNumber == null) {
				Intent intent = new Intent(ctx,
						RegisterInfoDialogActivity.class);
				intent.putExtra("title",
						getString(R.string.validation_code_null));
				intent.putExtra("content",
						getString(R.string.wait_server_return_validation_code));
				startActivity(intent);
				return;
			}
			// Only when the server reported success are the trimmed entry and the stored code
			// compared, together with the stored phone number. For example, " 1234 " matches a
			// stored "1234", and a different phone number is rejected even when the code matches.
			if (sendValidationCodeResult.Result
					&& (!sendValidationCodeResult.ValidationCode.equals(codeEditText
							.getText().toString().trim())
					|| !sendValidationCodeResult.PhoneNumber
							.equals(phoneNumber))) {
				Intent intent = new Intent(ctx,
						RegisterInfoDialogActivity.class);
				intent.putExtra("title",
						getString(R.string.validation_code_error));
				intent.putExtra("content",
						getString(R.string.input_right_phone_validation_code));
				startActivity(intent);
				return;
			}
			break;
		default:
			break;
		}
		// Every path that reaches here forwards the click to the host: resend and cancel go
		// straight through, and next goes through only after passing the checks above.
		mListener.onClick(v);
	}

	private void SendValidationCode(String phoneNumber) {
		String Url = "http://m.sample-app.example/Api/Account/SendValidationCode/?PhoneNumber="
				+ phoneNumber;
		Url = Url.replace(" ", "%20");
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
				Method.GET, Url, null, new Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							// The fields are filled in order, so a missing key leaves the later
							// ones unchanged. For example, a reply without "PhoneNumber" updates
							// Result and ValidationCode, but on a first send PhoneNumber stays
							// null, and next keeps showing the wait dialog.
							sendValidationCodeResult.Result = response
									.getBoolean("Result");
							sendValidationCodeResult.ValidationCode = response
									.getString("ValidationCode");
							sendValidationCodeResult.PhoneNumber = response
									.getString("PhoneNumber");
							sendValidationCodeResult.Description = response
									.getString("Info");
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
				});
		DMYBApplication.getInstance().getRequestQueue().add(jsonObjectRequest);
	}

	/**
	 * Plain holder for the last send reply. The callback writes it and onClick reads it, both on
	 * the main thread.
	 */
	class SendValidationCodeResult {
		public boolean Result;
		public String ValidationCode;
		public String PhoneNumber;
		public String Description;
	}

	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// When the countdown ends, the button gets its label back and can be clicked again.
			resendButton.setText(R.string.resend_validation_code);
			resendButton.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// This is repeated on every tick so that the button stays unclickable for the whole
			// countdown.
			resendButton.setClickable(false);
			// getString needs the fragment to be attached, so a plain "s" is used when isAdded()
			// is false.
			resendButton
					.setText(millisUntilFinished
							/ 1000
							+ (isAdded() ? getString(R.string.second) : "s"));
		}
	}
}
