/*
 * Checks for a new version by fetching an XML document from Config.UPDATE_URL through the app's
 * Volley queue and reading the text of its version, name and url elements. When version is above
 * the installed versionCode, a dialog offers to open url. isManual decides whether the user is
 * told that the app is current or that the check failed; an automatic check stays silent in both
 * cases.
 */
package com.quarinia.dmyb.application;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Xml;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.quarinia.dmyb.R;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;

/**
 * 检查更新：读取服务器上的version.xml（version、name、url），比较已安装的versionCode
 */
public class UpdateManager {

	private final Context context;
	// 手动检查时提示"已是最新版本"和网络错误
	private final boolean isManual;

	public UpdateManager(Context context, boolean isManual) {
		this.context = context;
		this.isManual = isManual;
	}

	public void checkUpdate() {
		// No method is passed, so this is a GET request.
		StringRequest request = new StringRequest(Config.UPDATE_URL, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					XmlPullParser parser = Xml.newPullParser();
					parser.setInput(new StringReader(response));
					// If the version element is missing, versionCode stays 0 and is never above a
					// positive installed code, so no dialog appears.
					int versionCode = 0;
					String versionName = "";
					String url = "";
					for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
						if (event != XmlPullParser.START_TAG) {
							continue;
						}
						if (parser.getName().equals("version")) {
							// nextText moves the parser to the element's end tag. A non-numeric
							// version throws and is reported through the catch below.
							versionCode = Integer.parseInt(parser.nextText().trim());
						} else if (parser.getName().equals("name")) {
							versionName = parser.nextText().trim();
						} else if (parser.getName().equals("url")) {
							url = parser.nextText().trim();
						}
					}
					int installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
					if (versionCode > installed) {
						showUpdateDialog(versionName, url);
					} else if (isManual) {
						Toast.makeText(context, R.string.already_latest, Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					showNetworkError();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				showNetworkError();
			}
		});
		DMYBApplication.getInstance().getRequestQueue().add(request);
	}

	private void showNetworkError() {
		if (isManual) {
			Toast.makeText(context, R.string.network_unavailable, Toast.LENGTH_SHORT).show();
		}
	}

	private void showUpdateDialog(String versionName, final String url) {
		new AlertDialog.Builder(context)
				.setTitle(R.string.found_new_version)
				.setMessage(versionName)
				.setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The url is handed to whichever app handles ACTION_VIEW for it, such as a
						// browser. Because the dialog is built from this context, the context
						// needs to be an activity.
						context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
	}
}
