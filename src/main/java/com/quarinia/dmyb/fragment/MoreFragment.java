/*
 * Shows the More screen, with password reset, help forum, about, cache clearing, update check and
 * logout. All of these rows go through one shared click listener that switches on the tapped
 * view's id. onCreateView must run first, because it sets context and cacheSizeTextView, which
 * GetCacheSize and the listener use. The cache figure adds the image loader cache to the volley
 * and webviewCacheChromium folders under the app cache directory, and it is recomputed after a
 * clear.
 */
package com.quarinia.dmyb.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quarinia.dmyb.R;
import com.quarinia.dmyb.activity.RegisterActivity;
import com.quarinia.dmyb.application.DMYBApplication;
import com.quarinia.dmyb.application.Helper;
import com.quarinia.dmyb.application.UpdateManager;

import java.io.File;

public class MoreFragment extends Fragment {

	private TextView cacheSizeTextView;
	private Context context;

	public static MoreFragment newInstance() {
		MoreFragment fragment = new MoreFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		context = getActivity().getApplicationContext();

		View rootView = inflater.inflate(R.layout.fragment_more, container,
				false);

		rootView.findViewById(R.id.change_password_linearLayout)
				.setOnClickListener(listener);
		rootView.findViewById(R.id.question_linearLayout).setOnClickListener(
				listener);
		rootView.findViewById(R.id.suggest_1linearLayout).setOnClickListener(
				listener);
		rootView.findViewById(R.id.about_linearLayout).setOnClickListener(
				listener);
		rootView.findViewById(R.id.clear_cache_linearLayout)
				.setOnClickListener(listener);
		rootView.findViewById(R.id.update_linearLayout).setOnClickListener(
				listener);
		rootView.findViewById(R.id.logout_linearLayout).setOnClickListener(
				listener);

		cacheSizeTextView = (TextView) rootView
				.findViewById(R.id.cache_size_textView);

		// Needs cacheSizeTextView and context, both assigned just above.
		GetCacheSize();

		TextView versionTextView = (TextView) rootView
				.findViewById(R.id.more_version_textView);
		// If the package lookup fails, the version label keeps the text from its layout.
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			versionTextView.setText("v" + packageInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {

		}

		return rootView;
	}

	/**
	 * One listener serves all seven rows. Helper.isFastDoubleClick decides whether a tap is
	 * dropped as a repeat before any case runs.
	 */
	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (Helper.isFastDoubleClick()) {
				return;
			}
			Intent intent;
			switch (v.getId()) {

			case R.id.change_password_linearLayout:
				 intent = new Intent(getActivity(),
						RegisterActivity.class);
				// Opens RegisterActivity with IsResetPassword set to true; the logout case opens
				// the same activity without this extra.
				intent.putExtra("IsResetPassword", true);
				getActivity().startActivity(intent);
				break;
			case R.id.question_linearLayout:
				WebViewFragment webViewFragment = WebViewFragment.newInstance();
				Bundle bundle = new Bundle();
				bundle.putString("link_url", "http://bbs.cargohub.example/");
				webViewFragment.setArguments(bundle);
				getActivity().getSupportFragmentManager()
						.beginTransaction()
						.replace(R.id.container,
								webViewFragment)
						.addToBackStack("web_view_fragment").commit();
				break;
			case R.id.about_linearLayout:
				getActivity().getSupportFragmentManager()
						.beginTransaction()
						.replace(R.id.container,
								AboutFragment.newInstance())
						.addToBackStack("web_view_fragment").commit();
				break;
			// Clears the image loader cache, the Volley disk cache and the WebView cache folder,
			// then recounts so the label shows what remains.
			case R.id.clear_cache_linearLayout:
				DMYBApplication.getInstance().getImageLoaderCache().removeCache();
				DMYBApplication.getInstance().getRequestQueue().getCache().clear();
				Helper.deleteFilesByDirectory(new File(context.getCacheDir()+"/webviewCacheChromium"));
				GetCacheSize();
				break;
			case R.id.update_linearLayout:
				UpdateManager updateManager = new UpdateManager(getActivity(), true);
				updateManager.checkUpdate();
				break;
			case R.id.logout_linearLayout:

				// Removes the four saved login keys, including the phoneNumber that
				// MainForTruckOwnerFragment reads. commit writes them synchronously before the
				// next screen starts.
				SharedPreferences.Editor editor = DMYBApplication.getInstance().getSharedPreferences().edit();
				editor.remove("loginCookie");
				editor.remove("phoneNumber");
				editor.remove("password");
				editor.remove("role");
				editor.commit();

				// 打开登录界面
				getActivity().startActivity(new Intent(getActivity(), RegisterActivity.class));
				// Finishing the activity keeps Back from returning to the logged-in screens.
				getActivity().finish();
				break;
			}
		}
	};

	/**
	 * 获取缓存
	 */
	private void GetCacheSize() {
		// Any exception while summing keeps whatever was added so far, and the finally block still
		// writes it, so the label always updates. For example, if the image cache reports 2 MB and
		// the volley folder lookup throws, 2 MB is shown.
		long cacheSize = 0;
		try {
			cacheSize = DMYBApplication.getInstance().getImageLoaderCache().getSize();
			cacheSize += Helper.getFolderSize(new File(context.getCacheDir()+"/volley"));
			cacheSize += Helper.getFolderSize(new File(context.getCacheDir()+"/webviewCacheChromium"));

		} catch (Exception e) {
		} finally {
			cacheSizeTextView.setText(Helper.getFormatSize(cacheSize));
		}
	}
}
