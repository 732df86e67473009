/*
 * Displays one parking spot passed in as a serialized Park. newInstance stores it under the park
 * key, onCreate reads it back, and onCreateView copies its fields into the views. Tapping the
 * address opens MapFragment for the same Park, and tapping the phone row calls the number shown in
 * telTextView. onCreateView reads park without a null check, so the fragment must be created
 * through newInstance.
 */
package com.quarinia.dmyb.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.quarinia.dmyb.R;
import com.quarinia.dmyb.application.DMYBApplication;
import com.quarinia.dmyb.application.Helper;
import com.quarinia.dmyb.model.Park;

/**
 * 停车信息详细Fragment
 */
public class ParkingDetailsFragment extends Fragment {

    /**
     * Argument key shared by newInstance and onCreate.
     */
    private static final String PARKING = "park";

    private Park park;

    private NetworkImageView imageView;
    private TextView titleTextView;
    private TextView priceTextView;
    private TextView distanceTextView;
    private TextView addressTextView;
    private TextView telTextView;
    private TextView descriptionTextView;

    private Context context;

    public static ParkingDetailsFragment newInstance(Park park) {
        ParkingDetailsFragment fragment = new ParkingDetailsFragment();
        Bundle args = new Bundle();
        args.putSerializable(PARKING, park);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Kept public and empty so the framework can recreate the fragment, which then gets its Park
     * back from the arguments bundle.
     */
    public ParkingDetailsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read here so park is set before onCreateView uses it.
        if (getArguments() != null) {
            park = (Park) getArguments().getSerializable(PARKING);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_parking_details, container, false);

        context = getActivity().getApplicationContext();


        imageView = (NetworkImageView) rootView.
                findViewById(R.id.imageView);
        // The bundled parking image shows while the network image loads and when it fails.
        imageView.setDefaultImageResId(R.drawable.parking_img);
        imageView.setErrorImageResId(R.drawable.parking_img);
        titleTextView = (TextView) rootView.findViewById(R.id.title_textView);
        priceTextView = (TextView) rootView.findViewById(R.id.price_textView);
        distanceTextView = (TextView) rootView.findViewById(R.id.distance_textView);
        addressTextView = (TextView) rootView.findViewById(R.id.address_textView);
        telTextView = (TextView) rootView.findViewById(R.id.tel_textView);
        descriptionTextView = (TextView) rootView.findViewById(R.id.description_textView);

        // 查看地图
        rootView.findViewById(R.id.address_linearLayout).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (Helper.isFastDoubleClick()) {
                            return;
                        }
                        // Opens MapFragment with the same Park and adds the transaction to the
                        // back stack, so Back returns to this details view.
                        getFragmentManager().beginTransaction()
                                .replace(R.id.container,
                                        MapFragment.newInstance(park)).addToBackStack("my_fragment")
                                .commit();
                    }
                });

        // 拨打电话
        rootView.findViewById(R.id.tel_linearLayout).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (Helper.isFastDoubleClick()) {
                            return;
                        }
                        // The lookup runs inside the tapped row and finds the same tel_textView
                        // that holds park.Phone, so the number called is whatever text it shows;
                        // for example, Phone 12345 calls tel:12345.
                        TextView telTextView = (TextView) v
                                .findViewById(R.id.tel_textView);

                        // ACTION_CALL places the call directly rather than opening the dialer, and
                        // it requires the CALL_PHONE permission.
                        Intent intent = new Intent(Intent.ACTION_CALL,
                                Uri.parse("tel:" + telTextView.getText()));
                        getActivity().startActivity(intent);
                    }
                });


        // ImgUrl is appended directly to the host string and loaded through the shared
        // ImageLoader.
        imageView.setImageUrl("http://m.cargohub.example"+park.ImgUrl,
                DMYBApplication.getInstance().getImageLoader());
        titleTextView.setText(park.Name);
        priceTextView.setText(park.Price);
        addressTextView.setText(park.Address);
        telTextView.setText(park.Phone);
        distanceTextView.setText(park.Distance);
        descriptionTextView.setText(park.Description);

        return rootView;
    }

}
