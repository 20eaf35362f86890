/*
 * Exercises the sign-in chooser, Sina sign-in, mobile SMS sign-in and forum registration. For each
 * flow it checks where the flow goes next, what it saves in the "userinfo" preferences and what
 * result it returns. setUp clears those preferences so every test starts signed out; tearDown
 * turns the network back on, since one test cuts it through Lists.network. Sina sign-in is driven
 * by sending a message straight to the activity's sinaLoginHandler. Server-side effects, such as
 * issued codes, created users and logged registration requests, are read from the server's store
 * tables. The action extra, handed on from screen to screen, decides which page opens after
 * success.
 */
package com.e23.ajn.bbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.widget.EditText;

import com.e23.ajn.PortalTest;
import com.e23.ajn.R;

import server.PortalServer;

/** Signing in (Login_Activity, Mobile_Login_Activity) and registering (BbsReg_Activity), and what goes on after. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	private PortalServer server;

	@Before
	public void setUp() {
		server = PortalTest.server();
		// clear() removes uid, username, usertype and userhead, so no earlier test's sign-in
		// carries over.
		prefs().edit().clear().commit();
	}

	@After
	public void tearDown() throws Exception {
		// Runs even after a failed assertion, so a test that cut the network never leaves later
		// tests offline.
		Lists.network(true);
	}

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("userinfo", Context.MODE_PRIVATE);
	}

	/**
	 * Builds the chooser with an action extra plus at most one more extra; a null key adds none.
	 */
	private static Login_Activity login(String action, String key, String value) {
		Intent i = new Intent().putExtra("action", action);
		if (key != null) {
			i.putExtra(key, value);
		}
		return Robolectric.buildActivity(Login_Activity.class, i).setup().get();
	}

	/** What the Sina SDK hands on after a sign-in: the users/show answer. */
	private static void sinaUser(Login_Activity a, String idstr, String name) {
		// Message what 0 carrying the user JSON text in obj. The profile image address is built
		// from idstr, and the known-user test expects it back as userhead.
		Message m = new Message();
		m.what = 0;
		m.obj = "{\"idstr\":\"" + idstr + "\",\"name\":\"" + name
				+ "\",\"profile_image_url\":\"http://tp.sinaimg.example/" + idstr + ".jpg\"}";
		a.sinaLoginHandler.sendMessage(m);
	}

	/** The first-sign-in dialog for choosing a user name, once it shows. */
	private static Dialog nameDialog() {
		// The latest dialog alone is not enough. The wait also needs it to be showing and to hold
		// the loginname field, so a progress dialog shown first is not taken for the name dialog.
		PortalTest.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.loginname) != null);
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void startedWithAnActionItShowsTheSignInChooser() {
		Login_Activity a = login("pc", null, null);
		assertNotNull(a.findViewById(R.id.dialog_sinalogin));
		assertNotNull(a.findViewById(R.id.dialog_qqlogin));
		assertNotNull(a.findViewById(R.id.dialog_weixinlogin));
		assertFalse(a.isFinishing());
		a.findViewById(R.id.mobilelogin).performClick(); // the mobile sign-in goes on with the same action
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(Mobile_Login_Activity.class.getName(), next.getComponent().getClassName());
		assertEquals("pc", next.getStringExtra("action"));
		// FLAG_ACTIVITY_FORWARD_RESULT hands the next screen's result to whoever started the
		// chooser, which is why the chooser can finish at once.
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
		assertTrue(a.isFinishing());
	}

	@Test
	public void knownSinaUserIsSignedInAndTheUidGoesBackToThePersonalCentre() {
		Login_Activity a = login("pc", null, null);
		sinaUser(a, "1001", "老李");
		PortalTest.await(a::isFinishing);
		// Sina id 1001 is expected to map to uid 11, and the saved username comes from the
		// server's record rather than from the nickname sent.
		assertEquals("11", prefs().getString("uid", ""));
		assertEquals("泉城老李", prefs().getString("username", ""));
		assertEquals("sina", prefs().getString("usertype", ""));
		assertEquals("http://tp.sinaimg.example/1001.jpg", prefs().getString("userhead", ""));
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals("11", shadowOf(a).getResultIntent().getStringExtra("uid"));
	}

	@Test
	public void newSinaUserChoosesANameThenGoesOnToReply() {
		Login_Activity a = login("huitie", "tid", "3");
		sinaUser(a, "2002", "新 用户");
		Dialog d = nameDialog();
		EditText name = (EditText) d.findViewById(R.id.loginname);
		assertEquals("新用户", name.getText().toString()); // spaces dropped from the nickname
		name.setText("泉城老李"); // taken
		d.findViewById(R.id.confirm).performClick();
		// Waits for both conditions: no user row exists for key 2002, and the name-taken text is
		// in the dialog's tishi view. The dialog stays open for another try.
		PortalTest.await(() -> server.store.where("users", "key", "2002").isEmpty()
				&& "用户名已占用，赶紧改一个吧~".equals(((android.widget.TextView) d.findViewById(R.id.tishi)).getText().toString()));
		name.setText("泉城新客");
		d.findViewById(R.id.confirm).performClick();
		PortalTest.await(a::isFinishing);
		// The server row now ties key 2002 to the chosen name, and its uid is the one saved
		// locally.
		List<Map<String, Object>> m = server.store.where("users", "key", "2002");
		assertEquals("泉城新客", m.get(0).get("username"));
		assertEquals(String.valueOf(m.get(0).get("uid")), prefs().getString("uid", ""));
		// Action huitie with tid 3 goes on to the reply page for that thread.
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(Reply_Activity.class.getName(), next.getComponent().getClassName());
		assertEquals("3", next.getStringExtra("tid"));
	}

	@Test
	public void afterSignInEachActionGoesOnToItsPage() {
		// Each case holds action, extra key, extra value and expected next page. The ssp case has
		// no extra, so its extra check is skipped.
		String[][] cases = { { "fatie", "fid", "2", FatieActivity.class.getName() },
				{ "cdzfatie", "fid", "183", FatieActivity.class.getName() },
				{ "ssp", null, null, com.e23.ajn.ssp.PublishedActivity.class.getName() } };
		for (String[] c : cases) {
			Login_Activity a = login(c[0], c[1], c[2]);
			sinaUser(a, "1001", "老李");
			PortalTest.await(a::isFinishing);
			Intent next = shadowOf(a).getNextStartedActivity();
			// The action is the assertion message, so a failure names its case.
			assertEquals(c[0], c[3], next.getComponent().getClassName());
			if (c[1] != null) {
				assertEquals(c[2], next.getStringExtra(c[1]));
			}
		}
	}

	@Test
	public void sinaSignInOnARecreatedChooserGoesOn() {
		Login_Activity a = Robolectric.buildActivity(Login_Activity.class, new Intent().putExtra("action", "pc"))
				.setup(new Bundle()).get(); // made again from saved state
		// The click must still work after recreation: the page finishes and the toast below is
		// shown.
		a.findViewById(R.id.dialog_sinalogin).performClick();
		PortalTest.await(a::isFinishing); // the stand-in's sign-in ends as cancelled
		assertEquals("取消授权", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void registrationIsReachedFromTheChooserAndPassesTheUidBack() {
		Login_Activity a = login("pc", null, null);
		a.findViewById(R.id.bbsreg).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(BbsReg_Activity.class.getName(), next.getComponent().getClassName());
		assertEquals("pc", next.getStringExtra("action"));
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
		assertTrue(a.isFinishing());

		// Counts the issued codes first, so the wait below sees the code this registration page
		// asks for as it opens.
		int issued = server.store.table("bbs_seccode").size();
		Activity r = Robolectric.buildActivity(BbsReg_Activity.class, next).setup().get();
		PortalTest.await(() -> server.store.table("bbs_seccode").size() > issued);
		List<Map<String, Object>> codes = server.store.table("bbs_seccode");
		// The newest code row is taken as the one just issued for this page.
		String code = String.valueOf(codes.get(codes.size() - 1).get("code"));
		// A wrong code is sent first. The server's error toast is awaited, and the page must stay
		// open.
		fill(r, "泉水叮咚", "secret66", "secret66", "qs@mail.example", "0000");
		r.findViewById(R.id.register).performClick();
		PortalTest.await(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(r.isFinishing());
		fill(r, "泉水叮咚", "secret66", "secret66", "qs@mail.example", code);
		r.findViewById(R.id.register).performClick();
		PortalTest.await(r::isFinishing);
		// Looking the user up by name gives the new uid, which must match both the saved
		// preference and the result intent.
		String uid = String.valueOf(server.store.find("users", "username", "泉水叮咚").get("uid"));
		assertEquals(uid, prefs().getString("uid", ""));
		assertEquals("泉水叮咚", prefs().getString("username", ""));
		assertEquals(r.getString(R.string.RegisterFinished), ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(r).getResultCode());
		assertEquals(uid, shadowOf(r).getResultIntent().getStringExtra("uid"));
	}

	@Test
	public void registrationForAPostGoesOnToPosting() {
		Activity r = Robolectric.buildActivity(BbsReg_Activity.class,
				new Intent().putExtra("action", "cdzfatie").putExtra("fid", "183")).setup().get();
		// Waits for any issued code; the last row is taken as this page's.
		PortalTest.await(() -> !server.store.table("bbs_seccode").isEmpty());
		List<Map<String, Object>> codes = server.store.table("bbs_seccode");
		fill(r, "黑虎泉边", "secret77", "secret77", "dm@mail.example",
				String.valueOf(codes.get(codes.size() - 1).get("code")));
		r.findViewById(R.id.register).performClick();
		PortalTest.await(r::isFinishing);
		Intent next = shadowOf(r).getNextStartedActivity();
		assertEquals(FatieActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("183", next.getStringExtra("fid"));
	}

	@Test
	public void registrationSendsTheFormInThePostBodyNotInTheAddress() {
		Activity r = Robolectric.buildActivity(BbsReg_Activity.class, new Intent().putExtra("action", "pc")).setup().get();
		// The request logged for the coming click is expected at index sent of bbs_reg.
		int sent = server.store.table("bbs_reg").size();
		fill(r, "千佛山下", "secret88", "secret88", "qf@mail.example", "0000");
		r.findViewById(R.id.register).performClick();
		PortalTest.await(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		Map<String, Object> req = server.store.table("bbs_reg").get(sent);
		assertEquals("POST", req.get("method"));
		// The password must not appear in the query string, so the form has to travel in the POST
		// body.
		assertFalse(String.valueOf(req.get("query")).contains("secret88"));
	}

	@Test
	public void registrationWithTheNetworkDownSaysSoAndClosesItsProgress() throws Exception {
		Activity r = Robolectric.buildActivity(BbsReg_Activity.class, new Intent().putExtra("action", "pc")).setup().get();
		fill(r, "千佛山下", "secret88", "secret88", "qf@mail.example", "0000");
		// Cut after the form is filled and before the click, so the request itself fails.
		Lists.network(false);
		r.findViewById(R.id.register).performClick();
		// Taken right after the click: the progress dialog shown while sending, which must be
		// dismissed once the error toast appears.
		Dialog pd = ShadowDialog.getLatestDialog();
		PortalTest.await(() -> r.getString(R.string.Network_Error).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(pd.isShowing());
		assertFalse(r.isFinishing());
	}

	/**
	 * Fills the five registration fields; pw2 is the repeated password.
	 */
	private static void fill(Activity r, String name, String pw, String pw2, String mail, String code) {
		((EditText) r.findViewById(R.id.loginname)).setText(name);
		((EditText) r.findViewById(R.id.loginpassword)).setText(pw);
		((EditText) r.findViewById(R.id.loginpassword2)).setText(pw2);
		((EditText) r.findViewById(R.id.email)).setText(mail);
		((EditText) r.findViewById(R.id.yanzhengma)).setText(code);
	}

	@Test
	public void mobileNumberSignInWithTheSmsCode() {
		Activity a = Robolectric.buildActivity(Mobile_Login_Activity.class, new Intent().putExtra("action", "pc"))
				.setup().get();
		((EditText) a.findViewById(R.id.mobile_mobileno)).setText("1381234");
		a.findViewById(R.id.mobile_postyzm).performClick();
		// A seven-digit number is refused locally, so the toast is asserted without waiting.
		assertEquals("请输入正确手机号", ShadowToast.getTextOfLatestToast());

		((EditText) a.findViewById(R.id.mobile_mobileno)).setText("13812345678");
		a.findViewById(R.id.mobile_postyzm).performClick();
		assertFalse(a.findViewById(R.id.mobile_postyzm).isEnabled()); // counting down
		PortalTest.await(() -> "验证码发送成功".equals(ShadowToast.getTextOfLatestToast()));
		// The real code is read from the server's sms table for that phone. The wrong code 000
		// tried next is refused without any wait.
		String code = String.valueOf(server.store.where("bbs_sms", "phone", "13812345678").get(0).get("code"));

		((EditText) a.findViewById(R.id.mobile_yanzhengma)).setText("000");
		a.findViewById(R.id.mobile_dologin).performClick();
		assertEquals("请确认手机号和验证码输入有误", ShadowToast.getTextOfLatestToast());

		((EditText) a.findViewById(R.id.mobile_yanzhengma)).setText(code);
		a.findViewById(R.id.mobile_dologin).performClick();
		Dialog d = nameDialog();
		EditText name = (EditText) d.findViewById(R.id.loginname);
		// The suggested name is the phone number with its middle four digits masked, so
		// 13812345678 becomes 138****5678; confirming it unchanged makes that the username.
		assertEquals("138****5678", name.getText().toString());
		d.findViewById(R.id.confirm).performClick();
		PortalTest.await(a::isFinishing);
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		assertEquals("138****5678", prefs().getString("username", ""));
		assertEquals("mobile", prefs().getString("usertype", ""));
		// The user row is keyed by the phone number.
		String uid = String.valueOf(server.store.find("users", "key", "13812345678").get("uid"));
		assertEquals(uid, prefs().getString("uid", ""));
		assertEquals(uid, shadowOf(a).getResultIntent().getStringExtra("uid")); // for the personal centre
	}
}
