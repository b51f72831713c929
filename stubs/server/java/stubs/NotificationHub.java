/*
 * Plain stand-in for the push-notification hub that the notification library reaches at the
 * "service-url" of src/main/assets/notification.properties (127.0.0.1:8092). No such server can be
 * had, so this small one was written for this project. The library puts a hidden REST path
 * (URLRESTBuilder, through EncryptUtils.syph) between the service URL and the ids it appends; those
 * paths are not decoded here, so registration, update, unregistration, message fetch,
 * acknowledgement and channel calls reach this server without them and get a 404, which the library
 * reports through its own error path. What can be answered is a notification's own reply URL, which
 * travels in plain text in the message ("reply-url"): a POST to one of the reply paths of the data
 * file gets a 200 and its body is kept in RECEIVED.
 *
 * Start it from the repository root (port 0 picks any free port):
 *   mvn -q test-compile && java -cp target/test-classes:<android-all jar> stubs.NotificationHub [data file] [port]
 * The defaults are stubs/server/hub-data.json and 8092. Tests call start(port, dataFile).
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
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The notification hub's stand-in on the JDK's HttpServer, bound to 127.0.0.1.
 */
public class NotificationHub {

	private static final String DEFAULT_DATA_FILE = "stubs/server/hub-data.json";
	private static final int DEFAULT_PORT = 8092;

	/** Bodies posted to the reply paths, by path. */
	public static final Map<String, List<String>> RECEIVED = new ConcurrentHashMap<String, List<String>>();

	private final List<String> mReplyPaths = new ArrayList<String>();

	private NotificationHub(File dataFile) throws IOException, JSONException {
		JSONArray paths = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()),
				StandardCharsets.UTF_8)).getJSONArray("replyPaths");
		for (int i = 0; i < paths.length(); i++) {
			mReplyPaths.add(paths.getString(i));
		}
	}

	/** Starts the hub on 127.0.0.1 at the given port (0: any free port) with the given data file. */
	public static HttpServer start(int port, File dataFile) throws IOException, JSONException {
		final NotificationHub hub = new NotificationHub(dataFile);
		return RetailBackend.serve(port, "NotificationHub", exchange -> hub.handle(exchange));
	}

	public static void main(String[] args) throws Exception {
		HttpServer server = start(args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT,
				new File(args.length > 0 ? args[0] : DEFAULT_DATA_FILE));
		System.out.println("Notification hub stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			if ("POST".equals(exchange.getRequestMethod()) && mReplyPaths.contains(path)) {
				RECEIVED.computeIfAbsent(path, key -> Collections.synchronizedList(new ArrayList<String>())).add(body);
				RetailBackend.send(exchange, 200, "application/json", "{}");
			} else {
				RetailBackend.send(exchange, 404, "text/plain", "Not found (the hub's REST paths are hidden in the library): " + path);
			}
		} finally {
			exchange.close();
		}
	}
}
