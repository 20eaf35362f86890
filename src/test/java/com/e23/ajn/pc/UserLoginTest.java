package com.e23.ajn.pc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import android.content.Intent;

import com.e23.ajn.MyConstants;
import com.e23.ajn.bbs.Mobile_Login_Activity;
import com.tencent.tauth.Tencent;

/** The sign-in chooser and the direct and sharing sign-ins, which end as the services do when they can't be used. */
@RunWith(RobolectricTestRunner.class)
public class UserLoginTest {

	@Test
	public void chooserHandsTheMobileNumberSignInOn() {
		UserLogin a = Robolectric.buildActivity(UserLogin.class, new Intent().putExtra("layoutshow", "1")).setup().get();
		a.findViewById(com.e23.ajn.R.id.mlogin_mobile).performClick();
		assertEquals(Mobile_Login_Activity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void cancelledThirdPartySignInsCloseWithoutAUser() {
		UserLogin qq = Robolectric.buildActivity(UserLogin.class,
				new Intent().putExtra("layoutshow", "0").putExtra("act", "qq")).setup().get();
		ShadowLooper.idleMainLooper();
		assertTrue(qq.isFinishing());
		UserLogin wx = Robolectric.buildActivity(UserLogin.class,
				new Intent().putExtra("layoutshow", "0").putExtra("act", "weixin")).setup().get();
		assertTrue(wx.isFinishing());
		assertEquals("0", RuntimeEnvironment.getApplication().getSharedPreferences("userinfo", 0).getString("uid", "0"));

		MyConstants.Config.mTencent = Tencent.createInstance(MyConstants.Config.mAppid, RuntimeEnvironment.getApplication());
		ShareAuth share = Robolectric.buildActivity(ShareAuth.class, new Intent().putExtra("act", "qq")).setup().get();
		ShadowLooper.idleMainLooper();
		assertTrue(share.isFinishing());
	}
}
