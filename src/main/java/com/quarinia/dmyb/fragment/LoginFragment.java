/*
 * Handles phone-number login. It reads the number and password from the form and sends them as
 * JSON, with the password passed through AESEncryptor together with the number. On success it
 * stores the session cookie and credentials in the app's shared preferences and copies the cookie
 * into the WebView cookie store. Volley runs the overridden parseNetworkResponse before
 * onResponse, so the cookie field taken from the headers is already set when the success handler
 * reads it. Failures reach the host through RegisterActivity's static handler as message codes,
 * while other clicks and a successful login go to the activity's click listener.
 */
package com.quarinia.dmyb.fragment;

import android.app.Activity;
import android.content.Context;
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
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.quarinia.dmyb.R;
import com.quarinia.dmyb.activity.RegisterActivity;
import com.quarinia.dmyb.application.AESEncryptor;
import com.quarinia.dmyb.application.DMYBApplication;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends Fragment implements View.OnClickListener {

    /**
     * Click listener of the host activity; it receives the forgot-password and register clicks,
     * and the login button view after a successful login.
     */
    private View.OnClickListener mListener;

    private EditText userNameEditText;
    private EditText passwordEditText;
    private Button loginButton;
    private Context context;

    /**
     * Auth cookie value with its name prefix removed, written on Volley's network thread by
     * parseNetworkResponse and read in onResponse; it stays null if no matching Set-Cookie header
     * arrived.
     */
    private String cookie;

    private RegisterActivity registerActivity;

    public static LoginFragment newInstance() {
        LoginFragment fragment = new LoginFragment();
        return fragment;
    }

    public LoginFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must implement View.OnClickListener; otherwise the cast fails and is
            // rethrown with a message naming the activity.
            mListener = (View.OnClickListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnClickListener");
        }

        // The host is also cast to RegisterActivity, so any other activity type fails here with
        // ClassCastException.
        registerActivity = (RegisterActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_login, container, false);
        // The application context is used for the toasts shown later from the request callbacks.
        context = this.getActivity().getApplicationContext();
        setUpUI(rootView);
        return rootView;
    }

    private void setUpUI(View view){
        userNameEditText = (EditText) view.findViewById(R.id.userName_EditText);
        // Prefills the phone number saved by the last successful login, or leaves the field empty
        // when none is stored.
        userNameEditText.setText(DMYBApplication.getInstance().getSharedPreferences().getString("phoneNumber", ""));
        passwordEditText = (EditText) view.findViewById(R.id.password_EditText);
        loginButton = (Button) view.findViewById(R.id.login_button);
        loginButton.setOnClickListener(this);
        view.findViewById(R.id.forget_password_textView).setOnClickListener(this);
        view.findViewById(R.id.register_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.login_button:
                // Both fields need at least one character; whitespace counts, so a single space
                // passes this check.
                if (userNameEditText.getText().length() < 1 || passwordEditText.getText().length() < 1) {
                    Toast.makeText(context, R.string.needs_account_and_password,
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, R.string.logging,
                            Toast.LENGTH_SHORT).show();

                    doLogin(userNameEditText.getText().toString(), passwordEditText.getText().toString(), v);
                }
                break;
            default:
                // Forgot-password and register clicks go straight to the host activity.
                mListener.onClick(v);
                break;
        }
    }

    private void doLogin(final String phoneNumber, String password, final View view){
        final Map<String, String> map = new HashMap<String, String>();
        try {
            map.put("phoneNumber", phoneNumber);
            // Only the encrypted form goes into the map; if Encrypt throws, the map holds just the
            // phone number and the request is still sent.
            map.put("password", AESEncryptor.Encrypt(password, phoneNumber));
        } catch (Exception e) {
            e.printStackTrace();
        }
        final JSONObject params = new JSONObject(map);
        String Url = "http://m.freight-portal.example/Api/Account/Login";
        Url = Url.replace(" ", "%20");
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, Url, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Status 0 means success; a missing "Statue" key or a non-integer
                            // value throws JSONException and leads to message -2.
                            if (response.getInt("Statue") == 0){
                                // Credentials and cookie are saved only when a session cookie was
                                // captured; without one the activity is still told the login
                                // succeeded.
                                if (cookie != null && cookie.length() > 0){
                                    SharedPreferences.Editor editor = DMYBApplication.getInstance().getSharedPreferences().edit();
                                    editor.putString("loginCookie", cookie);
                                    editor.putString("phoneNumber", phoneNumber);
                                    // Saves the encrypted password from the map, not the typed
                                    // text.
                                    editor.putString("password", map.get("password"));
                                    editor.putString("role", response.getString("Role"));
                                    editor.commit();

                                    CookieSyncManager.createInstance(context); //Create a singleton CookieSyncManager within a context
                                    CookieManager cookieManager = CookieManager.getInstance(); // the singleton CookieManager instance
                                    cookieManager.setAcceptCookie(true); // Ensure that the browser will accept cookies
                                    // parseNetworkResponse strips the "name=" prefix, so the name
                                    // is normally added back here: the header
                                    // ".AspNet.ApplicationCookie=abc; path=/" gives cookie "abc;
                                    // path=/", and ".AspNet.ApplicationCookie=abc; path=/" is set
                                    // for the portal host so WebView pages share the session.
                                    if (!cookie.contains(".AspNet.ApplicationCookie")) {
                                        cookieManager.setCookie("http://m.freight-portal.example", ".AspNet.ApplicationCookie=" + cookie);
                                    }
                                    // Flushes the cookie store so the new cookie is persisted for
                                    // later WebView pages.
                                    CookieSyncManager.getInstance().sync();
                                }
                                // Passes the login button view to the activity, which decides what
                                // follows the login.
                                mListener.onClick(view);
                            }else{
                                // A rejection by the server sends message code 3, with the
                                // server's "Info" text in the bundle under "Info".
                                Message message = RegisterActivity.REGActHandler.obtainMessage();
                                message.what = 3;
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
                // Code -1 reports a network or HTTP error, while -2 above reports a response body
                // that could not be read.
                RegisterActivity.REGActHandler.sendEmptyMessage(-1);
            }
        }) {
            // Keeps the auth cookie value from the login response headers
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                // Scans every header; if several Set-Cookie headers carry the auth cookie, the
                // last one wins.
                for (int i = 0; i < response.allHeaders.size(); i++) {
                    if (response.allHeaders.get(i).getName().equals("Set-Cookie")) {
                        String value = response.allHeaders.get(i).getValue();
                        if (value.contains(".AspNet.ApplicationCookie")) {
                            cookie = value.replace(".AspNet.ApplicationCookie=", "");
                        }
                    }
                }
                // The body is parsed as JSON as usual; the header scan only records the cookie.
                return super.parseNetworkResponse(response);
            }
        };
        DMYBApplication.getInstance().getRequestQueue().add(jsonObjectRequest);
    }
}
