/*
 * Starts the app from SplashActivity under different stored logins and checks where it goes next,
 * along with message notification, location reporting and crash reports. Shared preferences are
 * written before each activity is built, and started and settle wait for the next activity and for
 * all Volley requests. Values written within a test persist across its activity starts, which the
 * message test relies on to see that one message is not notified twice.
 */
package com.quarinia.dmyb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.quarinia.dmyb.activity.MainActivity;
import com.quarinia.dmyb.activity.RegisterActivity;
import com.quarinia.dmyb.activity.SplashActivity;
import com.quarinia.dmyb.application.Config;
import com.quarinia.dmyb.application.CrashHandler;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTest {

    @Test
    public void splashShowsVersionAndOpensLoginWithoutStoredLogin() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        String copyright = ((TextView) splash.findViewById(R.id.copyright_textView)).getText().toString();
        assertEquals(splash.getString(R.string.copyright) + " version 1.0", copyright);
        // With no stored phone or password the splash goes straight to the login screen.
        Intent next = started(splash);
        assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void failedAutoLoginOpensLoginWithThePhoneFilledIn() {
        // The server rejects this password, so the splash falls back to the login screen; built
        // from the intent it started, that screen must show the stored phone.
        prefs().edit().putString("phoneNumber", "13800000002").putString("password", "0000").commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = started(splash);
        RegisterActivity login = Robolectric.buildActivity(RegisterActivity.class, next).setup().get();
        assertEquals("13800000002", ((TextView) login.findViewById(R.id.userName_EditText)).getText().toString());
    }

    @Test
    public void newMessageIsNotifiedOnceAcrossTwoStartsAndOpensItsLink() {
        prefs().edit().putString("phoneNumber", "13800000001").commit();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        started(Robolectric.buildActivity(SplashActivity.class).setup().get());
        settle();
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        Intent link = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        // The notification's saved intent is kept so MainActivity can be opened with it at the
        // end, after the second start has shown that no notification repeats.
        manager.cancelAll();

        started(Robolectric.buildActivity(SplashActivity.class).setup().get());
        settle();
        assertEquals(0, shadowOf(manager).getAllNotifications().size());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        WebView page = (WebView) main.findViewById(R.id.webView);
        assertEquals("http://m.parkapp.example/Messages", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void locationIsStoredAndReportedOnceThereIsAFix() {
        shadowOf(Looper.getMainLooper()).idle();
        // Before any fix the stored latitude is the text of Double.MIN_VALUE, which the location
        // client gives when no provider has a fix.
        assertEquals(String.valueOf(Double.MIN_VALUE), prefs().getString("lat", ""));
        prefs().edit().putString("phoneNumber", "13800000004").commit();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.2304);
        fix.setLongitude(121.4737);
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // Fifty seconds of the main looper's clock let location requests that come after a delay
        // run with the fix now present; settle then waits for the report request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
        settle();
        assertEquals("31.2304", prefs().getString("lat", ""));
        assertEquals("121.4737", prefs().getString("lng", ""));
        // The server keeps the reported location per phone number; index 0 is the latitude.
        assertEquals("31.2304", server.location("13800000004")[0]);
    }

    @Test
    public void crashIsWrittenAndUploadedAtTheNextStart() throws Exception {
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("crash under test");
        });
        // The exception is uncaught in its thread, so the default handler writes the report on
        // that thread, and join returns only after it has finished.
        crashing.start();
        crashing.join();
        File report = null;
        // The loop keeps the last file whose text holds the exception message.
        for (File file : new File(Config.LOCAL_LOG_PATH).listFiles()) {
            if (new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("crash under test")) {
                report = file;
            }
        }
        assertTrue(new String(Files.readAllBytes(report.toPath()), "UTF-8").contains("version: 1.0"));

        // Sending previous reports uploads each one and removes the local file, as the last two
        // assertions check.
        CrashHandler.getInstance().sendPreviousReportsToServer();
        settle();
        assertTrue(server.errorReports().stream().anyMatch(r -> r.contains("crash under test")));
        assertFalse(report.exists());
    }

    @Test
    public void splashLogsInWithStoredLogin() {
        // A stored phone and password that the server accepts take the splash to MainActivity, and
        // the login answer supplies the role and a cookie.
        prefs().edit().putString("phoneNumber", "13800000001").putString("password", "CBF11A962E771A7007603D7F5CD9AC2B").commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), started(splash).getComponent().getClassName());
        assertEquals("2", prefs().getString("role", ""));
        assertTrue(prefs().getString("loginCookie", "").length() > 0);
    }
}
