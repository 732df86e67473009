/*
 * First registration step: it collects a phone number and country code, checks the number's length
 * locally and then asks the server, and finally hands control back to the host activity. Clicks
 * are handled only when Helper.isFastDoubleClick returns false. The next button reaches the host's
 * click listener only after the server returns Result true, while every other button is forwarded
 * at once. Server refusals and failures are reported by posting messages to RegisterActivity's
 * static handler.
 */
package com.quarinia.dmyb.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.quarinia.dmyb.R;
import com.quarinia.dmyb.activity.RegisterActivity;
import com.quarinia.dmyb.activity.RegisterInfoDialogActivity;
import com.quarinia.dmyb.application.DMYBApplication;
import com.quarinia.dmyb.application.Helper;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterFirstStepFragment extends Fragment implements View.OnClickListener {
	/**
	 * Host activity used as the click callback. It receives the original button view, so it can
	 * tell by id which button was pressed.
	 */
	private View.OnClickListener mListener;
	private Button cancleButton;
	private Button nextButton;
	private Activity ctx;
	private EditText phoneNumberEditText;
	private EditText countryCodeEditText;
	private RegisterActivity registerActivity;
	
	public static RegisterFirstStepFragment newInstance(){
		RegisterFirstStepFragment fragment = new RegisterFirstStepFragment();
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ctx = getActivity();
		View view = inflater.inflate(R.layout.register_first_step, container, false);
		setUpUI(view);
		return view;
	}
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Casting at attach time enforces the host contract early, failing with a descriptive
            // ClassCastException.
            mListener = (View.OnClickListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnClickListener");
        }
        
        registerActivity=(RegisterActivity) activity;
    }
	
	private void setUpUI(View view){
		cancleButton = (Button) view.findViewById(R.id.register_first_step_cancle_button);
		cancleButton.setOnClickListener(this);
		nextButton = (Button) view.findViewById(R.id.register_first_step_next_button);
		nextButton.setOnClickListener(this);
		phoneNumberEditText = (EditText) view.findViewById(R.id.register_first_step_phone_number_editText);
		countryCodeEditText = (EditText) view.findViewById(R.id.register_first_step_country_code_editText);
	}
	
	@Override
	public void onClick(View v) {
		if(!Helper.isFastDoubleClick()){
			switch (v.getId()) {
			case R.id.register_first_step_next_button:
				// Only the character count is checked. For example, a 10-digit entry opens the
				// error dialog, and no request is sent.
				if(phoneNumberEditText.getText().length()!=11){
					Intent intent = new Intent(ctx, RegisterInfoDialogActivity.class);
					intent.putExtra("title", getString(R.string.phone_number)+" "+getString(R.string.error));
					intent.putExtra("content", getString(R.string.input_right_phone_number));
					startActivity(intent);
					break;
				}
				// Passes the next button view along, so a successful check can forward exactly
				// that view.
				CheckPhoneNumber(phoneNumberEditText.getText().toString(),false,v);
				break;
			default:
				// Any other button, such as cancel, goes straight to the host with no server
				// check.
				mListener.onClick(v);
				break;
			}
		}
	}
	
	/**
	 * v is final so the response callback can hand it to mListener after the request returns.
	 */
	private void CheckPhoneNumber(String phoneNumber, boolean isRegistered,final View v){
		String Url="http://m.app-service.example/Api/Account/CheckPhoneNumber/?PhoneNumber="+phoneNumber+"&isRegistered="+isRegistered;
		Url=Url.replace(" ", "%20");
		JsonObjectRequest jsonObjectRequest= new JsonObjectRequest(Request.Method.GET, Url, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					// On success the host sees the next button's view as if it had been clicked
					// directly. On refusal, message code 0 carries the server's Info text in its
					// bundle.
					if(response.getBoolean("Result"))mListener.onClick(v);
					else{
						Message message = RegisterActivity.REGActHandler.obtainMessage();
						message.what=0;
						Bundle bundle = new Bundle();
						bundle.putString("Info", response.getString("Info"));
						message.setData(bundle);
						RegisterActivity.REGActHandler.sendMessage(message);
					}
				} catch (JSONException e) {
					RegisterActivity.REGActHandler.sendEmptyMessage(-2);
				}
				
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				RegisterActivity.REGActHandler.sendEmptyMessage(-1);
			}
		});
		DMYBApplication.getInstance().getRequestQueue().add(jsonObjectRequest);
	
	}

}
