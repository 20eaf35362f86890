/*
 * Checks that com.e23.ajn.AccessTokenKeeper and com.e23.ajn.sina.AccessTokenKeeper share one
 * stored Weibo token. A token written through the sina keeper reads back field for field through
 * the root keeper. Clearing through the root keeper leaves the sina keeper reading an expiry of 0
 * again.
 */
package com.e23.ajn.sina;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

import com.e23.ajn.AccessTokenKeeper;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;

/** Sign-in writes the Weibo token through sina.AccessTokenKeeper; settings and sharing read it through the root one. */
@RunWith(RobolectricTestRunner.class)
public class AccessTokenKeeperTest {

	@Test
	public void oneStoreForBothKeepers_noTokenReadsAsExpired() {
		Context c = RuntimeEnvironment.getApplication();
		// nothing stored: a token whose expiry is 0, which the screens take as "not bound"
		assertEquals(0, AccessTokenKeeper.readAccessToken(c).getExpiresTime());

		Oauth2AccessToken t = new Oauth2AccessToken();
		t.setUid("1234");
		t.setToken("tok");
		// A nonzero expiry that must come back unchanged through the other keeper.
		t.setExpiresTime(1900000000000L);
		com.e23.ajn.sina.AccessTokenKeeper.writeAccessToken(c, t);
		Oauth2AccessToken read = AccessTokenKeeper.readAccessToken(c);
		assertEquals("1234", read.getUid());
		assertEquals("tok", read.getToken());
		assertEquals(1900000000000L, read.getExpiresTime());

		AccessTokenKeeper.clear(c); // AppSet's unbind
		// After clear the sina keeper reads the same unbound state the root keeper reported before
		// anything was written.
		assertEquals(0, com.e23.ajn.sina.AccessTokenKeeper.readAccessToken(c).getExpiresTime());
		assertEquals("", com.e23.ajn.sina.AccessTokenKeeper.readAccessToken(c).getToken());
	}
}
