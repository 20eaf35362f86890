/*
 * Tests the score-upload screen ZhanjiUpload against the portal server. open starts it with the
 * game's title and a picture address; a signed-in user fills the form, picks a picture through an
 * ACTION_PICK result and sends it, and the server's zhanji table must then hold the row. With no
 * stored uid, the screen sends the user to sign in and closes.
 */
package com.e23.ajn.hd;

import static com.e23.ajn.PortalTest.await;
import static com.e23.ajn.news.NewsTestSupport.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;

import com.e23.ajn.R;
import com.e23.ajn.news.NewsTestSupport;
import com.e23.ajn.pc.UserLogin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.PortalServer;

/** The game score upload: a signed-in player sends the form with a picture; others are sent to sign in. */
@RunWith(RobolectricTestRunner.class)
public class ZhanjiUploadTest {

	private PortalServer server;

	@Before
	public void setUp() {
		// Starts the portal server that receives the upload.
		server = NewsTestSupport.start();
	}

	private ZhanjiUpload open() {
		// The "title" extra is stored as the row's game name.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ZhanjiUpload.class).putExtra("title", "泉城消消乐")
				.putExtra("shiyitu", "http://app.portal.example/uploadfile/game/shiyitu.jpg");
		return Robolectric.buildActivity(ZhanjiUpload.class, i).setup().get();
	}

	@Test
	public void signedInPlayerUploadsScoreWithPicture() {
		RuntimeEnvironment.getApplication().getSharedPreferences("userinfo", 0).edit().putString("uid", "8")
				.putString("username", "泉友").commit();
		ZhanjiUpload a = open();
		// The nickname field is filled in from the stored username.
		assertEquals("泉友", ((EditText) a.findViewById(R.id.nickname)).getText().toString());
		((EditText) a.findViewById(R.id.truename)).setText("张三");
		((EditText) a.findViewById(R.id.phone)).setText("13800000000");
		((EditText) a.findViewById(R.id.zhanji)).setText("9800");
		// pick a picture from the album
		a.findViewById(R.id.upload).performClick();
		// The picture is chosen through startActivityForResult with ACTION_PICK, so the test
		// answers it like a gallery would.
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		Uri uri = Uri.parse("content://media/external/images/media/1");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A real 8 by 8 PNG, so the screen can decode whatever it reads from the content URI.
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		// Whatever the activity opens at this URI gets these PNG bytes.
		shadowOf(a.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
		// Hands the result back to the activity as if the gallery had returned the URI.
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		a.findViewById(R.id.tijiao).performClick();
		// The activity finishes only after the server has accepted the upload.
		await(a::isFinishing);
		Map<String, Object> row = server.store.find("zhanji", "truename", "张三");
		assertEquals("泉城消消乐", row.get("game"));
		assertEquals("9800", row.get("zhanji"));
		// The stored picture address starts with the upload folder and the uploader's uid 8
		// followed by an underscore.
		assertTrue(String.valueOf(row.get("thumb")).startsWith("http://app.portal.example/uploadfile/zhanji/8_"));
	}

	@Test
	public void signedOutPlayerIsSentToSignIn() {
		ZhanjiUpload a = open();
		// Without a stored uid, the screen starts sign-in and finishes at once.
		assertEquals(UserLogin.class.getName(), next(a).getComponent().getClassName());
		assertTrue(a.isFinishing());
	}
}
