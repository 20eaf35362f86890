/*
 * Binds a list of Gwm_Model items to grid cells, each showing a title and a thumbnail loaded
 * through the shared ImageLoader. Tapping a cell opens Outurl_Activity with that item's url,
 * title, thumb and description. Cells are recycled through a holder kept as the view tag. Every
 * bind reuses one set of display options and one listener, which fades an image in only the first
 * time its URI loads.
 */
package com.e23.ajn.gwm;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.e23.ajn.R;
import com.e23.ajn.news.Outurl_Activity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class GwmAdapter extends BaseAdapter{

	private Context mContext;
	private List<Gwm_Model> mNewsDataList;
	private LayoutInflater mInflater;
	/**
	 * Shows the default logo while loading, for an empty URI and on failure, and caches images in
	 * memory and on disk, so scrolling back does not fetch them again.
	 */
	private DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.logo_default)
			.showImageForEmptyUri(R.drawable.logo_default)
			.showImageOnFail(R.drawable.logo_default).cacheInMemory(true)
			.cacheOnDisc(true).considerExifParams(true).build();
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

	/**
	 * Keeps the caller's list reference itself, so getCount and each bind read whatever that list
	 * holds at the time.
	 */
	public GwmAdapter(Context context, List<Gwm_Model> NewsDataList) {
		mContext = context;
		mNewsDataList = NewsDataList;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return mNewsDataList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int index, View convertView, ViewGroup parent) {
		System.out.println(index);
		GridHolder holder;
		// A null convertView means no recycled cell is available, so one is inflated and its child
		// views are looked up once into a holder; later binds read that holder back from the tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.gwmitem, null);
			holder = new GridHolder();
			holder.gwmiv = (ImageView) convertView.findViewById(R.id.gwmiv);
			holder.gwmtv = (TextView) convertView.findViewById(R.id.gwmtv);
			convertView.setTag(holder);
		} else {
			holder = (GridHolder) convertView.getTag();
		}

		holder.gwmtv.setText(mNewsDataList.get(index).getTitle());

		imageLoader.displayImage(mNewsDataList.get(index).getThumb(),
				holder.gwmiv, options, animateFirstListener);

		// The listener is replaced on every bind because a recycled cell may now stand for a
		// different index; the captured index decides which item's fields go into the intent.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mContext, Outurl_Activity.class);
				intent.putExtra("url", mNewsDataList.get(index).getUrl());
				intent.putExtra("title", mNewsDataList.get(index).getTitle());
				intent.putExtra("thumb", mNewsDataList.get(index).getThumb());
				intent.putExtra("description", mNewsDataList.get(index).getDescription());
				mContext.startActivity(intent);
				
			}
		});
		return convertView;
	}

	private class GridHolder {
		ImageView gwmiv;
		TextView gwmtv;
	}
	
	private static class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {

		/**
		 * Static, so one record of shown URIs is shared by every adapter instance and only grows;
		 * it is synchronized so adds and lookups from different callbacks do not interleave.
		 */
		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			// Failed loads give a null bitmap and are skipped, so a URI that first fails can still
			// fade in on a later successful load.
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}

}
