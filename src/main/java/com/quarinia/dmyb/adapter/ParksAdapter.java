/*
 * Binds Park objects to rows of an adapter view, inflating the given row layout once per recycled
 * row and caching its child views in a ViewHolder kept in the row's tag. Each row shows the park's
 * name, price and distance, and an image fetched from a path on the site through the application's
 * shared Volley ImageLoader.
 */
package com.quarinia.dmyb.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.quarinia.dmyb.R;
import com.quarinia.dmyb.application.Config;
import com.quarinia.dmyb.application.DMYBApplication;
import com.quarinia.dmyb.model.Park;

import java.util.List;

public class ParksAdapter extends ArrayAdapter<Park> {

	/**
	 * getView reads each row's Park from this list by position.
	 */
	private List<Park> parksList;
	private Context ctx;
	private int resourceId;

	public ParksAdapter(Context context, int resource, List<Park> objects) {
		super(context, resource, objects);
		ctx = context;
		resourceId = resource;
		parksList = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			// Inflating with a null parent means the parent's layout params are not applied to the
			// row root.
			convertView = LayoutInflater.from(ctx)
					.inflate(resourceId, null);
			holder = new ViewHolder();
			holder.Title = (TextView) convertView
					.findViewById(R.id.title_textView);
			holder.Img = (NetworkImageView) convertView
					.findViewById(R.id.imageView);
			holder.Price = (TextView) convertView
					.findViewById(R.id.price_textView);
			holder.Distance = (TextView) convertView
					.findViewById(R.id.distance_textView);
			// The holder kept in the tag lets recycled rows skip the findViewById lookups in the
			// else branch.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Park park = parksList.get(position);
		
		holder.Title.setText(park.Name);
		// Puts the park's ID on the title view so code holding the row can read which park it
		// shows.
		holder.Title.setTag(park.ID);
		// Both placeholders are set on every bind, so a recycled row shows the parking image while
		// loading or if the load fails, not the previous park's picture.
		holder.Img.setDefaultImageResId(R.drawable.parking_img);
		holder.Img.setErrorImageResId(R.drawable.parking_img);
		holder.Img.setImageUrl(
				Config.DEFAULT_SITE_URL
						+ park.ImgUrl,
				DMYBApplication.getInstance().getImageLoader());
		holder.Price.setText(park.Price);
		holder.Distance.setText(park.Distance);
		
		return convertView;
	}

	public final class ViewHolder {
		public TextView Title;
		public NetworkImageView Img;
		public TextView Price;
		public TextView Distance;
	}

}
