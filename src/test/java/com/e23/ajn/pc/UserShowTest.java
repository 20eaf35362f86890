/*
 * Tests the UserShow profile page under Robolectric against the PortalServer. show() signs a uid
 * in through the "userinfo" preferences, opens the profile of another or the same uid, and waits
 * until the name has loaded, so later checks need no further waiting for it. Edits made through
 * popups and dialogs are checked twice: in the server's users row and in the views of the page.
 * Row clicks are checked by reading, in order, the activities the page starts.
 */
package com.e23.ajn.pc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.e23.ajn.PortalTest;
import com.e23.ajn.R;
import com.e23.ajn.bbs.Bbs_Photo_Dialog;
import com.e23.ajn.mall.MyOrderActivity;
import com.e23.ajn.pc.sixin.MySixin;
import com.e23.ajn.pc.sixin.Sixin;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import server.PortalServer;

/** The profile page: view, sex and area edits, avatar upload, its rows, and another user's page. */
@RunWith(RobolectricTestRunner.class)
public class UserShowTest {

	private PortalServer server;
	/**
	 * The same "userinfo" preferences the app reads; show() writes the signed-in uid here.
	 */
	private SharedPreferences user;

	@Before
	public void setUp() {
		server = PortalTest.server();
		Context app = RuntimeEnvironment.getApplication();
		user = app.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		app.getSharedPreferences("appset", Context.MODE_PRIVATE).edit().putInt("firstopenus", 0).commit();
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(app));
		}
	}

	private UserShow show(String loginuid, String uid) {
		// loginuid is the signed-in user, and "0" means signed out; uid is whose profile is shown.
		user.edit().putString("uid", loginuid).commit();
		UserShow a = Robolectric.buildActivity(UserShow.class, new Intent().putExtra("uid", uid)).setup().get();
		TextView uname = (TextView) a.findViewById(R.id.uname);
		// The name view fills only after the profile has arrived from the server, so later checks
		// on the page need no waiting.
		PortalTest.await(() -> uname.getText().length() > 0);
		return a;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String next(Activity a) {
		// Each call takes the next started intent off the shadow's queue, so successive calls see
		// the started activities in order.
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void ownProfileShowsAndSavesSexAndArea() {
		UserShow a = show("3", "3");
		assertEquals("趵突泉边", text(a, R.id.uname));
		assertEquals("保密", text(a, R.id.sex));

		a.findViewById(R.id.sexlay).performClick();
		// The popup is reached through the application shadow, which records the most recently
		// shown PopupWindow.
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		pop.getContentView().findViewById(R.id.female).performClick();
		// The choice goes to the server first; the page's sex text is checked separately once it
		// too shows the new value.
		PortalTest.await(() -> "女".equals(server.store.find("users", "uid", "3").get("sex")));
		PortalTest.await(() -> text(a, R.id.sex).equals("女"));

		a.findViewById(R.id.arealay).performClick();
		pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((ListView) pop.getContentView().findViewById(R.id.arealv)).performItemClick(null, 2, 2);
		PortalTest.await(() -> text(a, R.id.area).equals("槐荫区"));
		assertEquals("槐荫区", server.store.find("users", "uid", "3").get("area"));
	}

	@Test
	public void avatarFromTheAlbumIsCroppedUploadedAndStored() {
		UserShow a = show("3", "3");
		a.findViewById(R.id.headimg).performClick();
		// The head image opens a Bbs_Photo_Dialog; its custom view holds the album and camera
		// choices.
		View dialog = ((Bbs_Photo_Dialog) ShadowDialog.getLatestDialog()).getCustomView();
		dialog.findViewById(R.id.bbsalbum).performClick();
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Hands the picker back a content URI, and the page responds by starting a crop request
		// for it.
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Intent crop = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The crop result carries a 64×64 bitmap in its "data" extra, which the page then uploads.
		Intent cropped = new Intent().putExtra("data", Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
		shadowOf(a).receiveResult(crop, Activity.RESULT_OK, cropped);
		// The stored head address is the avatar's path followed by a query part, so only its start
		// is compared.
		PortalTest.await(() -> user.getString("userhead", "").startsWith("http://app.portal.example/uploadfile/avatar/3.jpg?"));
		// The uploaded bytes are kept in the server store under avatar/3.jpg.
		assertTrue(server.store.getFile("avatar/3.jpg").length > 0);
	}

	@Test
	public void ownRowsOpenTheirPages() {
		UserShow a = show("1", "1");
		// On one's own page the heading is mygrzl; on another user's page it is ta_mygrzl.
		assertEquals(a.getString(R.string.mygrzl), text(a, R.id.usercenter));
		a.findViewById(R.id.zhuite).performClick();
		assertEquals(My_Threads.class.getName(), next(a));
		a.findViewById(R.id.huitie).performClick();
		assertEquals(My_Posts.class.getName(), next(a));
		a.findViewById(R.id.pltome).performClick();
		assertEquals(Pltome.class.getName(), next(a));
		a.findViewById(R.id.sixin).performClick();
		assertEquals(MySixin.class.getName(), next(a));
		a.findViewById(R.id.dingdan).performClick();
		assertEquals(MyOrderActivity.class.getName(), next(a));
	}

	@Test
	public void anotherUsersPageOffersAChatOnlyToASignedInUser() {
		UserShow a = show("1", "2");
		assertEquals(a.getString(R.string.ta_mygrzl), text(a, R.id.usercenter));
		// The comments-to-me row is hidden on another user's page.
		assertEquals(View.GONE, a.findViewById(R.id.pltome).getVisibility());
		a.findViewById(R.id.sixin).performClick();
		Intent chat = shadowOf(a).getNextStartedActivity();
		assertEquals(Sixin.class.getName(), chat.getComponent().getClassName());
		assertEquals("2", chat.getStringExtra("uid"));

		// Signed out, the chat row opens UserLogin with "layoutshow" "1" instead of a chat.
		a = show("0", "2");
		a.findViewById(R.id.sixin).performClick();
		Intent login = shadowOf(a).getNextStartedActivity();
		assertEquals(UserLogin.class.getName(), login.getComponent().getClassName());
		assertEquals("1", login.getStringExtra("layoutshow"));
	}
}
