/*
 * Shows one parking place on a Baidu map. The Park given to newInstance is stored in the arguments
 * as a Serializable and read back as an ILocation. Its name and address go into a text view, and
 * the map is centred on its coordinates with a titled marker. MapView needs its lifecycle
 * forwarded, so onResume, onPause and onDestroyView each pass the call on to it.
 */
package com.quarinia.dmyb.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.quarinia.dmyb.R;
import com.quarinia.dmyb.model.ILocation;
import com.quarinia.dmyb.model.Park;

/**
 * 在百度地图上显示停车场的位置
 */
public class MapFragment extends Fragment {

    /**
     * Argument key under which newInstance stores the Park.
     */
    private static final String PARKING = "park";

    private MapView mapView;

    public static MapFragment newInstance(Park park) {
        MapFragment fragment = new MapFragment();
        Bundle args = new Bundle();
        args.putSerializable(PARKING, park);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_map, container, false);
        // The park is read only through ILocation, so only the name, address and coordinates it
        // exposes are used. The arguments are set only by newInstance, so the fragment must be
        // created there.
        ILocation location = (ILocation) getArguments().getSerializable(PARKING);

        ((TextView) rootView.findViewById(R.id.map_park_textView))
                .setText(location.GetName() + " " + location.GetAddress());

        mapView = (MapView) rootView.findViewById(R.id.mapView);
        BaiduMap map = mapView.getMap();
        LatLng point = new LatLng(location.GetLat(), location.GetLng());
        map.setMapStatus(MapStatusUpdateFactory.newLatLng(point));
        map.addOverlay(new MarkerOptions().position(point).title(location.GetName())
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.parking_img)));
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The map resumes after the fragment and pauses before it, so it runs only while the
        // fragment is resumed.
        mapView.onResume();
    }

    @Override
    public void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Destroyed together with the view rather than the fragment, because each onCreateView
        // inflates a new MapView.
        mapView.onDestroy();
        super.onDestroyView();
    }
}
