/*
 * Static helpers for the bbs tests. They host a fragment in a bare FragmentActivity, switch the
 * network on and off through the http.proxyPort system property, wait, simulate a pull-to-refresh
 * drag, and address list rows by data index. All row helpers go through position(), which skips
 * adapter entries whose item id is -1 or below. As a result, n counts data rows only and never the
 * list's own header or footer.
 */
package com.e23.ajn.bbs;

import java.io.IOException;
import java.net.ServerSocket;

import org.robolectric.Robolectric;

import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.e23.ajn.PortalTest;
import com.e23.ajn.R;

/** Test helpers: hosting a forum page, reading and tapping list rows (XListView's own rows have id -1), the network. */
final class Lists {

	private Lists() {
	}

	/**
	 * A non-null argument is stored under the key "arg". executePendingTransactions runs the add
	 * at once, so the fragment's getView() is ready when this returns.
	 */
	static FragmentActivity host(Fragment f, String arg) {
		if (arg != null) {
			Bundle b = new Bundle();
			b.putString("arg", arg);
			f.setArguments(b);
		}
		FragmentActivity a = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commit();
		a.getSupportFragmentManager().executePendingTransactions();
		return a;
	}

	/** Network down (the proxy setting at a closed port) or back up (at the replacement server). */
	static void network(boolean up) throws IOException {
		int port = PortalTest.server().port();
		if (!up) {
			// Binding port 0 gets a free port from the system; the socket is closed right away, so
			// requests sent through that port are refused.
			try (ServerSocket s = new ServerSocket(0)) {
				port = s.getLocalPort();
			}
		}
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	/** Runs the main looper a while, so answers on their way arrive. */
	static void settle() {
		long end = System.currentTimeMillis() + 1000;
		PortalTest.await(() -> System.currentTimeMillis() > end);
	}

	/** The user pulls the list down far enough to refresh it. */
	static void pull(ListView l) {
		long t = SystemClock.uptimeMillis();
		l.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// Ten moves of 50 px each drag from y=10 to y=510, all sharing down time t; the up event
		// is sent at that final y.
		for (int i = 1; i <= 10; i++) {
			l.onTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 10, 10 + 50 * i, 0));
		}
		l.onTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 10, 510, 0));
	}

	/** Whether the list's pull-to-refresh header (its first row) still says it is refreshing. */
	static boolean refreshing(ListView l) {
		View header = l.getAdapter().getView(0, null, l);
		return text(header, R.id.xlistview_header_hint_textview).equals(l.getContext().getString(R.string.xlistview_header_hint_loading));
	}

	/** List position of the n-th data row, -1 when there is none. */
	private static int position(ListView l, int n) {
		ListAdapter ad = l.getAdapter();
		for (int i = 0, k = 0; ad != null && i < ad.getCount(); i++) {
			// k counts data rows only, and k++ == n compares before incrementing, so n=0 matches
			// the first id above -1. With ids -1, 5, 7 and n=1, this returns position 2.
			if (ad.getItemId(i) > -1 && k++ == n) {
				return i;
			}
		}
		return -1;
	}

	static int rows(ListView l) {
		int n = 0;
		// Counts data rows by probing positions until position() returns -1.
		while (position(l, n) >= 0) {
			n++;
		}
		return n;
	}

	static View row(ListView l, int n) {
		return l.getAdapter().getView(position(l, n), null, l);
	}

	static void click(ListView l, int n) {
		int i = position(l, n);
		// Passes the adapter position and item id, the same values a tap on the row would hand to
		// the item click listener.
		l.performItemClick(row(l, n), i, l.getAdapter().getItemId(i));
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
