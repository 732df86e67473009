/*
 * Builds the cargo owner's home screen from three parts: a header grid of three counters, a
 * nine-item menu grid, and a user card with name, photo, rank badge and balance. onCreate fills
 * both lists before any view exists, starting the counters at zero. onCreateView binds the lists
 * to SimpleAdapters and wires the menu and to-do clicks. Those clicks open portal pages in a
 * WebViewFragment, or MoreFragment for the last item. It also sends two Volley GET requests, whose
 * responses fill the user card and rebuild the header counters in place before the header adapter
 * is notified.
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
* 描述：货主主面板
*/
public class MainForCargoOwnerFragment extends Fragment {

    /**
     * Application context, passed to both SimpleAdapters.
     */
    private Context context;

    /**
     * Menu rows keyed "ItemImage" (a drawable id) and "ItemText"; list order matches the positions
     * handled in onItemClick.
     */
    private ArrayList<HashMap<String, Object>> menuList;
    /**
     * Header counter rows keyed "item_count" and "item_text"; the header adapter holds this same
     * list, so getStatistics edits it in place instead of assigning a new one.
     */
    private ArrayList<HashMap<String, Object>> headerList;

    private GridView headerGridView;
    /**
     * Kept as a field so the statistics callback can refresh the header grid.
     */
    private SimpleAdapter headerSimpleAdapter;

    private TextView userNameTextView;
    private CircularNetworkImageView userPhotoNetworkImageView;
    private ImageView userRankImageView;
    private TextView userAmountTextView;

    public static MainForCargoOwnerFragment newInstance() {
        MainForCargoOwnerFragment fragment = new MainForCargoOwnerFragment();
        return fragment;
    }

    public MainForCargoOwnerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each counter starts at "0" so the header shows all three entries before the statistics
        // arrive.
        headerList = new ArrayList<HashMap<String, Object>>();
        HashMap<String, Object> item = new HashMap<String, Object>();
        item.put("item_count", "0");
        item.put("item_text", "在线货源");
        headerList.add(item);
        item = new HashMap<String, Object>();
        item.put("item_count", "0");
        item.put("item_text", "在线车辆");
        headerList.add(item);
        item = new HashMap<String, Object>();
        item.put("item_count", "0");
        item.put("item_text", "总交易数");
        headerList.add(item);

        // Nine entries; their indexes 0 to 8 are the positions the menu click handler maps to
        // pages.
        menuList = new ArrayList<HashMap<String, Object>>();

        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("ItemImage", R.drawable.cargo);
        map.put("ItemText", "发布货源");
        menuList.add(map);

        map = new HashMap<String, Object>();
        map.put("ItemImage", R.drawable.find_car);
        map.put("ItemText", "查找车辆");
        menuList.add(map);

        map = new HashMap<String, Object>();
        map.put("ItemImage", R.drawable.messages);
        map.put("ItemText", "我的消息");
        menuList.add(map);

        map = new HashMap<String, Object>();
        map.put("ItemImage", R.drawable.wallet);
        map.put("ItemText", "我的钱包");
        menuList.add(map);

        map = new HashMap<String, Object>();
        map.put("ItemImage", R.drawable.userinfo);
        map.put("ItemText", "用户信息");
        menuList.add(map);

        map = new HashMap<String, Object>();
        map.put("ItemImage", R.drawable.favorite);
        map.put("ItemText", "我的关注");
        menuList.add(map);

        map = new HashMap<String, Object>();
        map.put("ItemImage", R.drawable.safe);
        map.put("ItemText", "购买保险");
        menuList.add(map);

        map = new HashMap<String, Object>();
        map.put("ItemImage", R.drawable.discuss);
        map.put("ItemText", "在线交流");
        menuList.add(map);

        map = new HashMap<String, Object>();
        map.put("ItemImage", R.drawable.more);
        map.put("ItemText", "其他");
        menuList.add(map);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Lets this fragment take part in the host's options menu.
        setHasOptionsMenu(true);

        View rootView = inflater.inflate(R.layout.fragment_cargoowner_main, container, false);
        // The application context is used for the adapters.
        context = this.getActivity().getApplicationContext();
        userPhotoNetworkImageView = (CircularNetworkImageView) rootView.findViewById(R.id.user_photo);
        userNameTextView = (TextView) rootView.findViewById(R.id.user_name);
        userRankImageView = (ImageView) rootView.findViewById(R.id.user_rank);
        userAmountTextView = (TextView) rootView.findViewById(R.id.amount_textView);

        headerGridView = (GridView) rootView.findViewById(R.id.header_gridView);
        // SimpleAdapter puts each key of the from-array into the view id at the same index, so
        // "item_count" fills R.id.item_count and "item_text" fills R.id.item_text.
        headerSimpleAdapter = new SimpleAdapter(context, headerList, R.layout.fragment_main_header_item,
                new String[]{"item_count", "item_text"}, new int[]{R.id.item_count, R.id.item_text});
        headerGridView.setAdapter(headerSimpleAdapter);
        GridView gridview = (GridView) rootView.findViewById(R.id.gridView);
        // The Integer stored under "ItemImage" is set as an image resource on R.id.ItemImage, and
        // the text goes to R.id.ItemText.
        SimpleAdapter simpleAdapter = new SimpleAdapter(context, menuList, R.layout.fragment_main_item,
                new String[]{"ItemImage", "ItemText"}, new int[]{R.id.ItemImage, R.id.ItemText});
        gridview.setAdapter(simpleAdapter);
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                WebViewFragment webViewFragment = WebViewFragment.newInstance();
                Bundle bundle = new Bundle();
                // The position picks the page URL; for example, tapping the fourth item (position
                // 3) opens the Recharge page. The default case applies only to positions past 8,
                // which the nine-item list does not produce.
                switch (position) {
                    case 0:
                        bundle.putString("link_url", "http://m.freight-portal.example/CargoOwner/Cargo/Create");
                        break;
                    case 1:
                        bundle.putString("link_url", "http://m.freight-portal.example/CargoOwner/Inviting/index?type=5");
                        break;
                    case 2:
                        bundle.putString("link_url", "http://m.freight-portal.example/Messages");
                    break;
                    case 3:
                        bundle.putString("link_url", "http://m.freight-portal.example/Recharge");
                        break;
                    case 4:
                        bundle.putString("link_url", "http://m.freight-portal.example/CargoOwner/UserInfo");
                        break;
                    case 5:
                        bundle.putString("link_url", "http://m.freight-portal.example/UserAttract");
                        break;
                    case 6:
                        bundle.putString("link_url", "http://m.freight-portal.example/Insurance/Create");
                        break;
                    case 7:
                        bundle.putString("link_url", "http://bbs.freight-portal.example/");
                        break;
                    case 8:
                        // Position 8 shows MoreFragment instead and returns before the WebView
                        // transaction below runs.
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .replace(R.id.container, MoreFragment.newInstance())
                                .addToBackStack("web_view_fragment")
                                .commit();
                        return;
                    default:
                        bundle.putString("link_url", "http://m.freight-portal.example/");
                        break;
                }
                // Each transaction replaces R.id.container and is added to the back stack, so Back
                // returns to this screen.
                webViewFragment.setArguments(bundle);
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, webViewFragment)
                        .addToBackStack("web_view_fragment")
                        .commit();
            }
        });
        // The to-do area opens the portal's mobile home page in the same container.
        rootView.findViewById(R.id.todolist_linearLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebViewFragment webViewFragment = WebViewFragment.newInstance();
                Bundle bundle = new Bundle();
                bundle.putString("link_url", "http://m.freight-portal.example");
                webViewFragment.setArguments(bundle);
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, webViewFragment)
                        .addToBackStack("web_view_fragment")
                        .commit();
            }
        });
        // Uses the phone number saved at login; with none saved, the request goes out with an
        // empty phoneNumber parameter.
        getUserInfo(DMYBApplication.getInstance().getSharedPreferences().getString("phoneNumber", ""));
        // Both requests run independently and may finish in either order, since each updates
        // separate views.
        getStatistics();
        return rootView;
    }

    private void getStatistics() {
        String Url = "http://m.freight-portal.example/Api/Statistics";
        Url = Url.replace(" ", "%20");
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, Url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Here "Statue" is read with getString, which turns a numeric 0 into
                            // "0", so both a number and a string match.
                            if (response.getString("Statue").equals("0")) {
                                // The list is cleared and rebuilt because the adapter keeps a
                                // reference to headerList. If a key such as "TruckCount" is
                                // missing, getString throws partway and only the rows already
                                // added remain.
                                headerList.clear();
                                HashMap<String, Object> item = new HashMap<String, Object>();
                                item.put("item_count", response.getString("CorgoCount"));
                                item.put("item_text", "在线货源");
                                headerList.add(item);
                                item = new HashMap<String, Object>();
                                item.put("item_count", response.getString("TruckCount"));
                                item.put("item_text", "在线车辆");
                                headerList.add(item);
                                item = new HashMap<String, Object>();
                                item.put("item_count", response.getString("BusinessCount"));
                                item.put("item_text", "总交易数");
                                headerList.add(item);
                                // Redraws the header grid with the new counts.
                                headerSimpleAdapter.notifyDataSetChanged();
                            }
                        } catch (JSONException e) {
                            // A JSON error only prints the stack trace; the user sees no message.
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            // Network errors are ignored, so the header keeps its earlier counts.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        DMYBApplication.getInstance().getRequestQueue().add(jsonObjectRequest);
    }

    private void getUserInfo(String phoneNumber) {
        // The phone number is appended as is; the replace below turns only spaces into %20, so "12
        // 34" becomes "12%2034".
        String Url = "http://m.freight-portal.example/Api/UserInfo/GetUserInfo/?phoneNumber=" + phoneNumber;
        Url = Url.replace(" ", "%20");
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, Url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.getString("Statue").equals("0")) {
                                userNameTextView.setText(response.getString("UserName"));
                                // The default image shows while the photo loads, and the error
                                // image shows if loading fails.
                                userPhotoNetworkImageView.setDefaultImageResId(R.drawable.default_user_photo);
                                userPhotoNetworkImageView.setErrorImageResId(R.drawable.default_user_photo);
                                // "Photo" is treated as a path joined onto the portal host, so
                                // "/a.png" becomes the host URL followed by "/a.png".
                                userPhotoNetworkImageView.setImageUrl("http://m.freight-portal.example" + response.getString("Photo"), DMYBApplication.getInstance().getImageLoader());
                                // A string switch on the rank; values other than "1" to "4" leave
                                // the image view as the layout set it.
                                switch (response.getString("UserRank")) {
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
                                // isAdded guards getString, which needs an attached fragment; a
                                // response arriving after detach uses the literal label instead,
                                // followed by a full-width colon and the amount.
                                userAmountTextView.setText((isAdded() ? getString(R.string.Amount) : "金额") + "：" + response.getString("Amount"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            // Errors are ignored, so the user card keeps its layout defaults.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        DMYBApplication.getInstance().getRequestQueue().add(jsonObjectRequest);
    }
}
