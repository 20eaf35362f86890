/*
 * Exercises UserLogin, Mobile_Login_Activity and ShareAuth under Robolectric. With a "layoutshow"
 * extra of "1" UserLogin shows the chooser; with "0" and an "act" extra it goes straight to a
 * third-party sign-in. Here that sign-in ends with the activity finishing and the stored uid left
 * at "0". The mobile and QQ flows both end in the userconfirm dialog. Confirming the typed name
 * there registers the user in the PortalServer store and writes uid, username and usertype into
 * the "userinfo" preferences. The tests that replace MyConstants.Config.mTencent change a static
 * that all tests share.
 */
package com.e23.ajn.pc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import org.json.JSONObject;

import com.e23.ajn.MyConstants;
import com.e23.ajn.PortalTest;
import com.e23.ajn.R;
import com.e23.ajn.utils.userconfirm;
import com.e23.ajn.bbs.Mobile_Login_Activity;
import com.tencent.tauth.Tencent;

import server.PortalServer;

/** The sign-in chooser and the direct and sharing sign-ins, which end as the services do when they can't be used. */
@RunWith(RobolectricTestRunner.class)
public class UserLoginTest {

	@Test
	public void chooserHandsTheMobileNumberSignInOn() {
		UserLogin a = Robolectric.buildActivity(UserLogin.class, new Intent().putExtra("layoutshow", "1")).setup().get();
		a.findViewById(R.id.mlogin_mobile).performClick();
		assertEquals(Mobile_Login_Activity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// The chooser finishes itself once it has started the mobile-number screen.
		assertTrue(a.isFinishing());
	}

	@Test
	public void mobileNumberSignInStoresANewUserUnderTheChosenName() {
		PortalServer server = PortalTest.server();
		UserLogin chooser = Robolectric.buildActivity(UserLogin.class, new Intent().putExtra("layoutshow", "1")).setup().get();
		chooser.findViewById(R.id.mlogin_mobile).performClick();
		// The mobile screen is built from the intent the chooser started, so it receives whatever
		// extras the chooser put on it.
		Activity m = Robolectric.buildActivity(Mobile_Login_Activity.class, shadowOf(chooser).getNextStartedActivity()).setup().get();
		((EditText) m.findViewById(R.id.mobile_mobileno)).setText("13912345678");
		m.findViewById(R.id.mobile_postyzm).performClick();
		// Asking for a code makes the server add a bbs_sms row for the phone. The test waits for
		// that row and reads the code from it instead of an SMS.
		PortalTest.await(() -> server.store.find("bbs_sms", "phone", "13912345678") != null);
		((EditText) m.findViewById(R.id.mobile_yanzhengma)).setText(String.valueOf(server.store.find("bbs_sms", "phone", "13912345678").get("code")));
		m.findViewById(R.id.mobile_dologin).performClick();
		// A phone number with no account leads to the userconfirm dialog, where a user name is
		// chosen.
		PortalTest.await(() -> ShadowDialog.getLatestDialog() instanceof userconfirm);
		Dialog name = ShadowDialog.getLatestDialog();
		((EditText) name.findViewById(R.id.loginname)).setText("泉城新人");
		name.findViewById(R.id.confirm).performClick();
		SharedPreferences user = m.getSharedPreferences("userinfo", 0);
		// The preferences object was taken before the wait. It is the same instance the screen
		// writes through, so it sees the values stored by the time the screen finishes.
		PortalTest.await(m::isFinishing);
		Map<String, Object> row = server.store.find("users", "username", "泉城新人");
		// The stored uid is the uid the server gave the new users row.
		assertEquals(row.get("uid"), user.getString("uid", "0"));
		assertEquals("泉城新人", user.getString("username", ""));
		assertEquals("mobile", user.getString("usertype", ""));
	}

	@Test
	public void cancelledThirdPartySignInsCloseWithoutAUser() {
		UserLogin qq = Robolectric.buildActivity(UserLogin.class,
				new Intent().putExtra("layoutshow", "0").putExtra("act", "qq")).setup().get();
		// The QQ path finishes through posted main-looper work, so the looper is run before the
		// check. The weixin path below is checked right after setup without this.
		ShadowLooper.idleMainLooper();
		assertTrue(qq.isFinishing());
		UserLogin wx = Robolectric.buildActivity(UserLogin.class,
				new Intent().putExtra("layoutshow", "0").putExtra("act", "weixin")).setup().get();
		assertTrue(wx.isFinishing());
		// Still the default "0": neither third-party attempt stored a user.
		assertEquals("0", RuntimeEnvironment.getApplication().getSharedPreferences("userinfo", 0).getString("uid", "0"));

		// ShareAuth reads the Tencent instance from Config. A fresh instance has no access token
		// or open id, so the QQ share sign-in ends without a session; this test does not put back
		// the earlier instance.
		MyConstants.Config.mTencent = Tencent.createInstance(MyConstants.Config.mAppid, RuntimeEnvironment.getApplication());
		ShareAuth share = Robolectric.buildActivity(ShareAuth.class, new Intent().putExtra("act", "qq")).setup().get();
		ShadowLooper.idleMainLooper();
		assertTrue(share.isFinishing());
	}

	@Test
	public void sharingSignInWithAValidQqSessionClosesAtOnce() {
		// Kept and put back in finally, so later tests see the instance they had before.
		Tencent before = MyConstants.Config.mTencent;
		MyConstants.Config.mTencent = Tencent.createInstance(MyConstants.Config.mAppid, RuntimeEnvironment.getApplication());
		// With an access token and open id set, the instance holds a session, and ShareAuth
		// finishes during setup without running the looper.
		MyConstants.Config.mTencent.setAccessToken("qqtoken", "7776000");
		MyConstants.Config.mTencent.setOpenId("9F3A51C0");
		try {
			ShareAuth share = Robolectric.buildActivity(ShareAuth.class, new Intent().putExtra("act", "qq")).setup().get();
			assertTrue(share.isFinishing());
		} finally {
			MyConstants.Config.mTencent = before;
		}
	}

	@Test
	public void firstQqSignInRegistersTheTypedNameAsTyped() throws Exception {
		PortalServer server = PortalTest.server();
		UserLogin a = Robolectric.buildActivity(UserLogin.class, new Intent().putExtra("layoutshow", "1")).setup().get();
		// QQ's user info as the QQ SDK hands it on (the open id is in the avatar's path); no account has it yet
		JSONObject info = new JSONObject().put("figureurl_qq_1", "http://q.qlogo.cn/qqapp/100000000/7D2E40B1/40").put("nickname", "Tom");
		// Hands the user-info JSON straight to qqLoginHandler as message 0, skipping the SDK's own
		// sign-in step.
		a.qqLoginHandler.sendMessage(a.qqLoginHandler.obtainMessage(0, info));
		PortalTest.await(() -> ShadowDialog.getLatestDialog() instanceof userconfirm);
		Dialog name = ShadowDialog.getLatestDialog();
		((EditText) name.findViewById(R.id.loginname)).setText("Tom & Jerry");
		name.findViewById(R.id.confirm).performClick();
		PortalTest.await(a::isFinishing);
		assertEquals("Tom & Jerry", a.getSharedPreferences("userinfo", 0).getString("username", ""));
		// The new users row takes its head image unchanged from figureurl_qq_1.
		assertEquals("http://q.qlogo.cn/qqapp/100000000/7D2E40B1/40", server.store.find("users", "username", "Tom & Jerry").get("userhead"));
	}
}
