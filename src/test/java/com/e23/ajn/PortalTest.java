/*
 * Shared test helpers: one PortalServer per JVM, reached by setting the standard http.proxyHost
 * and http.proxyPort properties that java.net URL connections read, so the app's plain HTTP
 * requests go to it whatever host they name.
 */
package com.e23.ajn;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.util.function.BooleanSupplier;

import android.os.Looper;

import server.PortalServer;

/** Test helpers: the replacement portal server reached through the JVM's proxy setting, and waiting for its answers. */
public class PortalTest {

	private static PortalServer server;

	/** Starts the replacement server once and points the JVM's HTTP proxy at it. */
	public static synchronized PortalServer server() {
		// synchronized together with the null check ensures the server is started and the proxy is
		// set only once.
		if (server == null) {
			// Port 0 lets the system choose a free port, which port() then reports.
			server = PortalServer.start(0);
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(server.port()));
		}
		return server;
	}

	/** The text of a page fetched as the app fetches it (through the proxy setting), UTF-8. */
	public static String get(String url) throws java.io.IOException {
		try (java.io.InputStream in = new java.net.URL(url).openStream()) {
			return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
		}
	}

	/** Runs r with the portal out of reach (the proxy setting points at a closed port): requests fail as on a network error. */
	public static void offline(Runnable r) {
		String port = System.getProperty("http.proxyPort");
		// Port 1 is taken as a port where nothing listens, so connections fail.
		System.setProperty("http.proxyPort", "1");
		try {
			r.run();
		} finally {
			// The previous port comes back even when r throws.
			System.setProperty("http.proxyPort", port);
		}
	}

	/** Runs the main looper until the condition holds (answers arrive on background threads), or fails after 15 s. */
	public static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// Drains the main looper before each check, so callbacks posted from background
			// threads have run.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// Restores the interrupt flag and keeps polling until the condition holds or the
				// deadline passes.
				Thread.currentThread().interrupt();
			}
		}
	}
}
