/*
 * Shows a paged list of parks near a location stored in shared preferences, fetched as JSON arrays
 * through the application's Volley request queue. onCreateView builds the list with a footer and
 * wires four triggers: pull-to-refresh, tap-to-retry on the error text, taps that open a details
 * fragment, and an idle scroll at the bottom that asks for the next page. Every fetch goes through
 * getJSONByVolley, which appends parsed parks to the list field behind the adapter. Refresh and
 * retry clear that list and reset page to 1 first. Because the list outlives the view, a non-empty
 * list is shown again without refetching.
 */
package com.quarinia.dmyb.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.quarinia.dmyb.R;
import com.quarinia.dmyb.adapter.ParksAdapter;
import com.quarinia.dmyb.application.DMYBApplication;
import com.quarinia.dmyb.model.Park;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class ParkingListFragment extends Fragment {
	private ListView mListView;
	private PullToRefreshLayout mPullToRefreshLayout;
	private ParksAdapter mAdapter;
	/**
	 * Backing data for mAdapter, shared with item clicks. Responses only append to it, so a reset
	 * must clear it before page 1 is requested.
	 */
	protected ArrayList<Park> list = new ArrayList<Park>();
	private String lat, lng;
	 private Context context;
	 private View footerView;
	 /**
	  * 1-based number of the page most recently requested. The scroll listener increments it, and
	  * refresh and retry put it back to 1.
	  */
	 private int page=1;
	 private ProgressBar progressBar;
	 private TextView errorInfoTextView;
	public static ParkingListFragment newInstance(){
		ParkingListFragment fragment = new ParkingListFragment();
		return fragment;
	}
	public ParkingListFragment(){
		
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context = getActivity().getApplicationContext();
		// Coordinates are kept as strings and pasted into the query as they are. A missing key
		// yields an empty parameter value.
		lng= DMYBApplication.getInstance().getSharedPreferences().getString("lng", "");
		lat= DMYBApplication.getInstance().getSharedPreferences().getString("lat", "");
		View view = inflater.inflate(R.layout.fragment_parkinglist, container, false);
		// Inflated with no parent because addFooterView attaches it to the list itself.
		footerView = inflater.inflate(R.layout.footer_view, null);
		// Consume clicks on the footer so it does not act as a list item
		footerView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			}
		});
		mListView=(ListView) view.findViewById(android.R.id.list);
		progressBar=(ProgressBar) view.findViewById(R.id.progressBar);
		errorInfoTextView=(TextView) view.findViewById(R.id.error_info_textView);
		errorInfoTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Retry restores the loading state and restarts from an empty list at page 1, so
				// the error view acts as a reload button.
				errorInfoTextView.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
				page=1;
				list.clear();
				getJSONByVolley(lng, lat,page);
			}
		});
		// The footer is added before setAdapter, which older ListView versions require for header
		// and footer views.
		mListView.addFooterView(footerView);
		mAdapter = new ParksAdapter(getActivity(), R.layout.fragment_parkinglist_list_item, list);
		mListView.setAdapter(mAdapter);
		mPullToRefreshLayout = (PullToRefreshLayout) view.findViewById(R.id.ptr_layout);
		ActionBarPullToRefresh.from(getActivity()).allChildrenArePullable().listener(new OnRefreshListener() {
			
			@Override
			public void onRefreshStarted(View view) {
				// The list empties at once. The refresh indicator is stopped by the response or
				// error callback.
				list.clear();
				page=1;
				getJSONByVolley(lng, lat,page);
			}
		}).setup(mPullToRefreshLayout);
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions 0 to size-1 map directly onto list, because the footer is the only
				// extra row and it comes after the last park.
				Park park=list.get(position);
				getFragmentManager().beginTransaction()
				.replace(R.id.container, ParkingDetailsFragment.newInstance(park))
				.addToBackStack("my_fragment")
				.commit();
			}
		});

		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// getCount includes the footer, so this fires when the footer row is visible at
				// rest. For example, with 10 parks the count is 11 and the check needs last
				// visible position 10.
				if(scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE&&view.getLastVisiblePosition()==view.getCount()-1)
				{
					page=page+1;
					getJSONByVolley(lng, lat,page);
				}
			}
	
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {	
				
			}
		});
		
		// An empty list means first creation, so page 1 is fetched. Otherwise the view was
		// rebuilt, for instance after Back, and the existing rows are shown straight away.
		if(list.size()<1)getJSONByVolley(lng, lat,page);
		else{
			progressBar.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
		}
		return view;
	}
	/**
	 * The parameters shadow the fields of the same names. The footer text is set before each
	 * request to show loading.
	 */
	private void getJSONByVolley(String lng,String lat,int page){
		/**
		 * Custom footers
		 * */
		TextView tv=(TextView) footerView.findViewById(R.id.footView_TextView);
		tv.setText("努力加载中...");
		String Url="http://m.app-service.example/Api/Park/Index/?lng="+lng+"&lat="+lat+"&page="+page;
		
		// Only spaces are escaped; any other characters in the coordinates pass through unchanged.
		Url=Url.replace(" ", "%20");
		JsonArrayRequest jsonArrayRequest=new JsonArrayRequest(Url, new Response.Listener<JSONArray>() {

			public void onResponse(JSONArray response) {
				try {
					int count=response.length();
					for(int i=0;i<count;i++){
						JSONObject jsonObject=response.getJSONObject(i);
						// Every key is read with a throwing getter. A missing key aborts the loop
						// with earlier rows already appended, but the adapter is not notified.
						list.add(new Park(jsonObject.getString("ID"),jsonObject.getString("Name"),jsonObject.getString("Phone"),jsonObject.getDouble("Latitude"),jsonObject.getDouble("Longitude"),jsonObject.getString("Address"),jsonObject.getString("Description"),jsonObject.getString("Price"),jsonObject.getDouble("Distance")));
					}
					// A page with fewer than 10 rows is taken as the last one. For example, 7 rows
					// on page 3 change the footer text.
					if(count<10){
						/**
						 * The footer view that shows a custom view
						 * */
						TextView tv=(TextView) footerView.findViewById(R.id.footView_TextView);
						tv.setText("没有更多啦");
					}
		            
					mAdapter.notifyDataSetChanged();
					mListView.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.GONE);
				} catch (JSONException e) {
					// The finally block still runs after this return, so the refresh indicator
					// stops even when parsing fails.
					return;
				}finally{
					
                    mPullToRefreshLayout.setRefreshComplete();
                    
				}
			}
			
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// On failure the list and spinner are hidden and the error text is shown; tapping
				// it retries.
				mPullToRefreshLayout.setRefreshComplete();
				progressBar.setVisibility(View.GONE);
				mListView.setVisibility(View.GONE);
				errorInfoTextView.setVisibility(View.VISIBLE);
			}
		});
		// Volley delivers both callbacks on the main thread, which is why they can touch views
		// directly.
		DMYBApplication.getInstance().getRequestQueue().add(jsonArrayRequest);
		
	}
    
}
