/*
 * Builds FeedbackAct against the backend and checks the WebView it loads: the URL carries a udid
 * parameter, and the load sends a Basic Authorization header for retail:retail. The same request
 * made by hand must return the page, which echoes the udid. The test then calls the shadow's
 * chrome and web clients directly to check the progress label and the error path.
 */
package com.norlelor.asset.retailapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * The feedback web page: address, Basic auth, progress and the error path.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackActTest {

	@Test
	public void loadsTheFeedbackPageWithAuthAndShowsNoConnectionOnError() throws Exception {
		AppHost.startBackend();
		FeedbackAct activity = Robolectric.buildActivity(FeedbackAct.class).setup().get();
		WebView wv = (WebView) activity.findViewById(R.id.feed_web);
		ShadowWebView shadow = Shadows.shadowOf(wv);
		String url = shadow.getLastLoadedUrl();
		// Only the prefix is fixed; the udid value is read back from this URL further down.
		assertTrue(url, url.startsWith("http://127.0.0.1:8090/feedback?udid="));
		String authorization = shadow.getLastAdditionalHttpHeaders().get("Authorization");
		assertEquals("Basic " + Base64.encodeToString("retail:retail".getBytes(), Base64.NO_WRAP), authorization);

		// The backend serves the page for that address and header.
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestProperty("Authorization", authorization);
		assertEquals(200, connection.getResponseCode());
		try (InputStream in = connection.getInputStream()) {
			String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			// Everything after the first '=' is the udid, so the page must echo exactly the value
			// the activity put in the address.
			assertTrue(page, page.contains("udid: " + url.substring(url.indexOf('=') + 1)));
		}

		TextView loading = (TextView) activity.findViewById(R.id.feed_load);
		// Calls the client the activity installed, as a page load would. 40 must read as the
		// loading text plus " 40%", and 100 hides the label.
		shadow.getWebChromeClient().onProgressChanged(wv, 40);
		assertEquals(activity.getString(R.string.loading) + " 40%", loading.getText().toString());
		shadow.getWebChromeClient().onProgressChanged(wv, 100);
		assertEquals(View.GONE, loading.getVisibility());

		// A connection error must both hide the WebView and show the no-connection toast.
		shadow.getWebViewClient().onReceivedError(wv, WebViewClient.ERROR_CONNECT, "refused", url);
		assertEquals(View.GONE, wv.getVisibility());
		assertEquals(activity.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
	}
}
