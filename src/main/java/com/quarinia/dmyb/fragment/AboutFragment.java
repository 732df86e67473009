/*
 * Shows the about page, setting the version text to the app name followed by " v" and the
 * installed versionName, or to the app name alone if the package lookup fails.
 */
package com.quarinia.dmyb.fragment;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quarinia.dmyb.R;

/**
 * 关于：应用名称、版本和版权
 */
public class AboutFragment extends Fragment {

	public static AboutFragment newInstance() {
		AboutFragment fragment = new AboutFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_about, container, false);
		TextView versionTextView = (TextView) rootView.findViewById(R.id.about_version_textView);
		// NameNotFoundException is a checked exception, so it has to be caught; the fallback shows
		// the name without a version.
		try {
			PackageInfo packageInfo = getActivity().getPackageManager()
					.getPackageInfo(getActivity().getPackageName(), 0);
			versionTextView.setText(getString(R.string.app_name) + " v" + packageInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			versionTextView.setText(R.string.app_name);
		}
		return rootView;
	}
}
