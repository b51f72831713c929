/*
 * Stand-in for the ad platform that the advertising library reaches at the manifest's meta-data
 * ADPLATFORM_HOST. No such server can be had, so this plain stand-in was written for this project
 * from the calls the library's code makes (DownloadManager, HttpRestClient, AdService): it answers
 * the feed request from a feed file, serves the banner images and HTML pages, and accepts the
 * statistics reports. It computes nothing beyond picking the feed of the requested ad view.
 *
 * Start it from the repository root (port 0 picks any free port):
 *   mvn -q test-compile && java -cp target/test-classes:<android-all jar> stubs.AdPlatform [feed file] [port]
 * The defaults are stubs/server/ad-feed.json and 8091. Tests call start(port, feedFile).
 * org.json comes from the android-all jar on the test class path.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ad platform's stand-in on the JDK's HttpServer, bound to 127.0.0.1. The feed file holds the
 * application id, the feed of each ad view id ("Adviews") and the HTML pages ("Pages"); strings in
 * a feed that begin with "/" are paths on this server and go out as absolute URLs on the address
 * the client used. Images are read from the "images" folder beside the feed file.
 */
public class AdPlatform {

	private static final String ADS = "/advertising-mobile-services/ads";
	private static final String STATISTICS = "/advertising-mobile-services/adStatistics";
	private static final String IMAGES = "/advertising-mobile-services/images/";
	private static final String PAGES = "/advertising-mobile-services/pages/";

	private static final String DEFAULT_FEED_FILE = "stubs/server/ad-feed.json";
	private static final int DEFAULT_PORT = 8091;

	/** Bodies of the accepted statistics reports, in arrival order; tests read them. */
	public static final List<String> REPORTS = Collections.synchronizedList(new ArrayList<String>());

	private final JSONObject mFeeds;
	private final File mImageDir;

	private AdPlatform(File feedFile) throws IOException, JSONException {
		mFeeds = new JSONObject(new String(Files.readAllBytes(feedFile.toPath()), StandardCharsets.UTF_8));
		mImageDir = new File(feedFile.getAbsoluteFile().getParentFile(), "images");
	}

	/**
	 * Starts the stand-in on 127.0.0.1 at the given port (0 = any free port) with the given feed
	 * file.
	 */
	public static HttpServer start(int port, File feedFile) throws IOException, JSONException {
		final AdPlatform platform = new AdPlatform(feedFile);
		return RetailBackend.serve(port, "AdPlatform", exchange -> platform.handle(exchange));
	}

	/**
	 * Arguments: feed file (default stubs/server/ad-feed.json), port (default 8091).
	 */
	public static void main(String[] args) throws Exception {
		File feedFile = new File(args.length > 0 ? args[0] : DEFAULT_FEED_FILE);
		int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
		HttpServer server = start(port, feedFile);
		System.out.println("Ad platform stand-in on http://127.0.0.1:" + server.getAddress().getPort()
				+ " serving " + feedFile);
		Thread.currentThread().join();
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			String method = exchange.getRequestMethod();
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Map<String, String> query = RetailBackend.parseQuery(exchange.getRequestURI().getRawQuery());
			String host = exchange.getRequestHeaders().getFirst("Host");
			String base = "http://" + (host != null ? host : "127.0.0.1:" + exchange.getLocalAddress().getPort());

			if (path.startsWith(IMAGES) && method.equals("GET")) {
				File image = new File(mImageDir, path.substring(IMAGES.length()));
				if (!image.getName().matches("[A-Za-z0-9._-]+") || !image.isFile()) {
					RetailBackend.send(exchange, 404, "text/plain", "Not found: " + path);
				} else {
					RetailBackend.send(exchange, 200, "image/png", Files.readAllBytes(image.toPath()));
				}
			} else if (path.startsWith(PAGES) && method.equals("GET")) {
				String page = mFeeds.getJSONObject("Pages").optString(path.substring(PAGES.length()), null);
				if (page == null) {
					RetailBackend.send(exchange, 404, "text/plain", "Not found: " + path);
				} else {
					RetailBackend.send(exchange, 200, "text/html; charset=utf-8", page);
				}
			} else if (path.equals(ADS) && method.equals("GET")) {
				JSONObject feed = mFeeds.getJSONObject("Adviews").optJSONObject(String.valueOf(query.get("AdviewId")));
				if (!mFeeds.getString("ApplicationId").equals(query.get("ApplicationId")) || feed == null) {
					RetailBackend.send(exchange, 404, "text/plain", "No ads for " + query.get("ApplicationId") + "/" + query.get("AdviewId"));
				} else {
					RetailBackend.send(exchange, 200, "application/json; charset=utf-8", absolute(feed, base).toString());
				}
			} else if (path.equals(STATISTICS) && method.equals("POST")) {
				new JSONObject(body).getJSONArray("Statistics");
				REPORTS.add(body);
				RetailBackend.send(exchange, 200, "text/plain", "");
			} else {
				RetailBackend.send(exchange, 404, "text/plain", "Not found: " + method + " " + path);
			}
		} catch (JSONException e) {
			RetailBackend.send(exchange, 400, "text/plain", "Bad request: " + e.getMessage());
		} finally {
			exchange.close();
		}
	}

	/** A copy of the node with every string that begins with "/" prefixed by the base address. */
	private static Object absolute(Object node, String base) throws JSONException {
		if (node instanceof JSONObject) {
			JSONObject copy = new JSONObject();
			Iterator<String> keys = ((JSONObject) node).keys();
			while (keys.hasNext()) {
				String key = keys.next();
				copy.put(key, absolute(((JSONObject) node).get(key), base));
			}
			return copy;
		}
		if (node instanceof JSONArray) {
			JSONArray copy = new JSONArray();
			for (int i = 0; i < ((JSONArray) node).length(); i++) {
				copy.put(absolute(((JSONArray) node).get(i), base));
			}
			return copy;
		}
		if (node instanceof String && ((String) node).startsWith("/")) {
			return base + node;
		}
		return node;
	}
}
