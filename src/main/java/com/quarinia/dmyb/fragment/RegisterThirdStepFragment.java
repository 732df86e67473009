/*
 * Collects a password, its confirmation and a user-type choice on the last registration screen,
 * then posts them with the phone number to the account register endpoint through the app's Volley
 * queue. onClick validates the input and calls RegisterAccount, which builds the JSON body and a
 * request. That request's parseNetworkResponse override captures the application cookie into the
 * cookie field before onResponse reads it. On success the cookie, phone number, encrypted password
 * and role are saved to shared preferences and pushed into the WebView cookie store before
 * MainActivity opens; other outcomes go as messages to RegisterActivity's static handler.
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
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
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

/**
 * The host must be a RegisterActivity that also implements View.OnClickListener, since onAttach
 * casts it to both and every accepted click is forwarded to it.
 */
public class RegisterThirdStepFragment extends Fragment implements View.OnClickListener {
    private View.OnClickListener mListener;
    private Button okButton, cancleButton;
    private EditText passwordEditText, confirmedPasswordEditText;
    private RadioButton userTypeButton;
    private RegisterActivity registerActivity;
    /**
     * phoneNumber comes from the fragment arguments; cookie is written by parseNetworkResponse on
     * Volley's network thread and read later in onResponse on the main thread, holding the cookie
     * value without its name prefix.
     */
    private String phoneNumber, cookie;
    private Activity ctx;

    /**
     * No arguments are set here, so the caller must add a Bundle with a phoneNumber string before
     * the view is created, or the getArguments() read in onCreateView fails.
     */
    public static RegisterThirdStepFragment newInstance() {
        RegisterThirdStepFragment fragment = new RegisterThirdStepFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ctx = getActivity();
        View view = inflater.inflate(R.layout.register_third_step, container, false);
        phoneNumber = getArguments().getString("phoneNumber");
        setUpUI(view);
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This cast gives a descriptive error when the host lacks OnClickListener; the
        // RegisterActivity cast after it throws a plain ClassCastException for any other host.
        try {
            mListener = (View.OnClickListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnClickListener");
        }
        registerActivity = (RegisterActivity) activity;
    }

    private void setUpUI(View view) {
        cancleButton = (Button) view.findViewById(R.id.register_third_step_cancle_button);
        cancleButton.setOnClickListener(this);
        okButton = (Button) view.findViewById(R.id.register_third_step_next_button);
        okButton.setOnClickListener(this);
        passwordEditText = (EditText) view.findViewById(R.id.register_third_step_password_editText);
        confirmedPasswordEditText = (EditText) view.findViewById(R.id.register_third_step_confirmed_password_editText);
        userTypeButton = (RadioButton) view.findViewById(R.id.register_third_step_user_type_radioButton1);
        view.findViewById(R.id.register_third_step_user_photo_imageview).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Clicks that Helper reports as a fast double click are dropped entirely, so neither
        // validation nor the host listener runs for them.
        if(!Helper.isFastDoubleClick()) {
            switch (v.getId()) {
                case R.id.register_third_step_next_button:
                    // Only the first field's character count is checked: five characters such as
                    // abc12 open the error dialog, six such as abc123 pass.
                    if(passwordEditText.getText().length()<6) {
                        Intent intent = new Intent(ctx, RegisterInfoDialogActivity.class);
                        intent.putExtra("title",getString(R.string.password_error));
                        intent.putExtra("content",getString(R.string.password_needs_6_char));
                        startActivity(intent);
                        // Returning here skips the forward to mListener, so the host only hears
                        // about the next button once the input is valid.
                        return;
                    }
                    if(!passwordEditText.getText().toString().equals(confirmedPasswordEditText.getText().toString())) {
                        Intent intent = new Intent(ctx, RegisterInfoDialogActivity.class);
                        intent.putExtra("title",getString(R.string.password_error));
                        intent.putExtra("content",getString(R.string.confirm_password_error));
                        startActivity(intent);
                        return;
                    }

                    // Defaults to 1 and becomes 2 only when the first user-type radio button is
                    // checked.
                    String userType = "1";
                    if(userTypeButton.isChecked()) {
                        userType = "2";
                    }

                    // The request is asynchronous, so the host receives this click below before
                    // any server reply arrives.
                    RegisterAccount(phoneNumber,passwordEditText.getText().toString(),userType);
                    break;
                case R.id.register_third_step_cancle_button:
                    break;
            }
            // Reached for the cancel button, the photo view and a valid next press alike; the host
            // decides what each one means.
            mListener.onClick(v);
        }
    }

    private void RegisterAccount(String phoneNumber, String password, String userType) {
        Map<String, String> map = new HashMap<String, String>();
        // If encryption throws, the exception is only printed and the map keeps whatever entries
        // were put before it, so the request still goes out with fewer fields.
        try {
            map.put("phoneNumber", phoneNumber);
            // The phone number is the second encryption argument, and this encrypted form is also
            // what gets stored in preferences on success.
            map.put("password", AESEncryptor.Encrypt(password, phoneNumber));
            map.put("userType", userType);
        } catch (Exception e) {
            e.printStackTrace();
        }
        JSONObject params = new JSONObject(map);
        String Url = "http://m.service.example/Api/Account/Register";
        Url = Url.replace(" ", "%20");
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, Url, params, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                try {
                    if (response.getInt("Statue") == 0) {
                        // A zero Statue with no captured cookie does nothing at all: no save, no
                        // toast, no navigation.
                        if (cookie != null && cookie.length() > 0) {
                            SharedPreferences.Editor editor = DMYBApplication.getInstance().getSharedPreferences().edit();
                            editor.putString("loginCookie", cookie);
                            editor.putString("phoneNumber", phoneNumber);
                            editor.putString("password", map.get("password"));
                            // If Role is missing, getString throws before commit, so nothing is
                            // saved and the handler gets code -2 instead.
                            editor.putString("role", response.getString("Role"));
                            editor.commit();

                            CookieSyncManager.createInstance(ctx);
                            CookieManager manager = CookieManager.getInstance();
                            manager.setAcceptCookie(true);
                            // Because parseNetworkResponse stripped the name prefix, this test
                            // normally passes and the prefix is put back: a header value
                            // .AspNet.ApplicationCookie=abc; path=/ is kept as abc; path=/ and set
                            // again as .AspNet.ApplicationCookie=abc; path=/.
                            if (!cookie.contains(".AspNet.ApplicationCookie"))
                                manager.setCookie("http://m.service.example", ".AspNet.ApplicationCookie=" + cookie);
                            CookieSyncManager.getInstance().sync();
                            Toast.makeText(ctx, response.getString("Info"), Toast.LENGTH_LONG).show();

                            registerActivity.startActivity(new Intent(registerActivity, MainActivity.class));
                            registerActivity.finish();
                        }
                    } else {
						// A non-zero Statue sends the server's Info text in the message data under
						// code 3 for RegisterActivity's handler.
						Message message = RegisterActivity.REGActHandler.obtainMessage();
						message.what = 3;
						Bundle bundle = new Bundle();
						bundle.putString("Info", response.getString("Info"));
						message.setData(bundle);
                        RegisterActivity.REGActHandler.sendMessage(message);
                    }
                } catch (JSONException e) {
					// Any missing or mistyped response field lands here and sends code -2.
					RegisterActivity.REGActHandler.sendEmptyMessage(-2);
                }
            }
        }, new Response.ErrorListener() {// 失败 ,有的网络问题或服务器错误

            @Override
            public void onErrorResponse(VolleyError error) {
				// Every Volley failure sends code -1 without inspecting the error.
				RegisterActivity.REGActHandler.sendEmptyMessage(-1);
            }
        }) {
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {

                for (int i = 0; i < response.allHeaders.size(); i++) {

                    if (response.allHeaders.get(i).getName().equals("Set-Cookie")) {
                        String cookieString = response.allHeaders.get(i).getValue();

                        if (cookieString.contains(".AspNet.ApplicationCookie"))
                            cookie = cookieString.replace(".AspNet.ApplicationCookie=", "");

                    }
                }
                // Delegating keeps the normal JSON parsing of the body that onResponse receives.
                return super.parseNetworkResponse(response);
            }
        };
        DMYBApplication.getInstance().getRequestQueue().add(jsonObjectRequest);
    }
}
