/*
 * Tests of the session statistics that the cover screen sets up and sends on resume. Each test
 * starts the retail backend through AppHost.startBackend and reads the CHARGING_SAVE preferences
 * the module writes: SESSION_COUNTER, LAST_SESSION and TIME_STAMP. Posts are counted from
 * RetailBackend.RECEIVED at PATH. A test starts the cover screen, waits for its tracking thread to
 * save, then drives Statistics.getInstance() directly. A send is forced by backdating TIME_STAMP
 * past the interval.
 */
package com.norlelor.statistics.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.norlelor.asset.retailapp.AppHost;
import com.norlelor.asset.retailapp.CoverMainAct;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.RetailBackend;

/**
 * The session statistics that every screen sets up and sends on resume.
 */
@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

	private static final String PATH = "/statistics-mobile-services/secure/sendStatistics";

	private SharedPreferences mSaved;

	@Before
	public void setUp() throws Exception {
		AppHost.startBackend();
		mSaved = RuntimeEnvironment.getApplication().getSharedPreferences("CHARGING_SAVE", 0);
	}

	private static int posted() {
		List<String> bodies = RetailBackend.RECEIVED.get(PATH);
		// Before the first post the path has no list yet, which counts as zero.
		return bodies == null ? 0 : bodies.size();
	}

	/** The sessions of the statistics body posted last. */
	private static JSONArray lastSessions() throws Exception {
		List<String> bodies = RetailBackend.RECEIVED.get(PATH);
		// The sessions sit under statistics.data in the body of the last post.
		return new JSONObject(bodies.get(bodies.size() - 1)).getJSONObject("statistics").getJSONArray("data");
	}

	/** Starts the cover screen and waits until its tracking thread has saved its state. */
	private void startCoverScreen() throws Exception {
		Robolectric.buildActivity(CoverMainAct.class).setup();
		// Polls for SESSION_COUNTER up to 200 times 50 ms, which is 10 s. On timeout it returns
		// without failing and leaves the assertions to fail.
		for (int i = 0; i < 200 && !mSaved.contains("SESSION_COUNTER"); i++) {
			Thread.sleep(50);
		}
	}

	/** Half an hour has passed since the last send. */
	private void sessionTimeOver() {
		// 1801 s back is one second past the 1800 s interval stored in LAST_SESSION, so the next
		// tracking call sends.
		mSaved.edit().putLong("TIME_STAMP", System.currentTimeMillis() - 1801 * 1000L).commit();
	}

	@Test
	public void resumedScreenPostsASession() throws Exception {
		int before = posted();
		startCoverScreen();

		assertEquals(before + 1, posted());
		JSONObject session = lastSessions().getJSONObject(0);
		assertEquals("session", session.getString("eventName"));
		assertEquals("1", session.getString("eventData"));
		// The interval is expected to be 1800 s, with the counter at one session.
		assertEquals(1800, mSaved.getInt("LAST_SESSION", 0));
		assertEquals(1, mSaved.getInt("SESSION_COUNTER", 0));
	}

	@Test
	public void unsentSessionsAreCountedAndSentLater() throws Exception {
		startCoverScreen();
		// A second backend on a free port over retail-data.json, so later posts go to a server
		// this test owns.
		HttpServer server = RetailBackend.start(0, new File("stubs/server/retail-data.json"));
		Statistics statistics = Statistics.getInstance();
		statistics.setServerAddress("http://127.0.0.1:" + server.getAddress().getPort());
		int before = posted();

		// With a wrong password the send fails, and the session is counted rather than lost.
		statistics.setPassword("wrong");
		sessionTimeOver();
		statistics.startSessionTracking();
		assertEquals(2, mSaved.getInt("SESSION_COUNTER", 0));

		// In the background the session is counted without sending.
		statistics.setForegroundFlag(false);
		sessionTimeOver();
		statistics.startSessionTracking();
		assertEquals(3, mSaved.getInt("SESSION_COUNTER", 0));

		statistics.setForegroundFlag(true);
		statistics.setPassword("retail");
		sessionTimeOver();
		statistics.startSessionTracking();
		assertEquals(before + 1, posted());
		// The one successful post carries all three sessions. The counter then restarts at 1 and
		// TIME_STAMP is set within the last minute.
		assertEquals(3, lastSessions().length());
		assertEquals(1, mSaved.getInt("SESSION_COUNTER", 0));
		assertTrue(mSaved.getLong("TIME_STAMP", 0) > System.currentTimeMillis() - 60 * 1000L);
		server.stop(0);
	}

	@Test
	public void keepsTrackingWithoutAnIntervalOrANetwork() throws Exception {
		startCoverScreen();
		Statistics statistics = Statistics.getInstance();
		// Answers every path with the two-byte body {}, which has no interval in it.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, 2);
			exchange.getResponseBody().write("{}".getBytes());
			exchange.close();
		});
		server.start();
		statistics.setServerAddress("http://127.0.0.1:" + server.getAddress().getPort());

		// An answer without an interval keeps the interval.
		sessionTimeOver();
		statistics.startSessionTracking();
		// Stopped, so the next send has nothing listening at the stored address.
		server.stop(0);
		assertEquals(1800, mSaved.getInt("LAST_SESSION", 0));
		assertEquals(1, mSaved.getInt("SESSION_COUNTER", 0));

		// No network: the session is counted and the next send is timed.
		sessionTimeOver();
		// The address still points at the stopped server, so the connection fails; the counter
		// rises and TIME_STAMP is renewed anyway.
		statistics.startSessionTracking();
		assertEquals(2, mSaved.getInt("SESSION_COUNTER", 0));
		assertTrue(mSaved.getLong("TIME_STAMP", 0) > System.currentTimeMillis() - 60 * 1000L);
	}
}
