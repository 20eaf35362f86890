/*
 * Tests for the AppSet settings screen and the Yjfk_Activity and Gywm_Activity pages it opens. The
 * screen reads the "userinfo" and "appset" preferences when it is created, so each test writes the
 * state it needs first and then calls start(), which builds a new activity. The version check and
 * feedback send go through the PortalServer off the main thread, so the tests wait on dialogs,
 * toasts or finishing with PortalTest.await. The version tests set the static
 * MyConstants.Config.versionCode against the server's vercode of 2.
 */
package com.e23.ajn.pc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.e23.ajn.MyConstants;
import com.e23.ajn.PortalTest;
import com.e23.ajn.R;

import server.PortalServer;

/** Settings: push toggle, QQ binding, cache, logout, version check with download, feedback, about. */
@RunWith(RobolectricTestRunner.class)
public class AppSetTest {

	private PortalServer server;
	/**
	 * The same "userinfo" preference file that AppSet reads, opened from the application context,
	 * so values written here are seen by the activity.
	 */
	private SharedPreferences user;

	@Before
	public void setUp() {
		server = PortalTest.server();
		user = org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("userinfo", Context.MODE_PRIVATE);
	}

	/**
	 * Every call builds a new activity, so each one picks up whatever the preferences hold at that
	 * moment.
	 */
	private AppSet start() {
		return Robolectric.buildActivity(AppSet.class).setup().get();
	}

	@Test
	public void pushToggleIsStoredAndCacheClearEmptiesTheFolders() throws Exception {
		AppSet a = start();
		ToggleButton push = (ToggleButton) a.findViewById(R.id.appset_push);
		SharedPreferences appset = a.getSharedPreferences("appset", Context.MODE_PRIVATE);
		// With no stored value, push starts switched on. Each click then stores "0" or "1"
		// straight away.
		assertTrue(push.isChecked());
		push.performClick();
		assertEquals("0", appset.getString("push", ""));
		push.performClick();
		assertEquals("1", appset.getString("push", ""));

		File cached = new File(a.getCacheDir(), "page.json");
		File own = new File(a.getFilesDir(), "img.dat");
		// One file is placed in the cache folder and one in the files folder, so the test can
		// check that clearing empties both.
		assertTrue(cached.createNewFile() && own.createNewFile());
		a.findViewById(R.id.appset_clearcache).performClick();
		assertFalse(cached.exists());
		assertFalse(own.exists());
		assertEquals(a.getString(R.string.str_appset_clearcach_ok), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void qqRowShowsBoundOnlyWhileTheStoredTokenLastsAndUnbindClearsIt() {
		user.edit().putString("openid", "OID").putString("access_token", "TOK")
				.putString("expires_in", String.valueOf(System.currentTimeMillis() + 3600 * 1000L)).commit();
		AppSet a = start();
		TextView qq = (TextView) a.findViewById(R.id.appset_qqbdstr);
		assertEquals("取消绑定", qq.getText().toString());
		qq.performClick();
		assertEquals("+绑定", qq.getText().toString());
		// Unbinding does not remove the token. It overwrites it with an empty string.
		assertEquals("", user.getString("access_token", null));

		// With the expiry one second in the past, a new screen shows the row as unbound, even
		// though an openid is still stored.
		user.edit().putString("expires_in", String.valueOf(System.currentTimeMillis() - 1000)).commit();
		assertEquals("+绑定", ((TextView) start().findViewById(R.id.appset_qqbdstr)).getText().toString());
	}

	@Test
	public void logoutRowOnlyForAUserAndLogoutStoresTheLoggedOutMarker() {
		// A uid of "0" counts as signed out, so the logout row is hidden.
		user.edit().putString("uid", "0").commit();
		assertEquals(View.GONE, start().findViewById(R.id.appset_logout).getVisibility());

		user.edit().putString("uid", "1").putString("username", "泉城小李").putString("usertype", "mobile").commit();
		AppSet a = start();
		assertEquals(View.VISIBLE, a.findViewById(R.id.appset_logout).getVisibility());
		a.findViewById(R.id.appset_logout).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The dialog's click work is posted to the main looper, so the looper is run before the
		// preferences are checked.
		ShadowLooper.idleMainLooper();
		// Logging out writes uid "0" and an empty username, the same marker that FragmentPcTest
		// expects from the settings screen.
		assertEquals("0", user.getString("uid", null));
		assertEquals("", user.getString("username", null));
		assertTrue(a.isFinishing());
	}

	@Test
	public void newerVersionOffersTheDownloadWhichHandsThePackageToTheInstaller() {
		MyConstants.Config.versionCode = 1; // the server's vercode is 2
		AppSet a = start();
		a.findViewById(R.id.appset_banbenlayout).performClick();
		// The version check runs in the background, so the test waits for the download offer to
		// appear.
		PortalTest.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// A one-element array lets the lambda store the intent, since a lambda can only capture
		// effectively final variables.
		final Intent[] install = new Intent[1];
		PortalTest.await(() -> (install[0] = shadowOf(a).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, install[0].getAction());
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		// The package is handed over through a content Uri, not a file Uri, and is saved as
		// cache/update/ajn.apk.
		assertEquals("content", install[0].getData().getScheme());
		assertTrue(new File(a.getCacheDir(), "update/ajn.apk").length() > 0);
	}

	@Test
	public void sameOrOlderServerVersionSaysUpToDate() {
		MyConstants.Config.versionCode = 2;
		AppSet a = start();
		TextView ver = (TextView) a.findViewById(R.id.appset_ver);
		a.findViewById(R.id.appset_banbenlayout).performClick();
		PortalTest.await(() -> ver.getText().toString().equals(a.getString(R.string.str_update_new)));
		// An equal version only changes the label and shows no dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void feedbackIsSentOnlyWithTextAndAboutOpens() {
		AppSet a = start();
		a.findViewById(R.id.appset_yijianfankui).performClick();
		assertEquals(Yjfk_Activity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		a.findViewById(R.id.appset_ganyuwomen).performClick();
		Intent about = shadowOf(a).getNextStartedActivity();
		assertEquals(Gywm_Activity.class.getName(), about.getComponent().getClassName());
		Gywm_Activity g = Robolectric.buildActivity(Gywm_Activity.class, about).setup().get();
		// The about page's text includes the app's version string.
		assertTrue(((TextView) g.findViewById(R.id.page_text)).getText().toString().contains(MyConstants.Config.ver));

		Yjfk_Activity f = Robolectric.buildActivity(Yjfk_Activity.class).setup().get();
		List<Map<String, Object>> rows = server.store.table("feedback");
		// The store's row list is shared, so its size after the send can be compared with this
		// count.
		int before = rows.size();
		f.findViewById(R.id.msg_send).performClick();
		// Pressing send with empty fields only shows the feedback_empty toast and adds no row.
		assertEquals(f.getString(R.string.feedback_empty), ShadowToast.getTextOfLatestToast());
		((EditText) f.findViewById(R.id.lianxifangshi)).setText("13800000000");
		((EditText) f.findViewById(R.id.etfankui)).setText("希望增加夜间模式");
		f.findViewById(R.id.msg_send).performClick();
		PortalTest.await(f::isFinishing);
		assertEquals(before + 1, rows.size());
		// The new feedback is added at the end of the table, with the phone, the text and a
		// creat_at value.
		Map<String, Object> last = rows.get(rows.size() - 1);
		assertEquals("希望增加夜间模式", last.get("content"));
		assertEquals("13800000000", last.get("phone"));
		assertNotNull(last.get("creat_at"));
	}
}
