/*
 * Checks the application's start-up work under Robolectric. An uncaught exception must be written
 * to crash.log and still be passed to the handler installed before the application started. The
 * device id must be posted to the server only on the first start, and only when the device reports
 * one. startServer gives each test its own server and stopServer stops it; the "activated"
 * preference shows that a post went through.
 */
package com.dalladex;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.dalladex.activity.WelcomeActivity;

import host.ActivationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DallaDexApplicationTest extends DallaDexTest {

	private ActivationServer server;

	@Before
	public void startServer() throws Exception {
		server = ActivationServer.use();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Reads the flag kept in the "activate" preferences; the first-start test waits for it to turn
	 * true.
	 */
	private boolean activated() {
		return app.getSharedPreferences("activate", Context.MODE_PRIVATE).getBoolean("activated", false);
	}

	@Test
	public void anUncaughtExceptionIsLoggedToTheCrashLogAndHandedOn() throws Exception {
		// the process's own handler, as the system installs it before the application starts
		final List<Throwable> handedOn = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// The recording handler must be in place before app.onCreate runs; restoring the earlier
		// handler in finally keeps it from reaching other tests.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
		try {
			app.onCreate();
			Thread t = new Thread(() -> {
				throw new IllegalStateException("boom");
			});
			t.start();
			t.join();
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		// Exactly one call shows that the application's handler passed the exception on.
		assertEquals(1, handedOn.size());
		final File log = new File(app.getExternalFilesDir(null), "crashs/crash.log");
		// The log may be written after the thread has ended, so the test polls until the message
		// appears.
		waitFor(() -> {
			try {
				return log.exists() && new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("boom");
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		List<String> lines = Files.readAllLines(log.toPath());
		int i = lines.indexOf("java.lang.IllegalStateException: boom");
		// The line before the exception header must begin with FATAL, and the line after it must
		// be the first frame, the lambda in this class.
		assertTrue(lines.get(i - 1), lines.get(i - 1).startsWith("FATAL "));
		assertTrue(lines.get(i + 1).trim().startsWith("at " + DallaDexApplicationTest.class.getName()));
	}

	@Test
	public void theFirstStartPostsTheDeviceIdOnceAndLaterStartsPostNothing() throws Exception {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
		start(WelcomeActivity.class);
		waitFor(() -> activated());
		assertEquals(1, server.requests.size());
		String request = server.requests.get(0);
		assertTrue(request, request.startsWith("POST http://"));
		assertTrue(request, request.contains("imei=860000000000001"));
		assertTrue(request, request.contains("version=1.0"));

		app.setFirstActivityCreated(false);
		start(WelcomeActivity.class);
		// The pause gives a second post time to reach the server before the count is checked
		// again.
		Thread.sleep(500);
		assertEquals(1, server.requests.size());
	}

	@Test
	public void withoutADeviceIdNothingIsPosted() throws Exception {
		start(WelcomeActivity.class);
		// Waits long enough for a post to have arrived, had one been made.
		Thread.sleep(500);
		assertTrue(server.requests.isEmpty());
		assertFalse(activated());
	}
}
