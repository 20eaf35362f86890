/*
 * Shared set-up and view-reading helpers for the news tests. start() must run before an activity
 * is built, because it resets the static MyConstants.Config fields and the ImageLoader singleton
 * that the screens read while they are created. addArticles() puts rows into the server's store
 * and returns those same rows so a test can remove them in a finally block. rows() and tapFooter()
 * read a list through its HeaderViewListAdapter in different ways. rows() counts only the wrapped
 * data rows, while tapFooter() uses the outer adapter, whose last view is the footer.
 */
package com.e23.ajn.news;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.e23.ajn.MyConstants;
import com.e23.ajn.PortalTest;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.robolectric.RuntimeEnvironment;

import server.PortalServer;

/** What the news area's tests share: the app's start-up steps, and reading lists and views. */
public class NewsTestSupport {

	/** Starts the replacement server and does what MainActivity does at start. */
	public static PortalServer start() {
		PortalServer s = PortalTest.server();
		// Fixes the screen width that the app code reads, so every test starts from the same value
		// whatever an earlier test left.
		MyConstants.Config.s_width = 720;
		// no comments written on an earlier screen are waiting to be counted
		MyConstants.Config.returnpl = false;
		// TujiPlTest asserts exact values of these statics, so a count left by another test would
		// break it.
		MyConstants.Config.returnplsum = 0;
		// ImageLoader is a process-wide singleton that survives between tests, so it is set up
		// only the first time start() runs.
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(RuntimeEnvironment.getApplication()));
		}
		return s;
	}

	/** Adds n articles "title1".."titleN" (opened as articles) to category catid; remove them when done. */
	public static List<Map<String, Object>> addArticles(PortalServer s, String catid, String title, int n) {
		List<Map<String, Object>> added = new ArrayList<>();
		for (int i = 1; i <= n; i++) {
			Map<String, Object> r = new LinkedHashMap<>();
			// Every optional field starts as an empty string, so the screens never read a missing
			// key. The loop then overrides the fields the lists and searches depend on.
			for (String k : new String[] { "thumb", "description", "url", "newsclass", "atti", "postername", "imgs" }) {
				r.put(k, "");
			}
			r.put("catid", catid);
			r.put("catname", "测试");
			// Titles are numbered from 1. For example, title "测试甲" with n = 3 gives 测试甲1, 测试甲2 and
			// 测试甲3, so a search for the base title matches all n rows.
			r.put("title", title + i);
			r.put("newstype", "1");
			r.put("norb", "news");
			r.put("opentype", "1");
			r.put("processtime", "2026-12-14");
			r.put("wytime", "2026-12-14");
			// The map that insert returns is collected, so the caller can pass exactly these rows
			// to removeAll.
			added.add(s.store.insert("news_articles", r));
		}
		return added;
	}

	/** The number of rows of the list's own adapter (without the headers and footers). */
	public static int rows(AdapterView<?> list) {
		Adapter a = list.getAdapter();
		// Lists with a header or footer wrap their data adapter, and the wrapped count leaves
		// those extra views out.
		if (a instanceof HeaderViewListAdapter) {
			a = ((HeaderViewListAdapter) a).getWrappedAdapter();
		}
		// A list with no adapter yet counts as 0 rows, so await loops can poll before the first
		// load arrives.
		return a == null ? 0 : a.getCount();
	}

	/** Taps the list's load-more footer (the list's last view), as a user asks for more. */
	public static void tapFooter(AdapterView<?> list) {
		// This is the outer adapter, so the footer is included in the count. With 20 data rows,
		// one header and one footer, getCount() is 22 and index 21 is the footer. The helper
		// assumes the footer is the only view after the data.
		Adapter a = list.getAdapter();
		a.getView(a.getCount() - 1, null, list).performClick();
	}

	/**
	 * Reads a TextView's current text as a String. The id must belong to a TextView.
	 */
	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The next activity the given one started, or null. */
	public static Intent next(Activity a) {
		// Each call removes the intent it returns from the shadow's queue, so a second call
		// returns the following start or null.
		return shadowOf(a).getNextStartedActivity();
	}
}
