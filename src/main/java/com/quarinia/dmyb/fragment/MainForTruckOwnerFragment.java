/*
 * Builds the truck owner's home screen. It has a three-cell statistics grid, a profile area and a
 * nine-item menu grid, and each menu item opens either a page in a WebViewFragment or another
 * fragment inside the activity's R.id.container. onCreate fills headerList with zero counts and
 * menuList with fixed icons and labels before any view exists. onCreateView binds both lists to
 * SimpleAdapters, wires the click handlers, then queues two Volley requests. The statistics reply
 * rewrites headerList in place and notifies headerSimpleAdapter, while the user-info reply writes
 * straight into the profile views, so both callbacks rely on onCreateView having set those fields
 * first.
 */
package com.quarinia.dmyb.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.quarinia.dmyb.R;
import com.quarinia.dmyb.application.DMYBApplication;
import com.quarinia.dmyb.view.CircularNetworkImageView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 车主的主页Fragment
 */
public class MainForTruckOwnerFragment extends Fragment {

    /**
     * Rows for the statistics grid; each map holds item_count and item_text, the keys the header
     * SimpleAdapter reads. The adapter keeps a reference to this same list, so getStatistics
     * refills it rather than assigning a new one.
     */
    private ArrayList<HashMap<String, Object>> headerList;
    /**
     * Rows for the menu grid, keyed ItemImage (a drawable id) and ItemText. The index of each row
     * is the position that the click switch in onCreateView maps to a destination, so reordering
     * rows changes where each tile leads.
     */
    private ArrayList<HashMap<String, Object>> menuList;

    /**
     * Takes no arguments, because all the data is either built in onCreate or fetched over the
     * network.
     */
    public static MainForTruckOwnerFragment newInstance() {
        MainForTruckOwnerFragment fragment = new MainForTruckOwnerFragment();
        return fragment;
    }

    private CircularNetworkImageView userPhotoNetworkImageView;
    private TextView userNameTextView;
    private ImageView userRankImageView;
    private TextView userAmountTextView;

    private GridView headerGridView;
    private SimpleAdapter headerSimpleAdapter;

    /**
     * Application context, set in onCreateView and passed to both adapters.
     */
    private Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Placeholder counts of "0" let the header grid show three cells before the statistics
        // request answers, or if it never does.
        headerList = new ArrayList<HashMap<String, Object>>();
        HashMap<String, Object> cargoCountItem = new HashMap<String, Object>();
        cargoCountItem.put("item_count", "0");
        cargoCountItem.put("item_text", "在线货源");
        headerList.add(cargoCountItem);

        HashMap<String, Object> truckCountItem = new HashMap<String, Object>();
        truckCountItem.put("item_count", "0");
        truckCountItem.put("item_text", "在线车辆");
        headerList.add(truckCountItem);

        HashMap<String, Object> businessCountItem = new HashMap<String, Object>();
        businessCountItem.put("item_count", "0");
        businessCountItem.put("item_text", "总交易数");
        headerList.add(businessCountItem);

        // Nine entries in this order: positions 0 to 7 open web pages and position 8 opens
        // MoreFragment, matching the cases in the click switch.
        menuList = new ArrayList<HashMap<String, Object>>();
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("ItemImage", R.drawable.mytruck);
        map.put("ItemText", "我的车辆");
        menuList.add(map);
        HashMap<String, Object> map2 = new HashMap<String, Object>();
        map2.put("ItemImage", R.drawable.target);
        map2.put("ItemText", "投标");
        menuList.add(map2);
        HashMap<String, Object> map3 = new HashMap<String, Object>();
        map3.put("ItemImage", R.drawable.messages);
        map3.put("ItemText", "我的消息");
        menuList.add(map3);
        HashMap<String, Object> map4 = new HashMap<String, Object>();
        map4.put("ItemImage", R.drawable.wallet);
        map4.put("ItemText", "我的钱包");
        menuList.add(map4);
        HashMap<String, Object> map5 = new HashMap<String, Object>();
        map5.put("ItemImage", R.drawable.userinfo);
        map5.put("ItemText", "用户信息");
        menuList.add(map5);
        HashMap<String, Object> map6 = new HashMap<String, Object>();
        map6.put("ItemImage", R.drawable.favorite);
        map6.put("ItemText", "我的关注");
        menuList.add(map6);
        HashMap<String, Object> map7 = new HashMap<String, Object>();
        map7.put("ItemImage", R.drawable.safe);
        map7.put("ItemText", "购买保险");
        menuList.add(map7);
        HashMap<String, Object> map8 = new HashMap<String, Object>();
        map8.put("ItemImage", R.drawable.discuss);
        map8.put("ItemText", "在线交流");
        menuList.add(map8);
        HashMap<String, Object> map9 = new HashMap<String, Object>();
        map9.put("ItemImage", R.drawable.more);
        map9.put("ItemText", "其他");
        menuList.add(map9);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Marks this fragment as contributing items to the options menu.
        setHasOptionsMenu(true);

        View rootView = inflater.inflate(R.layout.fragment_truckowner_main,
                container, false);

        context = getActivity().getApplicationContext();

        //用户信息布局
        userPhotoNetworkImageView = (CircularNetworkImageView) rootView.findViewById(R.id.user_photo);
        userNameTextView = (TextView) rootView.findViewById(R.id.user_name);
        userRankImageView = (ImageView) rootView.findViewById(R.id.user_rank);
        userAmountTextView = (TextView) rootView.findViewById(R.id.amount_textView);


        headerGridView = (GridView) rootView.findViewById(R.id.header_gridView);
        // The from and to arrays pair by index: item_count is written into R.id.item_count and
        // item_text into R.id.item_text of each header cell.
        headerSimpleAdapter = new SimpleAdapter(context, headerList, R.layout.fragment_main_header_item,
                new String[]{"item_count", "item_text"}, new int[]{R.id.item_count, R.id.item_text});

        headerGridView.setAdapter(headerSimpleAdapter);


        GridView gridview = (GridView) rootView.findViewById(R.id.gridView);
        // SimpleAdapter binds the Integer under ItemImage to the ImageView as a resource id and
        // the String under ItemText to the TextView.
        SimpleAdapter simpleAdapter = new SimpleAdapter(context, menuList, R.layout.fragment_main_item,
                new String[]{"ItemImage", "ItemText"}, new int[]{R.id.ItemImage, R.id.ItemText});

        gridview.setAdapter(simpleAdapter);

        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                WebViewFragment webViewFragment = WebViewFragment.newInstance();
                Bundle bundle = new Bundle();

                // Each position picks a link_url for the new WebViewFragment. For example, tapping
                // the third tile (position 2, the messages entry) puts the Messages page address
                // in the bundle. The default case sends any position outside 0 to 8 to the site
                // root.
                switch (position) {
                    case 0:
                        bundle.putString("link_url", "http://m.cargohub.example/TruckOwner/Truck");
                        break;
                    case 1:
                        bundle.putString("link_url", "http://m.cargohub.example/TruckOwner/Tender/List");
                        break;
                    case 2:
                        bundle.putString("link_url", "http://m.cargohub.example/Messages");
                        break;
                    case 3:
                        bundle.putString("link_url", "http://m.cargohub.example/Recharge");
                        break;
                    case 4:
                        bundle.putString("link_url", "http://m.cargohub.example/TruckOwner/UserInfo");
                        break;
                    case 5:
                        bundle.putString("link_url", "http://m.cargohub.example/UserAttract");
                        break;
                    case 6:
                        bundle.putString("link_url", "http://m.cargohub.example/Insurance/Create");
                        break;
                    case 7:
                        bundle.putString("link_url", "http://bbs.cargohub.example/");
                        break;
                    // Position 8 opens the native MoreFragment and returns early, skipping the
                    // WebViewFragment transaction below.
                    case 8:
                        getActivity().getSupportFragmentManager()
                                .beginTransaction()
                                .replace(R.id.container,
                                        MoreFragment.newInstance())
                                .addToBackStack("web_view_fragment").commit();
                        return;
                    default:
                        bundle.putString("link_url", "http://m.cargohub.example/");
                        break;
                }

                // Replacing the container and adding to the back stack lets Back return to this
                // home screen. Every transaction in this class uses the back-stack name
                // web_view_fragment.
                webViewFragment.setArguments(bundle);
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.container,
                                webViewFragment)
                        .addToBackStack("web_view_fragment").commit();
            }
        });


        // The to-do area opens the site root in a WebViewFragment, the same destination as the
        // menu's default case.
        rootView.findViewById(R.id.todolist_linearLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebViewFragment webViewFragment = WebViewFragment.newInstance();
                Bundle bundle = new Bundle();
                bundle.putString("link_url", "http://m.cargohub.example");
                webViewFragment.setArguments(bundle);
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.container,
                                webViewFragment)
                        .addToBackStack("web_view_fragment").commit();
            }
        });

        // The parking area opens the native ParkingListFragment instead of a web page.
        rootView.findViewById(R.id.parking_linearLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.container,
                                ParkingListFragment.newInstance())
                        .addToBackStack("web_view_fragment").commit();
            }
        });

        // Reads the phone number saved in shared preferences, falling back to an empty string when
        // none is stored, and requests that user's profile.
        getUserInfo(DMYBApplication.getInstance().getSharedPreferences()
                .getString("phoneNumber", ""));
        // Both requests are only queued here. Their replies arrive later on the main thread in
        // either order, after the views above have been bound.
        getStatistics();

        return rootView;
    }

    /**
     * Fetches site-wide counts. When Statue is "0", it replaces the three header rows with
     * CorgoCount, TruckCount and BusinessCount from the reply; for example, a reply with "12", "5"
     * and "40" shows 12, 5 and 40. Any other Statue, or a network error, leaves the counts that
     * are already shown.
     */
    private void getStatistics() {
        String Url = "http://m.cargohub.example/Api/Statistics";
        Url = Url.replace(" ", "%20");
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.GET, Url, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            if (response.getString("Statue").equals("0")) {
                                // Clearing and refilling the same list object keeps it bound to
                                // headerSimpleAdapter. The order must stay cargo, truck, business
                                // to match the labels built in onCreate.
                                headerList.clear();
                                HashMap<String, Object> cargoCountItem = new HashMap<String, Object>();
                                cargoCountItem.put("item_count", response.getString("CorgoCount"));
                                cargoCountItem.put("item_text", "在线货源");
                                headerList.add(cargoCountItem);

                                HashMap<String, Object> truckCountItem = new HashMap<String, Object>();
                                truckCountItem.put("item_count", response.getString("TruckCount"));
                                truckCountItem.put("item_text", "在线车辆");
                                headerList.add(truckCountItem);

                                HashMap<String, Object> businessCountItem = new HashMap<String, Object>();
                                businessCountItem.put("item_count", response.getString("BusinessCount"));
                                businessCountItem.put("item_text", "总交易数");
                                headerList.add(businessCountItem);

                                // Without this call the grid keeps drawing its old rows.
                                headerSimpleAdapter.notifyDataSetChanged();
                            }
                        } catch (JSONException e) {
                            // A JSONException is only printed to the log; nothing is shown to the
                            // user.
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener()

        {
            // Network failures are ignored, so the header keeps its placeholder or earlier values.
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }
        );
        DMYBApplication.getInstance().getRequestQueue().add(jsonObjectRequest);
    }


    /**
     * Requests the profile for the given phone number, which is appended to the query string. On
     * Statue "0" it fills the name, photo, rank badge and balances.
     */
    private void getUserInfo(String phoneNumber) {
        String Url = "http://m.cargohub.example/Api/UserInfo/GetUserInfo/?phoneNumber=" + phoneNumber;
        Url = Url.replace(" ", "%20");
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.GET, Url, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            if (response.getString("Statue").equals("0")) {
                                userNameTextView.setText(response.getString("UserName"));

                                // The default image shows while the photo loads and again if
                                // loading fails.
                                userPhotoNetworkImageView.setDefaultImageResId(R.drawable.default_user_photo);
                                userPhotoNetworkImageView.setErrorImageResId(R.drawable.default_user_photo);

                                // The Photo value is appended directly to the host string; for
                                // example, a Photo of /img/a.jpg loads /img/a.jpg from that host
                                // through the shared ImageLoader.
                                userPhotoNetworkImageView.setImageUrl("http://m.cargohub.example"+
                                        response.getString("Photo"), DMYBApplication.getInstance().getImageLoader());

                                // UserRank "1" to "4" selects rank1 to rank4. Any other value
                                // leaves the badge as it was.
                                switch (response.getString("UserRank")){
                                    case "1":
                                        userRankImageView.setImageResource(R.drawable.rank1);
                                        break;
                                    case "2":
                                        userRankImageView.setImageResource(R.drawable.rank2);
                                        break;
                                    case "3":
                                        userRankImageView.setImageResource(R.drawable.rank3);
                                        break;
                                    case "4":
                                        userRankImageView.setImageResource(R.drawable.rank4);
                                        break;
                                }

                                // isAdded() guards getString, which needs the fragment to be
                                // attached; a reply arriving after detach falls back to the
                                // literal labels. For Amount 100 and CashDeposit 50, the text
                                // becomes two lines: the amount label with 100, then the deposit
                                // label with 50.
                                String amount = (isAdded()?getString(R.string.Amount):"金　额") + "：" + response.getString("Amount");
                                amount += "\n" + (isAdded()?getString(R.string.CashDeposit):"保证金") + "：" + response.getString("CashDeposit");
                                userAmountTextView.setText(amount);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener()

        {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }
        );
        DMYBApplication.getInstance().getRequestQueue().add(jsonObjectRequest);
    }

}
