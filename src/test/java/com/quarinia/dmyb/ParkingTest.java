/*
 * Opens the truck owner's parking list through MainActivity and checks paging, pull-to-refresh, a
 * park's detail with its call and map rows, and recovery after a failed load. openParking puts a
 * GPS fix into Robolectric's LocationManager before the activity starts, since the app's location
 * client reads the last known fix from it, then clicks the parking row and settles. drag sends a
 * whole touch gesture, so the list's own scroll and refresh handling reacts as it would to a
 * finger.
 */
package com.quarinia.dmyb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.quarinia.dmyb.activity.MainActivity;
import com.quarinia.dmyb.model.Park;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ParkingTest extends AppTest {

    /** The truck owner's parking list, near the fix that the location client reports. */
    private MainActivity openParking() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.2304);
        fix.setLongitude(121.4737);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // Role "2" is needed because only the truck-owner screen has the parking row.
        prefs().edit().putString("phoneNumber", "13800000001").putString("role", "2").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main.findViewById(R.id.parking_linearLayout));
        settle();
        return main;
    }

    private static ListView list(MainActivity main) {
        return (ListView) main.findViewById(android.R.id.list);
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** A finger drag from one height to another on the view. */
    private static void drag(View view, float fromY, float toY) {
        long down = SystemClock.uptimeMillis();
        // One DOWN, then ten MOVE events 100 ms apart at evenly spaced heights, then UP at 2000
        // ms, all at x = 100; from 400 to -4000 each step moves 440 px, so the moves land at -40,
        // -480 and so on down to -4000.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        for (int step = 1; step <= 10; step++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 100, MotionEvent.ACTION_MOVE, 100,
                    fromY + (toY - fromY) * step / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 2000, MotionEvent.ACTION_UP, 100, toY, 0));
        // Idling runs the scroll and refresh callbacks that the gesture posted.
        shadowOf(view.getContext().getMainLooper()).idle();
    }

    @Test
    public void listPagesByScrollAndPullRefreshReloadsTheFirstPage() {
        MainActivity main = openParking();
        ListView list = list(main);
        // getCount includes the footer view, so the first page holds 10 parks.
        assertEquals(10 + 1, list.getCount());
        TextView first = (TextView) list.getChildAt(0).findViewById(R.id.title_textView);
        assertEquals("人民广场停车场", first.getText().toString());

        // Dragging far upward scrolls to the bottom, which loads the next page; 14 parks means it
        // brought only 4, fewer than a full page of 10, and the footer then says there is no more.
        drag(list, 400, -4000);
        settle();
        assertEquals(14 + 1, list.getCount());
        assertEquals("没有更多啦", text(main, R.id.footView_TextView));
        assertEquals("88km", ((Park) list.getAdapter().getItem(13)).Distance);

        // The pull must start with the list at its top; a downward drag on the refresh layout then
        // reloads, leaving only the first page in the list.
        list.setSelection(0);
        shadowOf(main.getMainLooper()).idle();
        drag(main.findViewById(R.id.ptr_layout), 50, 600);
        settle();
        assertEquals(10 + 1, list.getCount());
    }

    @Test
    public void itemShowsDetailsThatCallAndShowTheMap() {
        MainActivity main = openParking();
        ListView list = list(main);
        // Index 1 is the second park, since the footer comes after the data rows; the detail page
        // must show that park's name, price and distance.
        list.performItemClick(list.getChildAt(1), 1, 1);
        shadowOf(main.getMainLooper()).idle();
        Park park = (Park) list.getAdapter().getItem(1);
        assertEquals(park.Name, text(main, R.id.title_textView));
        assertEquals(park.Price, text(main, R.id.price_textView));
        assertEquals(park.Distance, text(main, R.id.distance_textView));

        click(main.findViewById(R.id.tel_linearLayout));
        Intent call = started(main);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + park.Phone, call.getDataString());

        click(main.findViewById(R.id.address_linearLayout));
        assertEquals(park.Name + " " + park.Address, text(main, R.id.map_park_textView));
        BaiduMap map = ((MapView) main.findViewById(R.id.mapView)).getMap();
        // A delta of 0 requires the map to be centred exactly on the park's coordinates.
        assertEquals(park.Latitude, map.getCentre().latitude, 0);
        assertEquals(park.Longitude, map.getCentre().longitude, 0);
        assertEquals(park.Name, map.getMarkers().get(0).getTitle());
    }

    @Test
    public void serverErrorShowsTheErrorTextWhichRetries() throws Exception {
        // The one-cell array lets the lambda hand the activity out; once withServerDown returns,
        // the proxy points at the server again, so the retry below succeeds.
        MainActivity[] opened = new MainActivity[1];
        withServerDown(() -> opened[0] = openParking());
        MainActivity main = opened[0];
        View error = main.findViewById(R.id.error_info_textView);
        assertEquals(View.VISIBLE, error.getVisibility());
        click(error);
        settle();
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(10 + 1, list(main).getCount());
        assertTrue(list(main).getVisibility() == View.VISIBLE);
    }
}
