/*
 * Drives MainActivity as a logged-in truck owner or cargo owner and checks its screens, menu rows,
 * update check, message polling and share action. Each test starts from login, which stores the
 * session in shared preferences before the activity is built, then waits through settle until
 * every Volley request made during the start has been answered. Row clicks go through
 * AppTest.click, which moves the clock a second ahead first. Grid cells are hit with
 * performItemClick and followed by an idle of the main looper, so fragment changes are applied
 * before the next lookup by id.
 */
package com.quarinia.dmyb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.quarinia.dmyb.activity.MainActivity;
import com.quarinia.dmyb.activity.RegisterActivity;
import com.quarinia.dmyb.fragment.MainForCargoOwnerFragment;
import com.quarinia.dmyb.fragment.MainForTruckOwnerFragment;

import java.util.Map;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.onekeyshare.OnekeyShare;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MainTest extends AppTest {

    /**
     * Uses commit rather than apply so the three values are written before the activity reads them
     * during setup; role "2" gives the truck-owner fragment and "1" the cargo-owner one, as the
     * first two tests check.
     */
    private MainActivity login(String phone, String role) {
        prefs().edit().putString("phoneNumber", phone).putString("role", role).putString("loginCookie", "c").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return main;
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static String loadedUrl(MainActivity main) {
        return shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    /**
     * Position 8 is the ninth cell of the main menu grid; the idle lets the fragment it opens be
     * attached, so its cache, update, about and logout rows can then be found by id.
     */
    private void openMore(MainActivity main) {
        GridView menu = (GridView) main.findViewById(R.id.gridView);
        menu.performItemClick(null, 8, 8);
        shadowOf(main.getMainLooper()).idle();
    }

    @Test
    public void truckOwnerSeesUserDataStatisticsAndMenuPages() {
        MainActivity main = login("13800000001", "2");
        assertTrue(shown(main) instanceof MainForTruckOwnerFragment);
        assertEquals("张师傅", text(main, R.id.user_name));
        assertEquals("金　额：1250.00\n保证金：5000.00", text(main, R.id.amount_textView));
        GridView header = (GridView) main.findViewById(R.id.header_gridView);
        // The header grid's adapter items are maps; the third one, at index 2, carries the count
        // shown in that cell, here 3 for this account.
        assertEquals("3", ((Map<?, ?>) header.getAdapter().getItem(2)).get("item_count"));

        ((GridView) main.findViewById(R.id.gridView)).performItemClick(null, 1, 1);
        shadowOf(main.getMainLooper()).idle();
        assertEquals("http://m.cargohub.example/TruckOwner/Tender/List", loadedUrl(main));
    }

    @Test
    public void cargoOwnerSeesTheCargoOwnerScreen() {
        MainActivity main = login("13800000002", "1");
        assertTrue(shown(main) instanceof MainForCargoOwnerFragment);
        assertEquals("李经理", text(main, R.id.user_name));
        // The cargo-owner layout has no parking row, so the lookup finds nothing.
        assertNull(main.findViewById(R.id.parking_linearLayout));
    }

    @Test
    public void moreShowsAboutCacheQuestionsAndLogsOut() {
        MainActivity main = login("13800000002", "1");
        openMore(main);
        // The size differs from "0.0B" before the clear row is clicked and equals it afterwards.
        assertTrue(!text(main, R.id.cache_size_textView).equals("0.0B"));
        click(main.findViewById(R.id.clear_cache_linearLayout));
        assertEquals("0.0B", text(main, R.id.cache_size_textView));

        click(main.findViewById(R.id.change_password_linearLayout));
        assertTrue(started(main).getBooleanExtra("IsResetPassword", false));

        click(main.findViewById(R.id.question_linearLayout));
        assertEquals("http://bbs.cargohub.example/", loadedUrl(main));
        // Popping the back stack leaves the page loaded for the question row and returns to the
        // More page, so the next rows are there again; the same is done after the about page.
        main.getSupportFragmentManager().popBackStackImmediate();

        click(main.findViewById(R.id.about_linearLayout));
        assertEquals("大卖云驳 v1.0", text(main, R.id.about_version_textView));
        main.getSupportFragmentManager().popBackStackImmediate();

        click(main.findViewById(R.id.logout_linearLayout));
        assertEquals(RegisterActivity.class.getName(), started(main).getComponent().getClassName());
        assertTrue(main.isFinishing());
        // An empty default cannot tell a removed key from a blank value; either way, logout leaves
        // no phone number or cookie behind.
        assertEquals("", prefs().getString("phoneNumber", ""));
        assertEquals("", prefs().getString("loginCookie", ""));
    }

    @Test
    public void checkForUpdateOffersTheNewerVersionOrSaysLatest() throws Exception {
        MainActivity main = login("13800000002", "1");
        openMore(main);
        click(main.findViewById(R.id.update_linearLayout));
        settle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The first check gets version 1.1 from the server, shown as the dialog's message; the
        // positive button then starts an intent whose data is the package download address.
        assertEquals("1.1", shadowOf(dialog).getMessage());
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("http://m.parkapp.example/android/dmyb.apk", started(main).getDataString());

        PackageInfo installed = main.getPackageManager().getPackageInfo(main.getPackageName(), 0);
        // Raising the installed versionCode to 2 and reinstalling the package makes the same
        // server answer no longer count as newer, so the second check only shows the
        // already-latest toast.
        installed.versionCode = 2;
        shadowOf(main.getPackageManager()).installPackage(installed);
        click(main.findViewById(R.id.update_linearLayout));
        settle();
        assertEquals(main.getString(R.string.already_latest), ShadowToast.getTextOfLatestToast());

        // With the proxy on a closed port the request fails, and the failure shows as the
        // network-unavailable toast.
        withServerDown(() -> {
            click(main.findViewById(R.id.update_linearLayout));
            settle();
        });
        assertEquals(main.getString(R.string.network_unavailable), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scheduledPollingNotifiesANewMessageOnce() throws Exception {
        MainActivity main = login("13800000001", "2");
        AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // The activity schedules a repeating alarm whose interval is 300000 ms.
        assertEquals(5 * 60 * 1000, alarm.getIntervalMs());
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);

        // Sending the alarm's PendingIntent runs one poll at once instead of waiting out the
        // interval; settle then waits for its request.
        alarm.operation.send();
        settle();
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("欢迎使用", shadowOf(notification).getContentTitle());
        Intent link = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("http://m.messages.example/Messages", link.getStringExtra("link_url"));
        // The poll stores LastTime; with that value set, the second poll below must not notify the
        // same message again.
        assertTrue(prefs().getString("LastTime", "").length() > 0);

        manager.cancelAll();
        alarm.operation.send();
        settle();
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void shareHandsTheCustomizedParamsToEachPlatform() {
        MainActivity main = login("13800000002", "1");
        // The share action calls OnekeyShare.show, which runs the app's customize callback once
        // per platform before storing that platform's params in SHARED.
        shadowOf(main).clickMenuItem(R.id.action_share);
        Map<String, Platform.ShareParams> shared = OnekeyShare.SHARED;
        assertEquals(4, shared.get("Wechat").getShareType());
        assertEquals(4, shared.get("WechatMoments").getShareType());
        // The two WeChat platforms get share type 4; another platform gets type 0 and share_text
        // with a space and the site address appended.
        Platform.ShareParams other = shared.get("SinaWeibo");
        assertEquals(main.getString(R.string.share_text) + " http://m.parkapp.example", other.getText());
        assertEquals(0, other.getShareType());
    }
}
