/*
 * Shows one page image as a zoomable view that opens that page's article list when tapped.
 * newInstance stores the image url and page details in the arguments Bundle. onCreateView reads
 * them back, wires the click to BmArticelsList and asks the shared image loader to fetch the
 * picture, with stub and placeholder images. A static listener fades each image URI in the first
 * time it loads and shows later loads at once.
 */
package com.e23.ajn.szb;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.e23.ajn.R;
import com.e23.ajn.imgshow.ZoomableImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class VerFragment extends Fragment {

    private DisplayImageOptions option = null;
    protected ImageLoader imageLoader;
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

    {
        imageLoader = ImageLoader.getInstance();
        option = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_stub)
                .showImageForEmptyUri(R.drawable.placeholder)
                .showImageOnFail(R.drawable.placeholder)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .considerExifParams(true)
                .build();
    }

    /**
     * The values are stored in the arguments Bundle so they survive when the system recreates the
     * fragment through its no-arg constructor.
     */
    public static VerFragment newInstance(String url, String pid, String vername, String verorder, String cname) {
        VerFragment f = new VerFragment();
        Bundle b = new Bundle();
        b.putString("url", url);
        b.putString("pid", pid);
        b.putString("vername", vername);
        b.putString("verorder", verorder);
        b.putString("cname", cname);
        f.setArguments(b);
        return f;
    }


    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
    	
        ZoomableImageView img = new ZoomableImageView(getActivity());
        String url = getArguments().getString("url");
        final String pid = getArguments().getString("pid");
        final String vername = getArguments().getString("vername");
        final String verorder = getArguments().getString("verorder");
        final String cname = getArguments().getString("cname");
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.setClass(getActivity(), BmArticelsList.class);
                i.putExtra("pid", pid);
                i.putExtra("vername",vername);
                i.putExtra("verorder", verorder);
                // The cname argument goes out as the baozhi extra, which BmArticelsList reads as
                // the paper code.
                i.putExtra("baozhi",cname);
                getActivity().startActivity(i);
            }
        });
        imageLoader.displayImage(url, img, option, animateFirstListener);
        img.setTag(url);
        return img;
    }

    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        /**
         * Static and shared by every fragment, so an image faded in once is not faded again even
         * in a new fragment. Entries are never removed, and the synchronized wrapper guards each
         * contains and add call.
         */
        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // A null bitmap means nothing was shown, so the URI is not recorded and may fade in
            // next time.
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                // For example, the first completed load of a URI fades in over 500 ms and is
                // recorded; a later load of the same URI appears without animation.
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }
    }
}
