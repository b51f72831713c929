/*
 * Stand-in for the retail backend that the app reaches at cfg_base_url_pr. No such server can be
 * had, so this small replacement was written for this project from the calls the app's code makes
 * (LocationsService, ProductsService, profiling.Operations, statistics.module.Statistics and the
 * WebView of FeedbackAct). It serves the answers from one data file and
 * computes them from each request: location changes after a timestamp, category levels, product
 * filters, search patterns, paging, ids and EAN codes, the entries of the requested locale.
 *
 * Start it from the repository root (port 0 picks any free port):
 *   java -cp <android-all jar> stubs/server/java/stubs/RetailBackend.java [data file] [port]
 * The defaults are stubs/server/retail-data.json and 8090. Tests call start(0, dataFile) and read
 * server.getAddress().getPort(). org.json comes from the android-all jar on the test class path.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The retail backend's stand-in on the JDK's HttpServer, bound to 127.0.0.1. Every call except the
 * images needs HTTP Basic: a request without the data file's credentials gets a
 * 401 with a Basic challenge. Strings in the data that begin with "/" are paths on this server and
 * go out as absolute URLs on the address the client used.
 */
public class RetailBackend {

	private static final String LOCATION_UPDATES = "/location-mobile-services/secure/location_updates";
	private static final String CATEGORIES = "/product-mobile-services/secure/categories";
	private static final String PRODUCTS = "/product-mobile-services/secure/products";
	private static final String PRODUCT = "/product-mobile-services/secure/product";
	private static final String PROFILES = "/profiling-mobile-services/profiling/profiles";
	private static final String POST_STATISTICS = "/profiling-mobile-services/profiling/poststatistics";
	private static final String SEND_STATISTICS = "/statistics-mobile-services/secure/sendStatistics";
	private static final String FEEDBACK = "/feedback";
	private static final String IMAGES = "/images/";

	private static final String DEFAULT_DATA_FILE = "stubs/server/retail-data.json";
	private static final int DEFAULT_PORT = 8090;

	/** Method of each served path. */
	private static final Map<String, String> ROUTES = new HashMap<String, String>();
	static {
		ROUTES.put(LOCATION_UPDATES, "GET");
		ROUTES.put(CATEGORIES, "GET");
		ROUTES.put(PRODUCTS, "GET");
		ROUTES.put(PRODUCT, "GET");
		ROUTES.put(PROFILES, "GET");
		ROUTES.put(POST_STATISTICS, "POST");
		ROUTES.put(SEND_STATISTICS, "POST");
		ROUTES.put(FEEDBACK, "GET");
	}

	/** Bodies of the accepted POSTs, by path, in arrival order; tests read them. */
	public static final Map<String, List<String>> RECEIVED = new ConcurrentHashMap<String, List<String>>();

	private final JSONObject mData;
	private final File mImageDir;
	private final String mAuthorization;

	private RetailBackend(File dataFile) throws IOException, JSONException {
		mData = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
		mImageDir = new File(dataFile.getAbsoluteFile().getParentFile(), "images");
		JSONObject credentials = mData.getJSONObject("credentials");
		String userPassword = credentials.getString("username") + ":" + credentials.getString("password");
		mAuthorization = "Basic " + Base64.getEncoder().encodeToString(userPassword.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Starts the stand-in on 127.0.0.1 at the given port (0 = any free port) with the given data
	 * file; the images are read from the "images" folder beside it.
	 */
	public static HttpServer start(int port, File dataFile) throws IOException, JSONException {
		final RetailBackend backend = new RetailBackend(dataFile);
		return serve(port, "RetailBackend", exchange -> backend.handle(exchange));
	}

	/** Serves handler on 127.0.0.1 at port (0 = any free port), on daemon threads named name. */
	static HttpServer serve(int port, final String name, HttpHandler handler) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", handler);
		server.setExecutor(Executors.newCachedThreadPool(runnable -> {
			Thread thread = new Thread(runnable, name);
			thread.setDaemon(true);
			return thread;
		}));
		server.start();
		return server;
	}

	/**
	 * Arguments: data file (default stubs/server/retail-data.json), port (default 8090).
	 */
	public static void main(String[] args) throws Exception {
		File dataFile = new File(args.length > 0 ? args[0] : DEFAULT_DATA_FILE);
		int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
		HttpServer server = start(port, dataFile);
		System.out.println("Retail backend stand-in on http://127.0.0.1:" + server.getAddress().getPort()
				+ " serving " + dataFile);
		Thread.currentThread().join();
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			String method = exchange.getRequestMethod();
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
			String host = exchange.getRequestHeaders().getFirst("Host");
			String base = "http://" + (host != null ? host : "127.0.0.1:" + exchange.getLocalAddress().getPort());

			if (path.startsWith(IMAGES) && method.equals("GET")) {
				sendImage(exchange, path.substring(IMAGES.length()));
				return;
			}
			if (!ROUTES.containsKey(path)) {
				send(exchange, 404, "text/plain", "Not found: " + path);
				return;
			}
			if (!ROUTES.get(path).equals(method)) {
				send(exchange, 405, "text/plain", "Method not allowed: " + method);
				return;
			}
			if (!mAuthorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"retail\"");
				send(exchange, 401, "text/plain", "Unauthorized");
				return;
			}

			String locale = query.get("locale");
			switch (path) {
			case LOCATION_UPDATES:
				sendJson(exchange, locationUpdates(Long.parseLong(required(query, "timestamp")), base));
				break;
			case CATEGORIES:
				sendJson(exchange, categories(exchange.getRequestURI().getRawQuery(), query.get("parentId"),
						Integer.parseInt(query.getOrDefault("numberOfLevels", "1")), base, locale));
				break;
			case PRODUCTS:
				sendJson(exchange, products(exchange.getRequestURI().getRawQuery(), query, base, locale));
				break;
			case PRODUCT:
				JSONObject product = product(required(query, "id"));
				if (product == null) {
					send(exchange, 404, "application/json", new JSONObject().put("error", "no product " + query.get("id")).toString());
				} else {
					sendJson(exchange, (JSONObject) present(product, base, locale));
				}
				break;
			case PROFILES:
				JSONObject profiling = mData.getJSONObject("profiling");
				String cid = exchange.getRequestHeaders().getFirst("cid");
				sendJson(exchange, new JSONObject()
						.put("cid", cid != null ? cid : profiling.getString("cid"))
						.put("profiles", present(profiling.getJSONArray("profiles"), base, locale)));
				break;
			case POST_STATISTICS:
				accept(path, body, "add", "remove");
				sendJson(exchange, new JSONObject());
				break;
			case SEND_STATISTICS:
				accept(path, body, "statistics.data");
				sendJson(exchange, new JSONObject().put("sessionTime", mData.getInt("sessionTime")));
				break;
			case FEEDBACK:
				send(exchange, 200, "text/html; charset=utf-8",
						page(mData.getJSONObject("pages").getJSONObject("feedback"), "udid: " + query.get("udid")));
				break;
			}
		} catch (IllegalArgumentException e) {
			send(exchange, 400, "text/plain", "Bad request: " + e.getMessage());
		} catch (JSONException e) {
			send(exchange, 500, "text/plain", "Data error: " + e.getMessage());
		} finally {
			exchange.close();
		}
	}

	/**
	 * Locations created, updated or deleted after the given epoch milliseconds, and the newest
	 * timestamp of the data as the next one to ask with.
	 */
	private JSONObject locationUpdates(long since, String base) throws JSONException {
		JSONArray created = new JSONArray();
		JSONArray updated = new JSONArray();
		JSONArray deleted = new JSONArray();
		long newest = since;
		JSONArray locations = mData.getJSONArray("locations");
		for (int i = 0; i < locations.length(); i++) {
			JSONObject location = locations.getJSONObject(i);
			long createdAt = location.getLong("createTimestamp");
			long updatedAt = location.getLong("updateTimestamp");
			long deletedAt = location.optLong("deleteTimestamp", 0);
			newest = Math.max(newest, Math.max(createdAt, Math.max(updatedAt, deletedAt)));
			if (deletedAt != 0) {
				if (deletedAt > since) {
					deleted.put(new JSONObject().put("_id", location.getString("_id")));
				}
			} else if (createdAt > since) {
				created.put(present(location, base, null));
			} else if (updatedAt > since) {
				updated.put(present(location, base, null));
			}
		}
		return new JSONObject()
				.put("createdObjects", created)
				.put("updatedObjects", updated)
				.put("deletedObjects", deleted)
				.put("timeStamp", String.valueOf(newest));
	}

	/**
	 * The children of parentId (the top level when it is null) and their descendants down to the
	 * given number of levels, parents before children, with their child and product counts.
	 */
	private JSONObject categories(String rawQuery, String parentId, int levels, String base, String locale) throws JSONException {
		JSONArray result = new JSONArray();
		List<JSONObject> level = children(parentId);
		for (int n = 0; n < levels && !level.isEmpty(); n++) {
			List<JSONObject> next = new ArrayList<JSONObject>();
			for (JSONObject category : level) {
				String id = category.getString("foreignId");
				List<JSONObject> children = children(id);
				JSONObject shown = (JSONObject) present(category, base, locale);
				shown.put("numberOfChildren", children.size());
				shown.put("numberOfProducts", productsIn(id).size());
				result.put(shown);
				next.addAll(children);
			}
			level = next;
		}
		return new JSONObject()
				.put("query", String.valueOf(rawQuery))
				.put("timestamp", String.valueOf(System.currentTimeMillis()))
				.put("size", result.length())
				.put("categories", result);
	}

	private List<JSONObject> children(String parentId) throws JSONException {
		List<JSONObject> children = new ArrayList<JSONObject>();
		JSONArray categories = mData.getJSONArray("categories");
		for (int i = 0; i < categories.length(); i++) {
			JSONObject category = categories.getJSONObject(i);
			JSONArray parentIds = category.optJSONArray("parentIds");
			boolean topLevel = parentIds == null || parentIds.length() == 0;
			if (parentId == null ? topLevel : !topLevel && strings(parentIds).contains(parentId)) {
				children.add(category);
			}
		}
		return children;
	}

	/** Products listed under the category id, or all products for a null id. */
	private List<JSONObject> productsIn(String categoryId) throws JSONException {
		List<JSONObject> found = new ArrayList<JSONObject>();
		JSONArray products = mData.getJSONArray("products");
		for (int i = 0; i < products.length(); i++) {
			JSONObject product = products.getJSONObject(i);
			if (categoryId == null || values(product, "categories.foreignId").contains(categoryId)) {
				found.add(product);
			}
		}
		return found;
	}

	/**
	 * One page of the products of categoryId whose searchField matches the searchValue regular
	 * expression (case-insensitive, anywhere in the text), sorted by orderBy in the given order.
	 */
	private JSONObject products(String rawQuery, Map<String, String> query, String base, String locale) throws JSONException {
		String searchValue = query.get("searchValue");
		Pattern pattern = searchValue == null ? null
				: Pattern.compile(searchValue, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
		String searchField = query.getOrDefault("searchField", "itemName.text");
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject product : productsIn(query.get("categoryId"))) {
			JSONObject shown = (JSONObject) present(product, base, locale);
			if (pattern == null || matches(pattern, values(shown, searchField))) {
				found.add(shown);
			}
		}
		final String orderBy = query.get("orderBy");
		if (orderBy != null) {
			found.sort((a, b) -> String.CASE_INSENSITIVE_ORDER.compare(first(a, orderBy), first(b, orderBy)));
			if ("desc".equals(query.get("order"))) {
				Collections.reverse(found);
			}
		}
		int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
		int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : found.size();
		int from = Math.min(Math.max(offset, 0), found.size());
		int to = Math.min(from + Math.max(limit, 0), found.size());
		JSONArray page = new JSONArray();
		for (JSONObject product : found.subList(from, to)) {
			page.put(product);
		}
		return new JSONObject()
				.put("query", String.valueOf(rawQuery))
				.put("timestamp", String.valueOf(System.currentTimeMillis()))
				.put("size", page.length())
				.put("TotalSize", found.size())
				.put("products", page);
	}

	/** The product whose _id.$oid or EAN code equals id, or null. */
	private JSONObject product(String id) throws JSONException {
		for (JSONObject product : productsIn(null)) {
			if (id.equals(product.getJSONObject("_id").getString("$oid"))) {
				return product;
			}
			JSONArray codes = product.optJSONArray("codes");
			for (int i = 0; codes != null && i < codes.length(); i++) {
				JSONObject code = codes.getJSONObject(i);
				if ("ean".equals(code.getString("type")) && id.equals(code.getString("value"))) {
					return product;
				}
			}
		}
		return null;
	}

	/**
	 * A copy of the data node for the client: paths become absolute URLs on base, and lists of
	 * {locale, text} entries keep only the requested locale's entries when they have any.
	 */
	private static Object present(Object node, String base, String locale) throws JSONException {
		if (node instanceof JSONObject) {
			JSONObject object = (JSONObject) node;
			JSONObject copy = new JSONObject();
			for (String key : keys(object)) {
				copy.put(key, present(object.get(key), base, locale));
			}
			return copy;
		}
		if (node instanceof JSONArray) {
			JSONArray array = (JSONArray) node;
			boolean hasLocale = false;
			for (int i = 0; i < array.length(); i++) {
				JSONObject entry = array.optJSONObject(i);
				hasLocale |= entry != null && locale != null && locale.equals(entry.optString("locale", null));
			}
			JSONArray copy = new JSONArray();
			for (int i = 0; i < array.length(); i++) {
				JSONObject entry = array.optJSONObject(i);
				if (!hasLocale || locale.equals(entry != null ? entry.optString("locale", null) : null)) {
					copy.put(present(array.get(i), base, locale));
				}
			}
			return copy;
		}
		if (node instanceof String && ((String) node).startsWith("/")) {
			return base + node;
		}
		return node;
	}

	/** The string values at a dotted path such as "itemName.text"; arrays on the way are walked. */
	private static List<String> values(Object node, String path) throws JSONException {
		List<String> found = new ArrayList<String>();
		collect(node, path.split("\\."), 0, found);
		return found;
	}

	private static void collect(Object node, String[] path, int index, List<String> found) throws JSONException {
		if (node instanceof JSONArray) {
			JSONArray array = (JSONArray) node;
			for (int i = 0; i < array.length(); i++) {
				collect(array.get(i), path, index, found);
			}
		} else if (index == path.length) {
			if (node instanceof JSONObject && ((JSONObject) node).has("text")) {
				found.add(((JSONObject) node).getString("text"));
			} else if (!(node instanceof JSONObject)) {
				found.add(String.valueOf(node));
			}
		} else if (node instanceof JSONObject && ((JSONObject) node).has(path[index])) {
			collect(((JSONObject) node).get(path[index]), path, index + 1, found);
		}
	}

	private static String first(JSONObject node, String path) {
		try {
			List<String> found = values(node, path);
			return found.isEmpty() ? "" : found.get(0);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static boolean matches(Pattern pattern, List<String> texts) {
		for (String text : texts) {
			if (pattern.matcher(text).find()) {
				return true;
			}
		}
		return false;
	}

	private static List<String> strings(JSONArray array) throws JSONException {
		List<String> strings = new ArrayList<String>();
		for (int i = 0; i < array.length(); i++) {
			strings.add(array.getString(i));
		}
		return strings;
	}

	private static List<String> keys(JSONObject object) {
		List<String> keys = new ArrayList<String>();
		for (Iterator<String> it = object.keys(); it.hasNext();) {
			keys.add(it.next());
		}
		return keys;
	}

	private static String page(JSONObject page, String line) throws JSONException {
		StringBuilder html = new StringBuilder();
		html.append("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>").append(escape(page.getString("title")))
				.append("</title></head>\n<body><h1>").append(escape(page.getString("title"))).append("</h1>\n<p>")
				.append(escape(page.getString("text"))).append("</p>\n");
		if (line != null) {
			html.append("<p>").append(escape(line)).append("</p>\n");
		}
		return html.append("</body></html>\n").toString();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> query = new HashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int equals = pair.indexOf('=');
				String name = equals < 0 ? pair : pair.substring(0, equals);
				String value = equals < 0 ? "" : pair.substring(equals + 1);
				query.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}
		return query;
	}

	private static String required(Map<String, String> query, String name) {
		String value = query.get(name);
		if (value == null) {
			throw new IllegalArgumentException("missing parameter " + name);
		}
		return value;
	}

	/**
	 * Records a POST body in RECEIVED once it is a JSON object holding the arrays at the given
	 * dotted paths.
	 */
	private static void accept(String path, String body, String... arrays) {
		try {
			JSONObject json = new JSONObject(body);
			for (String array : arrays) {
				String[] names = array.split("\\.");
				JSONObject parent = json;
				for (int i = 0; i < names.length - 1; i++) {
					parent = parent.getJSONObject(names[i]);
				}
				parent.getJSONArray(names[names.length - 1]);
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException("unexpected body: " + e.getMessage());
		}
		RECEIVED.computeIfAbsent(path, key -> Collections.synchronizedList(new ArrayList<String>())).add(body);
	}

	private void sendImage(HttpExchange exchange, String name) throws IOException {
		File image = new File(mImageDir, name);
		if (!name.matches("[A-Za-z0-9._-]+") || !image.isFile()) {
			send(exchange, 404, "text/plain", "Not found: " + name);
			return;
		}
		send(exchange, 200, "image/png", Files.readAllBytes(image.toPath()));
	}

	private static void sendJson(HttpExchange exchange, JSONObject json) throws IOException {
		send(exchange, 200, "application/json; charset=utf-8", json.toString());
	}

	static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
		send(exchange, status, contentType, body.getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
	}
}
