/*
 * Shows a WebView that loads the link_url argument with JavaScript enabled. A plain WebViewClient
 * keeps followed links inside this view.
 */
package com.quarinia.dmyb.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quarinia.dmyb.R;

/**
 * 在应用内打开参数link_url指向的网页，登录Cookie已在CookieManager中
 */
public class WebViewFragment extends Fragment {

	public static WebViewFragment newInstance() {
		WebViewFragment fragment = new WebViewFragment();
		return fragment;
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		WebView webView = (WebView) inflater.inflate(R.layout.fragment_webview, container, false);
		webView.getSettings().setJavaScriptEnabled(true);
		// 网页中的链接仍在本WebView中打开
		webView.setWebViewClient(new WebViewClient());
		// The caller must supply a link_url argument, as MainActivity does. The page loads again
		// every time the view is created, including on return from the back stack.
		webView.loadUrl(getArguments().getString("link_url"));
		return webView;
	}
}
