package com.e23.ajn.bbs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.e23.ajn.R;

public class GridAdapter extends BaseAdapter {

	private Context mContext;

	private LayoutInflater mInflater;

	public GridAdapter(Context c) {
		mContext = c;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return mThumbIds.length;
	}

	/**
	 * Items have no backing object or stable id. Only the position picks the icon.
	 */
	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	/**
	 * When a recycled view is passed in, its holder comes from the tag, so findViewById runs once
	 * per inflated view.
	 */
	public View getView(int index, View view, ViewGroup arg2) {

		GridHolder holder = null;

		if (view == null) {
			// Inflated without a parent, so the item root's layout params are not applied.
			view = mInflater.inflate(2130903107, null);

			holder = new GridHolder();
			holder.appImage = (ImageView) view.findViewById(R.id.gridItem);

			view.setTag(holder);
		} else {
			holder = (GridHolder) view.getTag();
		}

		// index stays below mThumbIds.length because getCount reports that length.
		holder.appImage.setImageResource(mThumbIds[index]);
		return view;
	}

	// Drawable resource ids of the grid icons
	private Integer[] mThumbIds = { 2130837712, 2130837713,
			2130837724, 2130837733, 2130837734,
			2130837735, 2130837736, 2130837737,
			2130837738, 2130837739, 2130837714,
			2130837715,

			2130837716, 2130837717,
			2130837718, 2130837719,
			2130837720, 2130837721,
			2130837722, 2130837723,
			2130837725, 2130837726,
			2130837727, 2130837728,
			2130837729, 2130837730,
			2130837731, 2130837732 };

	private class GridHolder {
		ImageView appImage;
	}
}
