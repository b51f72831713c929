/*
 * Robolectric tests of Communication, the HTTP client used by the sync services. The first test
 * starts the cover screen against the backend from AppHost and checks that its one sync service
 * reports success in a SYNC_DONE broadcast. The second test starts RetailBackend on a free port
 * and calls Communication directly: a synchronous get that sends the configured id, an
 * asynchronous post whose listener gets the status and tag, a refused login and a resource that is
 * not a valid URL. The server is stopped in a finally block, so a failed assertion does not leave
 * it running.
 */
package com.norlelor.communication.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.norlelor.asset.retailapp.AppHost;
import com.norlelor.asset.retailapp.CoverMainAct;
import com.sun.net.httpserver.HttpServer;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.RetailBackend;

/**
 * The HTTP client of the sync services, synchronous and with listeners.
 */
@RunWith(RobolectricTestRunner.class)
public class CommunicationTest {

	/**
	 * JUnit runs this after every test, whether the test passed or failed.
	 */
	@After
	public void leaveCovers() throws Exception {
		AppHost.leaveCovers();
	}

	@Test
	public void syncServiceGetsWithBasicAuth() throws Exception {
		AppHost.startBackend();
		Robolectric.buildActivity(CoverMainAct.class).setup();
		// Starting the cover screen must start exactly one service, and the call runs it.
		assertEquals(1, AppHost.runStartedServices());
		// Idles the main looper, so broadcasts the service sent are recorded before they are read.
		shadowOf(Looper.getMainLooper()).idle();

		Intent done = null;
		// Keeps the last SYNC_DONE broadcast in the list, the outcome of the latest run.
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if ("Locations.SyncService.SYNC_DONE".equals(intent.getAction())) {
				done = intent;
			}
		}
		assertTrue(done.getBooleanExtra("result", false));
	}

	@Test
	public void headersCredentialsAndListeners() throws Exception {
		// Port 0 lets the system choose a free port, which is read back from the server's address.
		HttpServer server = RetailBackend.start(0, new File("stubs/server/retail-data.json"));
		try {
			Communication comm = new Communication("http://127.0.0.1:" + server.getAddress().getPort());
			comm.setAuthenticationMode(ICommunication.AuthenticationMode.BASIC);
			comm.setCredentials("retail", "retail");
			comm.setCID(7);
			comm.setUDID("udid-1");
			comm.setUserAgentInformation("Retail/1.0");

			Response profiles = comm.get("/profiling-mobile-services/profiling/profiles");
			assertEquals("OK", profiles.error);
			// The backend answers with the id given to setCID, showing that it was sent with the
			// request.
			assertEquals("7", new JSONObject(new String(profiles.content, "UTF-8")).getString("cid"));

			final Response[] answer = new Response[1];
			// This post takes a listener and a tag and returns before the answer arrives.
			comm.post("/statistics-mobile-services/secure/sendStatistics",
					"{\"statistics\":{\"data\":[]}}", "application/json", new CommListener() {
						@Override
						public void onCompleted(Response response) {
							answer[0] = response;
						}
					}, "tag-1");
			// Waits up to 200 times 50 ms (about 10 s), idling the main looper between waits so an
			// answer posted there can reach the listener.
			for (int i = 0; i < 200 && answer[0] == null; i++) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertEquals(200, answer[0].status);
			// The tag given to post comes back on the response.
			assertEquals("tag-1", answer[0].tag);
			assertEquals(1800, new JSONObject(new String(answer[0].content, "UTF-8")).getInt("sessionTime"));

			// With the wrong password the server refuses the request, with status 401 and error
			// AUTHENTICATION_FAILED.
			comm.setCredentials("retail", "wrong");
			Response refused = comm.get("/profiling-mobile-services/profiling/profiles");
			assertEquals(401, refused.status);
			assertEquals("AUTHENTICATION_FAILED", refused.error);

			// A resource that is no URL gives a failed answer, as a get does.
			assertEquals(0, comm.post("/statistics services", "{}", "application/json").status);
			// The byte-array overload of post fails the same way.
			assertEquals(0, comm.post("/statistics services", new byte[0], "application/json").status);
		} finally {
			// A delay of 0 stops the server at once.
			server.stop(0);
		}
	}
}
