/*
 * Opens the manifest's launcher activity and prints a text snapshot of its screen. The
 * package-private helpers radios, texts and items also serve the tests, such as MainActivityTest,
 * which reads list rows out of view trees through items.
 */
package com.e23.ajn;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the replacement server and opens the app: the manifest's launcher activity under
 * Robolectric, then prints what its screen shows (the drawers' entries, the home channel's tabs and
 * the first items of its first tab). Not one of the tests (its name is outside surefire's test
 * patterns); run it on its own (see README): mvn -o test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void show() throws Exception {
		PortalTest.server();
		Context app = RuntimeEnvironment.getApplication();
		// getLaunchIntentForPackage returns null when no activity is declared as launcher; the
		// assert below turns that into a clear message.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertNotNull("no launcher activity in the manifest", launch);
		// asSubclass throws ClassCastException if the launcher class is not an Activity.
		Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity a = Robolectric.buildActivity(cls, launch).setup().get();

		RadioGroup tabs = a.findViewById(R.id.home_rg);
		PortalTest.await(() -> tabs.getChildCount() > 0);
		// Waits for both the tabs and at least one row of the first page, because the two arrive
		// from separate fetches.
		PortalTest.await(() -> !items(a.findViewById(R.id.home_vp), 1).isEmpty());

		StringBuilder out = new StringBuilder();
		out.append("\n==== ").append(a.getString(R.string.app_name)).append(" (").append(cls.getName())
				.append(", server on port ").append(PortalTest.server().port()).append(") ====\n");
		out.append("Left drawer:  ").append(radios(a.findViewById(R.id.left_rg))).append('\n');
		ViewGroup right = a.findViewById(R.id.right_drawer);
		List<String> entries = new ArrayList<>();
		// Each child of the right drawer is flattened through texts, so nested entries are listed
		// in layout order.
		for (int i = 0; i < right.getChildCount(); i++) {
			entries.addAll(texts(right.getChildAt(i)));
		}
		out.append("Right drawer: ").append(String.join(" | ", entries)).append('\n');
		out.append("Home tabs:    ").append(radios(tabs)).append('\n');
		out.append("First items:\n");
		for (String item : items(a.findViewById(R.id.home_vp), 8)) {
			out.append("  - ").append(item).append('\n');
		}
		System.out.println(out);
	}

	/** The radio buttons' texts, the checked one marked with '*'. */
	static String radios(RadioGroup g) {
		List<String> l = new ArrayList<>();
		for (int i = 0; i < g.getChildCount(); i++) {
			// The cast requires every child of the group to be a RadioButton.
			RadioButton b = (RadioButton) g.getChildAt(i);
			l.add(b.getText() + (b.isChecked() ? "*" : ""));
		}
		return String.join(" | ", l);
	}

	/** Texts of the visible TextViews under v, in order. */
	static List<String> texts(View v) {
		List<String> l = new ArrayList<>();
		// A view that is not VISIBLE is skipped together with all its children.
		if (v.getVisibility() != View.VISIBLE) {
			return l;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			l.add(((TextView) v).getText().toString().trim());
		}
		// List views are not descended into, since their children are only the recycled rows on
		// screen; their rows are read through items instead.
		if (v instanceof ViewGroup && !(v instanceof AbsListView)) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				l.addAll(texts(g.getChildAt(i)));
			}
		}
		return l;
	}

	/** The rows (header and footer rows left out) of the first shown list under v that has any, as their texts. */
	static List<String> items(View v, int max) {
		List<String> l = new ArrayList<>();
		if (v == null || v.getVisibility() != View.VISIBLE) {
			return l;
		}
		if (v instanceof ListView && ((ListView) v).getAdapter() != null) {
			ListView lv = (ListView) v;
			// ListView.getAdapter includes header and footer rows. With 12 entries, 1 header and 1
			// footer, rows 1 to 10 are read, at most max of them.
			int end = lv.getAdapter().getCount() - lv.getFooterViewsCount();
			for (int i = lv.getHeaderViewsCount(); i < end && l.size() < max; i++) {
				// A null convertView makes the adapter build a fresh row, so rows below the
				// visible area are read as well.
				List<String> t = texts(lv.getAdapter().getView(i, null, lv));
				// Rows without text are skipped and do not count toward max.
				if (!t.isEmpty()) {
					l.add(String.join(" · ", t));
				}
			}
			return l;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			// Children are searched depth first, stopping at the first subtree that yields any
			// rows.
			for (int i = 0; i < g.getChildCount() && l.isEmpty(); i++) {
				l.addAll(items(g.getChildAt(i), max));
			}
		}
		return l;
	}
}
