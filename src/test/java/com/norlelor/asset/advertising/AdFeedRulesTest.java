/*
 * Robolectric tests that pin down the special offers rules, mostly by parsing the ad platform's
 * feed file through JsonParser into a BannersSequence and reading the banners back. The helpers
 * reload the feed on each call, so a test may edit its copy freely, and read the parsed banners
 * back by their string keys from "0" upward. Other tests check the comparators, the statistics
 * report bodies from JsonReport, a real HTTP post to the platform server started on a free port,
 * the report cache, the MMS intent, how DownloadManager frees slots of cancelled downloads, and
 * the banner height.
 */
package com.norlelor.asset.advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.norlelor.asset.advertising.data.Banner;
import com.norlelor.asset.advertising.data.BannersSequence;
import com.norlelor.asset.advertising.data.ReportCache;
import com.norlelor.asset.advertising.data.Statistic;
import com.norlelor.asset.advertising.models.CallSystemApplication;
import com.norlelor.asset.advertising.models.DownloadManager;
import com.norlelor.asset.advertising.models.HttpRestClient;
import com.norlelor.asset.advertising.models.JsonParser;
import com.norlelor.asset.advertising.models.JsonReport;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AdPlatform;

/**
 * The rules the special offers rest on: feed parsing, date filtering and orders, the statistics
 * report body, the banner size.
 */
@RunWith(RobolectricTestRunner.class)
public class AdFeedRulesTest {

	/** The special offers feed of the ad platform's feed file. */
	private static JSONObject feed() throws Exception {
		// Read from the file on every call, so a test that puts or removes keys changes only its
		// own copy. The path is relative to the working directory of the test run.
		return new JSONObject(new String(Files.readAllBytes(new File("stubs/server/ad-feed.json").toPath()),
				StandardCharsets.UTF_8)).getJSONObject("Adviews").getJSONObject("special_offers");
	}

	/**
	 * parseBanners takes text, so the object is serialized back to a string; the given sequence is
	 * filled in place.
	 */
	private static BannersSequence parse(JSONObject feed) {
		BannersSequence banners = new BannersSequence();
		JsonParser.parseBanners(feed.toString(), banners);
		return banners;
	}

	private static List<String> ids(List<Banner> banners) {
		List<String> ids = new ArrayList<String>();
		for (Banner banner : banners) {
			ids.add(banner.getBannerId());
		}
		return ids;
	}

	/**
	 * Reads the banners by the keys "0" to size minus one, so it depends on the parser numbering
	 * the kept banners without gaps.
	 */
	private static List<Banner> cached(BannersSequence banners) {
		List<Banner> list = new ArrayList<Banner>();
		for (int i = 0; i < banners.getBannerCacheSize(); i++) {
			list.add(banners.getBanner(Integer.toString(i)));
		}
		return list;
	}

	@Test
	public void parsesTheFeed() throws Exception {
		BannersSequence banners = parse(feed());
		assertEquals(4000, banners.getSequenceInterval());
		assertEquals(600000, banners.getValidityTimeout());
		assertEquals("SCROLLABLE_LIST", banners.getEffectType());
		assertEquals(Arrays.asList("Category", "Brand"), banners.getGroups());
		// The expired banner is dropped and the keys stay contiguous.
		List<Banner> list = cached(banners);
		// Seven banners remain, in feed order, after the expired one is dropped.
		assertEquals(Arrays.asList("milk", "bread", "pan", "store", "call", "sms", "app"), ids(list));
		List<Integer> actions = new ArrayList<Integer>();
		for (Banner banner : list) {
			actions.add(banner.getClickAction());
		}
		// One click action per banner, listed in the same order as the ids above.
		assertEquals(Arrays.asList(307, 304, 301, 306, 302, 303, 305), actions);

		Banner milk = list.get(0);
		assertEquals("Milk 1 l", milk.getAdProduct().getName());
		assertEquals(1.25, milk.getAdProduct().getPrice(), 0);
		assertEquals(Collections.singletonMap("Category", "Food"), milk.getMetaDatas());
		assertEquals(Arrays.asList("11"), milk.getProfileIds());
		assertEquals("images_product-milk.png", milk.getBannerName());
		assertEquals(Banner.BANNER_TYPE_BITMAP, milk.getBannerType());
		assertEquals(Banner.BANNER_TYPE_HTML5, list.get(1).getBannerType());
		assertEquals("60.1699", list.get(3).getLatitude());
		assertEquals("ru.quanelin.prismaru", list.get(6).getAppId());

		// An MMS gives the SMS action with its subject; a local page's image becomes the banner.
		JSONObject feed = feed();
		// Replacing "Banners" leaves every other feed setting as in the file, so only these three
		// banners are parsed.
		feed.put("Banners", new JSONArray()
				.put(new JSONObject().put("BannerUrl", "/a/b.png")
						.put("ClickToMms", new JSONObject().put("Number", "+3581").put("Subject", "Sale")))
				.put(new JSONObject().put("BannerUrl", "/a/b.png")
						.put("ClickToLocalHtml", "<p><image src='http://127.0.0.1/img/7/x.png'/></p>"))
				.put(new JSONObject().put("BannerUrl", "/a/c.png")
						.put("ClickToLocalHtml", "<p><image src=\"http://127.0.0.1/img/8/y.png\"/></p>")));
		list = cached(parse(feed));
		assertEquals(303, list.get(0).getClickAction());
		assertEquals("Sale", list.get(0).getMessageToSms());
		assertEquals("http://127.0.0.1/img/7/x.png", list.get(1).getBannerUrl());
		// A page whose image is written in another form keeps the banner's own image.
		assertEquals("/a/c.png", list.get(2).getBannerUrl());
		// Still the action of a local page, though its image was not taken from the page.
		assertEquals(304, list.get(2).getClickAction());

		// A feed that is not Ok, or has no effect type, gives no banners.
		assertEquals(0, parse(feed().put("Ok", "false")).getBannerCacheSize());
		BannersSequence noEffect = parse(removed(feed(), "EffectType"));
		assertEquals(0, noEffect.getBannerCacheSize());
		assertNull(noEffect.getEffectType());
	}

	/**
	 * JSONObject.remove edits the object in place; it is returned so the call can be nested in
	 * parse.
	 */
	private static JSONObject removed(JSONObject feed, String key) {
		feed.remove(key);
		return feed;
	}

	@Test
	public void dropsExpiredBannersAndOrdersByDates() throws Exception {
		// The last banner's expiration has passed, so it is dropped; the others expire far ahead.
		JSONObject feed = feed().put("Banners", new JSONArray()
				.put(banner("a", "2026-01-01T00:00:00+0000", "2099-01-01T00:00:00+0000"))
				.put(banner("b", "2026-03-01T00:00:00+0000", "2099-03-01T00:00:00+0000"))
				.put(banner("c", "2026-02-01T00:00:00+0000", "2099-02-01T00:00:00+0000").put("AlwaysOnTop", true))
				.put(banner("gone", "2020-01-01T00:00:00+0000", "2020-01-02T00:00:00+0200")));
		List<Banner> list = cached(parse(feed));
		assertEquals(Arrays.asList("a", "b", "c"), ids(list));

		// Newest start first; always-on-top banners go first and keep that order among themselves.
		Collections.sort(list, new StartDateComparator());
		// b starts latest, then c, then a.
		assertEquals(Arrays.asList("b", "c", "a"), ids(list));
		// Only c is always on top, so it moves first; Collections.sort is stable, so b stays ahead
		// of a.
		Collections.sort(list, new AlwaysOnTopComparator());
		assertEquals(Arrays.asList("c", "b", "a"), ids(list));
		// Soonest expiration first.
		Collections.sort(list, new ExpirationDateComparator());
		// a expires first, then c, then b.
		assertEquals(Arrays.asList("a", "c", "b"), ids(list));
		Collections.sort(list, new AlwaysOnTopComparator());
		assertEquals(Arrays.asList("c", "a", "b"), ids(list));

		// An expiration date in another form is not read; the banner stays, as one without it.
		feed.put("Banners", new JSONArray().put(banner("z", "2026-01-01T00:00:00+0000", "2099-01-01T00:00:00Z")));
		// The "Z" zone form is not parsed, so the banner is neither dropped nor rejected.
		assertEquals(Arrays.asList("z"), ids(cached(parse(feed))));
	}

	/**
	 * A minimal banner: id, an image path built from the id, and the two dates.
	 */
	private static JSONObject banner(String id, String start, String expiration) throws Exception {
		return new JSONObject().put("BannerId", id).put("BannerUrl", "/img/" + id + ".png")
				.put("StartDate", start).put("ExpirationDate", expiration);
	}

	@Test
	public void reportsTheClickedBanners() throws Exception {
		BannersSequence banners = parse(feed());
		banners.setApplicationId("prismaru-retail");
		banners.setReportStatistics(false);
		// With no clicks counted the report body is null, so nothing would be sent.
		assertNull(JsonReport.create(banners, false));

		Banner milk = banners.getBanner("0");
		milk.statistics.addClickCount(1);
		milk.statistics.addClickCount(1);
		banners.setReportStatistics(false);
		// Compared as text, so the key order of the generated JSON is part of the rule.
		assertEquals("{\"ApplicationId\":\"prismaru-retail\",\"Statistics\":[{\"ClickCount\":2,\"BannerId\":\"milk\"}]}",
				JsonReport.create(banners, false));

		// A landing page report carries the contexts.
		milk.setSourceContext("offers");
		milk.setTargetContext("bread");
		JSONObject entry = new JSONObject(JsonReport.create(banners, true)).getJSONArray("Statistics").getJSONObject(0);
		assertEquals("offers", entry.getString("SourceContext"));
		assertEquals("bread", entry.getString("TargetContext"));

		// A click after the report was taken stays for the next one.
		milk.statistics.addClickCount(1);
		// The third click came after the earlier report, so after the reset the count is 1, not 3.
		banners.resetStatistics();
		// A null application id leaves the "ApplicationId" key out of the body.
		banners.setApplicationId(null);
		banners.setReportStatistics(false);
		assertEquals("{\"Statistics\":[{\"ClickCount\":1,\"BannerId\":\"milk\"}]}", JsonReport.create(banners, false));

		// A landing page report counts the landing page clicks.
		Statistic statistic = new Statistic();
		statistic.addClickCount(2);
		statistic.addLandingPageClickCount(1);
		statistic.setReportStatistics(true);
		// With the report flag on, the landing page count of 1 is reported, not the 2 plain
		// clicks.
		assertEquals(1, statistic.getReportClickCount());

		// The report goes out whole, in UTF-8; a report that fails is kept whole.
		String report = "{\"Statistics\":[{\"ClickCount\":1,\"BannerId\":\"\u043c\u043e\u043b\u043e\u043a\u043e\"}]}";
		// Port 0 lets the system choose a free port, read back from the server's address below.
		HttpServer platform = AdPlatform.start(0, new File("stubs/server/ad-feed.json"));
		try {
			assertTrue(HttpRestClient.httpPostReport(report,
					"http://127.0.0.1:" + platform.getAddress().getPort() + "/advertising-mobile-services/adStatistics"));
			// REPORTS holds the bodies the server received; the last one must equal the sent text,
			// non-ASCII id included.
			assertEquals(report, AdPlatform.REPORTS.get(AdPlatform.REPORTS.size() - 1));
		} finally {
			platform.stop(0);
		}
		Context context = RuntimeEnvironment.getApplication();
		// One long report, 400 empty objects, about 1200 extra characters, and the shortest JSON
		// object; each must load back unchanged.
		for (String kept : Arrays.asList(report.replace("}]}", "}" + ",{}".repeat(400) + "]}"), "{}")) {
			ReportCache.saveReportToFile(context, "special_offers", kept);
			assertEquals(kept, ReportCache.loadReportFile(context, "special_offers"));
		}
	}

	@Test
	public void mmsCarriesItsAttachment() {
		// setup() drives the activity to resumed, so its started activities are recorded by the
		// shadow.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		CallSystemApplication.mms(activity, "content://mms/part/1", "+3581", "Sale");
		assertEquals(Uri.parse("content://mms/part/1"),
				shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void cancelledDownloadsFreeTheirSlots() throws Exception {
		// held counts the six downloads blocked in onError, gate releases them, last signals the
		// final download's failure.
		final CountDownLatch held = new CountDownLatch(6);
		final CountDownLatch gate = new CountDownLatch(1);
		final CountDownLatch last = new CountDownLatch(1);
		// Vector, as onError adds from several download threads at once.
		final List<Thread> running = new Vector<Thread>();
		DownloadManager manager = new DownloadManager() {
			public void onFinish(String adViewId, int validityTimeout) {
			}

			public void onOffline(String adViewId) {
			}

			// Runs on a download thread; blocking on the gate keeps that download's slot taken.
			public void onError(String adViewId) {
				if (adViewId.equals("last")) {
					last.countDown();
					return;
				}
				running.add(Thread.currentThread());
				held.countDown();
				try {
					gate.await();
				} catch (InterruptedException e) {
				}
			}
		};
		// Six downloads fail and hold every slot; six more wait and are cancelled before they run.
		Context context = RuntimeEnvironment.getApplication();
		// Port 1 refuses the connection, so each download that runs ends in onError.
		for (int i = 0; i < 12; i++) {
			manager.getBanners(context, sequence("v" + i));
		}
		assertTrue(held.await(30, TimeUnit.SECONDS));
		// Cancelled while all slots are held, so the six waiting downloads never start.
		manager.stopDownloadAll();
		gate.countDown();
		// Joining ensures the six blocked threads have left onError and freed their slots.
		for (Thread thread : running) {
			thread.join();
		}
		manager.getBanners(context, sequence("last"));
		// Times out if the cancelled downloads still held slots, as the new download would never
		// run.
		assertTrue(last.await(10, TimeUnit.SECONDS));
	}

	/** A sequence for an ad host that refuses the connection. */
	private static BannersSequence sequence(String adViewId) {
		BannersSequence banners = new BannersSequence();
		banners.setAdHost("http://127.0.0.1:1");
		banners.setApplicationId("prismaru-retail");
		banners.setAdViewId(adViewId);
		return banners;
	}

	@Test
	public void sizesTheBannerFromTheDeviceWidth() {
		BannersSequence banners = new BannersSequence();
		banners.setDeviceResolution("480*800");
		banners.setBannerRatio("6*1");
		assertEquals(480, banners.getBannerWidth());
		// The width is the device's 480; the height follows the 6 to 1 ratio, 480 / 6 = 80.
		assertEquals(80, banners.getBannerHeight());
	}
}
