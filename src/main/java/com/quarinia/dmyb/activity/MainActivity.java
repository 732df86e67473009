/*
 * Shows the main screen for the stored role, putting the truck-owner home fragment into
 * R.id.container when role is "2" and the cargo-owner one for any other value, on first creation
 * only. If the launching intent carries a link_url extra, a WebViewFragment is then stacked over
 * the home page, so back returns to it. Every onCreate, including after recreation, registers a
 * repeating alarm that broadcasts to AlarmBroadcastReceiver, and the options menu's share item
 * opens a share panel pointing at the default site.
 */
package com.quarinia.dmyb.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.quarinia.dmyb.R;
import com.quarinia.dmyb.application.Config;
import com.quarinia.dmyb.application.DMYBApplication;
import com.quarinia.dmyb.application.ShareContentCustomize;
import com.quarinia.dmyb.fragment.MainForCargoOwnerFragment;
import com.quarinia.dmyb.fragment.MainForTruckOwnerFragment;
import com.quarinia.dmyb.fragment.WebViewFragment;
import com.quarinia.dmyb.receiver.AlarmBroadcastReceiver;

import cn.sharesdk.onekeyshare.OnekeyShare;

/**
 * 主界面：按角色显示车主或货主的主页，轮询新消息，分享
 */
public class MainActivity extends FragmentActivity {

	// 轮询新消息的间隔
	private static final long MESSAGE_POLL_INTERVAL = 5 * 60 * 1000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// A recreated activity gets its fragments back from the fragment manager, so running the
		// replace again would discard them and open the same link a second time.
		if (savedInstanceState == null) {
			// 角色"2"为车主，其余为货主
			String role = DMYBApplication.getInstance().getSharedPreferences().getString("role", "");
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.container, "2".equals(role) ? MainForTruckOwnerFragment.newInstance()
							: MainForCargoOwnerFragment.newInstance())
					.commit();
			// This runs after the home fragment's commit, so the web page's back-stack entry pops
			// back to the home fragment.
			openLink(getIntent());
		}
		scheduleMessagePolling();
	}

	/**
	 * 通知栏消息带来的link_url在WebViewFragment中打开
	 */
	private void openLink(Intent intent) {
		String link = intent.getStringExtra("link_url");
		if (link == null) {
			return;
		}
		WebViewFragment webViewFragment = WebViewFragment.newInstance();
		Bundle bundle = new Bundle();
		bundle.putString("link_url", link);
		webViewFragment.setArguments(bundle);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.container, webViewFragment)
				.addToBackStack("web_view_fragment").commit();
	}

	private void scheduleMessagePolling() {
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on each call, so
		// setRepeating replaces the earlier alarm instead of adding another. ELAPSED_REALTIME does
		// not wake the device, and the first broadcast fires one interval, 300000 ms, from now.
		PendingIntent operation = PendingIntent.getBroadcast(this, 0,
				new Intent(this, AlarmBroadcastReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + MESSAGE_POLL_INTERVAL,
				MESSAGE_POLL_INTERVAL, operation);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the share item is handled here; every other item goes to the superclass.
		if (item.getItemId() == R.id.action_share) {
			OnekeyShare share = new OnekeyShare();
			share.setTitle(getString(R.string.app_name));
			share.setText(getString(R.string.share_text));
			share.setUrl(Config.DEFAULT_SITE_URL);
			share.setShareContentCustomizeCallback(new ShareContentCustomize());
			share.show(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
