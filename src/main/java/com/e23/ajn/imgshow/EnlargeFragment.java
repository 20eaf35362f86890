/*
 * Builds one full-screen gallery page. newInstance stores the picture url in the fragment's
 * arguments, and onCreateView reads it back, creates a ZoomableImageView that fills the container,
 * tags it and starts an asynchronous load through the shared ImageLoader.
 */
package com.e23.ajn.imgshow;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.e23.ajn.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * One picture of a gallery, zoomable. The view is tagged with its url, by which Tuji finds it to
 * reset its zoom when the page changes.
 */
public class EnlargeFragment extends Fragment {

	/**
	 * Shows the stub while loading and the placeholder for an empty url or a failed load; it
	 * caches in memory and on disc so paging back does not fetch again, and applies EXIF
	 * orientation.
	 */
	private DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.ic_stub)
			.showImageForEmptyUri(R.drawable.placeholder)
			.showImageOnFail(R.drawable.placeholder)
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.considerExifParams(true)
			.build();

	public static EnlargeFragment newInstance(String url) {
		EnlargeFragment f = new EnlargeFragment();
		Bundle b = new Bundle();
		// The url is kept in the arguments, not in a field, so a fragment the system recreates
		// still finds it in onCreateView.
		b.putString("url", url);
		f.setArguments(b);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		String url = getArguments().getString("url");
		ZoomableImageView img = new ZoomableImageView(getActivity());
		img.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		img.setTag(url);
		ImageLoader.getInstance().displayImage(url, img, options);
		return img;
	}
}
