/*
 * Adapter that shows a fixed set of 28 smiley drawables in a grid, one image per cell. getView
 * inflates grid_item only when no view is offered for reuse and stores that view's image view in a
 * GridHolder tag. On later calls it reads the holder back instead of looking the view up again.
 */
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

	/**
	 * The count follows the array, so adding a drawable there adds a cell.
	 */
	public int getCount() {
		return mThumbIds.length;
	}

	/**
	 * Items are identified by position only; no object or id is exposed.
	 */
	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int index, View view, ViewGroup arg2) {

		GridHolder holder = null;

		if (view == null) {
			view = mInflater.inflate(R.layout.grid_item, null);

			holder = new GridHolder();
			holder.appImage = (ImageView) view.findViewById(R.id.gridItem);

			view.setTag(holder);
		} else {
			holder = (GridHolder) view.getTag();
		}

		// Grid order is array order, not numeric order: for example, index 2 shows smiley_12.
		holder.appImage.setImageResource(mThumbIds[index]);
		return view;
	}

	// Drawable resource ids of the grid icons
	private Integer[] mThumbIds = { R.drawable.smiley_00, R.drawable.smiley_01,
			R.drawable.smiley_12, R.drawable.smiley_21, R.drawable.smiley_22,
			R.drawable.smiley_23, R.drawable.smiley_24, R.drawable.smiley_25,
			R.drawable.smiley_26, R.drawable.smiley_27, R.drawable.smiley_02,
			R.drawable.smiley_03,

			R.drawable.smiley_04, R.drawable.smiley_05,
			R.drawable.smiley_06, R.drawable.smiley_07,
			R.drawable.smiley_08, R.drawable.smiley_09,
			R.drawable.smiley_10, R.drawable.smiley_11,
			R.drawable.smiley_13, R.drawable.smiley_14,
			R.drawable.smiley_15, R.drawable.smiley_16,
			R.drawable.smiley_17, R.drawable.smiley_18,
			R.drawable.smiley_19, R.drawable.smiley_20 };

	private class GridHolder {
		ImageView appImage;
	}
}
