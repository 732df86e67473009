package com.quarinia.dmyb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.quarinia.dmyb.activity.MainActivity;
import com.quarinia.dmyb.activity.RegisterActivity;
import com.quarinia.dmyb.activity.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTest {

    @Test
    public void splashShowsVersionAndOpensLoginWithoutStoredLogin() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        String copyright = ((TextView) splash.findViewById(R.id.copyright_textView)).getText().toString();
        assertEquals(splash.getString(R.string.copyright) + " version 1.0", copyright);
        Intent next = started(splash);
        assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void splashLogsInWithStoredLogin() {
        prefs().edit().putString("phoneNumber", "13800000001").putString("password", "CB9B611B2D777B06CDB3290EF5C1B8D6").commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), started(splash).getComponent().getClassName());
        assertEquals("2", prefs().getString("role", ""));
        assertTrue(prefs().getString("loginCookie", "").length() > 0);
    }
}
