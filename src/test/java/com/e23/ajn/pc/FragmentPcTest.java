/*
 * Tests for Fragment_Pc, the personal-centre page, run either in a bare FragmentActivity through
 * host() or as a tab of MainActivity's ViewPager. The user is chosen by writing "userinfo"
 * preferences before the fragment is added, and counts, check-in and the avatar upload go through
 * PortalServer. The tests wait for each of them with PortalTest.await. The rows tested at the end
 * must treat uid "0" as signed out whether the fragment or AppSet wrote it.
 */
package com.e23.ajn.pc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.TextView;

import com.e23.ajn.MainActivity;
import com.e23.ajn.PortalTest;
import com.e23.ajn.R;
import com.e23.ajn.bbs.Bbs_Photo_Dialog;
import com.e23.ajn.bbs.Login_Activity;
import com.e23.ajn.fragment.Fragment_Pc;

import server.PortalServer;

/** The personal-centre fragment: counts, check-in, avatar change from the home pager's tab, log out and the signed-in checks of its rows. */
@RunWith(RobolectricTestRunner.class)
public class FragmentPcTest {

	private PortalServer server;
	private SharedPreferences user;

	@Before
	public void setUp() {
		server = PortalTest.server();
		user = RuntimeEnvironment.getApplication().getSharedPreferences("userinfo", Context.MODE_PRIVATE);
	}

	/**
	 * executePendingTransactions makes the fragment's views exist as soon as host() returns, so
	 * findViewById works on the host at once.
	 */
	private FragmentActivity host() {
		FragmentActivity a = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new Fragment_Pc()).commit();
		a.getSupportFragmentManager().executePendingTransactions();
		return a;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void signedInUserSeesCountsAndChecksInOncePerDay() {
		user.edit().putString("uid", "2").putString("username", "大明湖畔").commit();
		Map<String, Object> u = server.store.find("users", "uid", "2");
		// The user's map in the store is changed in place, and clearing lastcheckin lets today's
		// check-in go through.
		u.put("lastcheckin", "");
		// The day and coin counts are read before the check-in, so the expected values can be
		// worked out from them.
		long days = Long.parseLong(String.valueOf(u.get("qiandao")));
		long coins = Long.parseLong(String.valueOf(u.get("jinbi")));
		FragmentActivity a = host();
		// Waiting for the post count shows that the profile request has filled in the page.
		PortalTest.await(() -> text(a, R.id.pc_mytiezi).equals("1"));
		assertEquals("0", text(a, R.id.pc_myhuifu));
		assertEquals("1", text(a, R.id.pc_mypm));
		assertEquals(a.getString(R.string.weiwang) + u.get("weiwang"), text(a, R.id.pc_weiwang));
		assertEquals(a.getString(R.string.clickqiandao), text(a, R.id.pc_qiandao));

		a.findViewById(R.id.pc_qiandaolayout).performClick();
		// The expected text is built from the old day count plus one. For example, 5 earlier days
		// gives pc_yiqiandao + "6" + daysfollower.
		String done = a.getString(R.string.pc_yiqiandao) + (days + 1) + a.getString(R.string.daysfollower);
		PortalTest.await(() -> text(a, R.id.pc_qiandao).equals(done));
		assertEquals(a.getString(R.string.qiandaosuccess), ShadowToast.getTextOfLatestToast());
		// The server writes the coin count back into the same map as a string, raised by one.
		assertEquals(String.valueOf(coins + 1), u.get("jinbi"));

		// a second visit the same day shows the days and offers no check-in
		FragmentActivity b = host();
		// A new fragment on the same day reads the check-in from the server and shows the same day
		// count.
		PortalTest.await(() -> text(b, R.id.pc_qiandao).equals(done));
	}

	@Test
	public void avatarChangedOnTheHomePagersTabIsCroppedUploadedAndShown() {
		user.edit().putString("uid", "2").putString("username", "大明湖畔").commit();
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewPager vp = (ViewPager) a.findViewById(R.id.home_vp);
		PortalTest.await(() -> vp.getAdapter() != null);
		int pc = 0;
		// The fragment's tab position is found by scanning the pager's adapter, so the test does
		// not depend on the tab order.
		while (!(((FragmentPagerAdapter) vp.getAdapter()).getItem(pc) instanceof Fragment_Pc)) {
			pc++;
		}
		vp.setCurrentItem(pc, false);
		PortalTest.await(() -> text(a, R.id.pc_mytiezi).length() > 0);
		a.findViewById(R.id.pc_modhead).performClick();
		((Bbs_Photo_Dialog) ShadowDialog.getLatestDialog()).getCustomView().findViewById(R.id.bbsalbum).performClick();
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		// Returning an image Uri from the album picker must lead on to a crop request.
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/9")));
		Intent crop = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		Bitmap cropped = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		// The crop returns its bitmap in the "data" extra. The avatar view then shows that same
		// bitmap object.
		shadowOf(a).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		assertSame(cropped, ((BitmapDrawable) ((ImageView) a.findViewById(R.id.cover_user_photo)).getDrawable()).getBitmap());
		// The upload is saved under forumavatar/<uid>, and the success toast appears only after
		// that.
		PortalTest.await(() -> server.store.getFile("forumavatar/2") != null);
		PortalTest.await(() -> a.getString(R.string.uploadsuccess).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void logOutWritesTheSameMarkerAsTheOtherScreensAndRowsThenAskForASignIn() {
		user.edit().putString("uid", "1").putString("username", "泉城小李").commit();
		FragmentActivity a = host();
		PortalTest.await(() -> text(a, R.id.pc_mytiezi).length() > 0);
		a.findViewById(R.id.pc_zhuxiao).performClick();
		// Only the dialog's positive button logs the user out. The looper is then run so its
		// posted work finishes.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("0", user.getString("uid", null));
		// Once signed out, the name field shows the login prompt.
		assertEquals(a.getString(R.string.login), text(a, R.id.pc_username));

		// Rows that need a user send a signed-out user to Login_Activity.
		a.findViewById(R.id.pc_mytiezilayout).performClick();
		assertEquals(Login_Activity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		// a log-out made in the settings is seen as well
		user.edit().putString("uid", "0").putString("username", "").commit();
		FragmentActivity b = host();
		b.findViewById(R.id.pc_mypmlayout).performClick();
		assertEquals(Login_Activity.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());
		// Settings and the MaDou page open without a sign-in.
		b.findViewById(R.id.pc_appset).performClick();
		assertEquals(AppSet.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());
		b.findViewById(R.id.pc_rhzmd).performClick();
		Intent madou = shadowOf(b).getNextStartedActivity();
		assertEquals(MaDou.class.getName(), madou.getComponent().getClassName());
		MaDou m = Robolectric.buildActivity(MaDou.class, madou).setup().get();
		assertTrue(text(m, R.id.page_text).contains("签到"));
	}
}
