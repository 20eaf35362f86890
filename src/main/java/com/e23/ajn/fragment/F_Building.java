/*
 * Fragment that inflates a fixed layout and fills its one text view with a constant HTML notice.
 */
package com.e23.ajn.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.e23.ajn.R;

public class F_Building extends Fragment {
   private String html = "<p style=\"text-align:center;\">频道建设中<br>敬请期待</p>";
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_building, container, false);
		TextView tv = (TextView) v.findViewById(R.id.b_text);
		// Html.fromHtml turns the markup into styled text, so the br tag becomes a line break
		// instead of showing as literal tags.
		tv.setText(Html.fromHtml(html));
		return v;
	}
}
