/*
 * Drives the special offers screen end to end under Robolectric. Most tests open it from the cover
 * menu, then poll the main looper while the ad view downloads its feed from the local ad platform
 * on port 8091, through the AdService binder that setUp registers. To change what the platform
 * serves, a test restarts it on an edited copy of the feed or leaves it down. The tests then check
 * the grouped list, notices and toasts, click actions and reports, alarms, the image cache and the
 * service binding. mPlatform holds the current server for setUp, restartPlatform, the tests and
 * tearDown.
 */
package com.norlelor.asset.retailapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norlelor.asset.advertising.AdView;
import com.norlelor.asset.advertising.AdvancedAdView;
import com.norlelor.asset.advertising.InternalWebView;
import com.norlelor.asset.advertising.data.BannersSequence;
import com.norlelor.asset.advertising.data.ReportCache;
import com.norlelor.asset.advertising.service.AdService;
import com.norlelor.asset.advertising.ui.DefaultAdView;
import com.norlelor.asset.advertising.ui.PageFlipView;
import com.norlelor.asset.advertising.ui.PageSwipeView;
import com.norlelor.asset.advertising.ui.VerticalListView;
import com.norlelor.asset.advertising.ui.WebViewBanner;
import com.norlelor.asset.retailapp.shopping.ShoppingListAct;
import com.norlelor.asset.retailapp.ui.ActionBar;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import stubs.AdPlatform;

/**
 * The special offers screen, started from the cover menu, with the ad platform's stand-in at the
 * manifest's ADPLATFORM_HOST and the bound AdService run by the host.
 */
@RunWith(RobolectricTestRunner.class)
public class SpecialOffersActTest {

	/**
	 * Default feed served by the platform; restartPlatform reads it as the base for edited feeds
	 * and copies the images folder beside it.
	 */
	private static final File FEED = new File("stubs/server/ad-feed.json");
	/**
	 * The running platform server, or null after restartPlatform(null) has left it down; some
	 * tests also replace it directly with AdPlatform.start.
	 */
	private HttpServer mPlatform;

	@Before
	public void setUp() throws Exception {
		// Starts the app's backend, then the platform with the default feed; REPORTS is cleared so
		// each test counts only its own click reports.
		AppHost.startBackend();
		mPlatform = AdPlatform.start(8091, FEED);
		AdPlatform.REPORTS.clear();
		// The host runs the bound service, as a device would on bindService.
		Application app = RuntimeEnvironment.getApplication();
		// setComponentNameAndServiceForBindService makes every bindService for the AdService
		// component receive this created service's binder.
		AdService service = Robolectric.buildService(AdService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AdService.class),
				service.onBind(new Intent(app, AdService.class)));
	}

	@After
	public void tearDown() {
		// Null when a test ended with the platform down through restartPlatform(null).
		if (mPlatform != null) {
			mPlatform.stop(0);
		}
	}

	/**
	 * Stops the platform's stand-in and, with an edit, starts it again on a copy of the feed file
	 * changed by the edit, with the images beside it.
	 */
	private void restartPlatform(FeedEdit edit) throws Exception {
		// Port 8091 must be free before a new server binds it; nulling the field keeps tearDown
		// from stopping the same server again.
		if (mPlatform != null) {
			mPlatform.stop(0);
			mPlatform = null;
		}
		// With a null edit the platform stays down, which the tests use as a lost connection.
		if (edit != null) {
			JSONObject data = new JSONObject(new String(Files.readAllBytes(FEED.toPath()), StandardCharsets.UTF_8));
			// Only the special_offers ad view object reaches the edit, so edits work on keys such
			// as EffectType and Banners directly.
			edit.apply(data.getJSONObject("Adviews").getJSONObject("special_offers"));
			File images = new File("target/ad-feed-edited/images");
			images.mkdirs();
			// The edited feed is served from target/ad-feed-edited, so the images are copied
			// beside it; REPLACE_EXISTING lets later restarts overwrite earlier copies.
			for (File image : new File(FEED.getParentFile(), "images").listFiles()) {
				Files.copy(image.toPath(), new File(images, image.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			File feed = new File(images.getParentFile(), "ad-feed.json");
			Files.write(feed.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
			mPlatform = AdPlatform.start(8091, feed);
		}
	}

	/**
	 * Changes the given special_offers object in place before the feed is rewritten; it declares
	 * Exception so lambdas can call JSONObject methods that throw checked JSONException.
	 */
	private interface FeedEdit {
		void apply(JSONObject feed) throws Exception;
	}

	/** Opens the special offers from the cover screen's sliding menu. */
	private static SpecialOffersAct openFromCover() {
		// setup runs create, start and resume, so the sliding menu exists before its item is
		// clicked.
		CoverMainAct cover = Robolectric.buildActivity(CoverMainAct.class).setup().get();
		AppHost.menuItem(cover.findViewById(R.id.sliding_menu), R.id.menu_special_offers).performClick();
		// The click only records the intent; building SpecialOffersAct with it gives the screen
		// the extras the menu sets.
		Intent started = shadowOf(cover).getNextStartedActivity();
		return Robolectric.buildActivity(SpecialOffersAct.class, started).setup().get();
	}

	/** Runs the main looper until the condition holds, while the app's own threads work. */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls at most 500 times with 20 ms sleeps, about 10 seconds, idling the looper so that
		// work posted from worker threads runs; on timeout it returns without failing and leaves
		// the next assertion to report.
		for (int i = 0; i < 500 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// A final idle runs anything posted after the condition became true.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** What the ad list shows: group headings as text, banners as their banner ids. */
	private static List<String> shown(AdvancedAdView adView) {
		// The static list's first child holds the rows in display order.
		List<String> shown = new ArrayList<String>();
		VerticalListView list = adView.getStaticListView();
		ViewGroup container = (ViewGroup) list.getChildAt(0);
		for (int i = 0; i < container.getChildCount(); i++) {
			View child = container.getChildAt(i);
			// Banner rows carry an Integer tag that, as a string, keys the view's banner cache;
			// any other row is read as a heading TextView.
			shown.add(child.getTag() instanceof Integer
					? adView.getBanners().getBanner(child.getTag().toString()).getBannerId()
					: ((TextView) child).getText().toString());
		}
		return shown;
	}

	private static boolean moreEnabled(SpecialOffersAct activity) {
		// Tests wait on this as the sign that the list and its filter dialog are ready.
		return ((ActionBar) activity.findViewById(R.id.action_bar)).getActionMoreEnabled();
	}

	private static String notice(SpecialOffersAct activity) {
		TextView notice = (TextView) activity.findViewById(R.id.special_offer_notice);
		// A hidden notice counts as no notice, so waiting for a non-null result waits until the
		// screen shows one.
		return notice.getVisibility() == View.VISIBLE ? notice.getText().toString() : null;
	}

	private static View bannerView(AdvancedAdView adView, String bannerId) {
		ViewGroup container = (ViewGroup) adView.getStaticListView().getChildAt(0);
		for (int i = 0; i < container.getChildCount(); i++) {
			View child = container.getChildAt(i);
			if (child.getTag() instanceof Integer
					&& adView.getBanners().getBanner(child.getTag().toString()).getBannerId().equals(bannerId)) {
				return child;
			}
		}
		// A missing id fails with the whole shown list in the message.
		throw new AssertionError("no banner " + bannerId + " in " + shown(adView));
	}

	@Test
	public void showsTheAdListInGroups() throws Exception {
		SpecialOffersAct activity = openFromCover();
		final AdvancedAdView adView = (AdvancedAdView) activity.findViewById(R.id.ad1);
		// The static list is null until the feed has been shown, and shown() would fail on it.
		waitFor(() -> adView.getStaticListView() != null);

		// Groups by the tag values of the feed's group key, newest start first, then the banners
		// without tags; the expired banner is dropped.
		System.out.println("Special offers show: " + shown(adView));
		// Ten entries, three headings and seven banners; the offline case of
		// tellsTheScreenTheFeedStatus expects the same count.
		assertEquals(Arrays.asList("Home", "pan", "Food", "bread", "milk", "Others", "store", "call", "sms", "app"),
				shown(adView));
		// milk is an image banner whose picture has been loaded, and bread is a web banner that
		// loads its page from the platform.
		assertNotNull(((ImageView) bannerView(adView, "milk")).getDrawable());
		assertEquals("http://127.0.0.1:8091/advertising-mobile-services/pages/weekend-bread.html",
				shadowOf((WebViewBanner) bannerView(adView, "bread")).getLastLoadedUrl());
	}

	@Test
	public void tellsTheScreenTheFeedStatus() throws Exception {
		// Platform down and nothing stored: 403.
		restartPlatform(null);
		// No toast has been shown yet in this test, so the first toast is the connection error.
		SpecialOffersAct activity = openFromCover();
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(activity.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());

		// Online: 401, the feed is stored.
		mPlatform = AdPlatform.start(8091, FEED);
		// After the restart on the default feed, this second screen downloads the feed and stores
		// it.
		final SpecialOffersAct online = openFromCover();
		waitFor(() -> moreEnabled(online));
		assertTrue(moreEnabled(online));

		// Down again: 406 from the stored feed, with the list.
		restartPlatform(null);
		// This third screen gets no answer from the platform and uses the feed the previous screen
		// stored.
		final SpecialOffersAct offline = openFromCover();
		waitFor(() -> moreEnabled(offline));
		assertEquals(offline.getString(R.string.local_data), ShadowToast.getTextOfLatestToast());
		// The stored feed yields the same ten entries as the online list.
		assertEquals(10, shown((AdvancedAdView) offline.findViewById(R.id.ad1)).size());

		// A feed without EffectType, online (405) and then stored (405 too).
		restartPlatform(feed -> feed.remove("EffectType"));
		// The edited feed has no EffectType, so the screen shows the not_available notice instead
		// of a list.
		final SpecialOffersAct empty = openFromCover();
		waitFor(() -> notice(empty) != null);
		assertEquals(empty.getString(R.string.not_available), notice(empty));
		// With the platform down, the next screen reads the stored feed that lacks EffectType and
		// must show the same notice.
		restartPlatform(null);
		final SpecialOffersAct emptyOffline = openFromCover();
		waitFor(() -> notice(emptyOffline) != null);
		assertEquals(empty.getString(R.string.not_available), notice(emptyOffline));
	}

	@Test
	public void filtersByGroupAndProfile() throws Exception {
		// Profiles are set before the screen opens, because the first list is chosen from them.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("PROFILES_ID", "12*40").commit();
		final SpecialOffersAct activity = openFromCover();
		final AdvancedAdView adView = (AdvancedAdView) activity.findViewById(R.id.ad1);
		waitFor(() -> moreEnabled(activity));
		// With the user's profiles set, the first list shows the banners of those profiles.
		assertEquals(Arrays.asList("My interests", "bread", "pan"), shown(adView));

		// The more button shows a dialog by id, and the test then builds that dialog through the
		// two-argument onCreateDialog.
		activity.findViewById(R.id.action_bar_action_more).performClick();
		// Robolectric's showDialog asks only onCreateDialog(int); a device asks onCreateDialog(int,
		// Bundle), which the screen implements, and keeps the dialog for the next showDialog.
		Dialog dialog = activity.onCreateDialog(shadowOf(activity).getLastShownDialogId(), null);
		dialog.show();
		RadioGroup groups = (RadioGroup) dialog.findViewById(R.id.group);
		// The third radio of the group list is the Category tag group.
		assertEquals("Category", ((RadioButton) groups.getChildAt(2)).getText().toString());
		((RadioButton) groups.getChildAt(2)).setChecked(true);
		((RadioButton) dialog.findViewById(R.id.end)).setChecked(true);
		// Category with the end order gives Home, then Food with milk before bread, the reverse of
		// their order by start.
		dialog.findViewById(R.id.filter_button).performClick();
		assertEquals(Arrays.asList("Home", "pan", "Food", "milk", "bread"), shown(adView));

		activity.findViewById(R.id.action_bar_action_more).performClick();
		// The kept dialog still has the previous choices, so both radios are set again.
		dialog.show();
		((RadioButton) dialog.findViewById(R.id.show_all_raido)).setChecked(true);
		((RadioButton) dialog.findViewById(R.id.start)).setChecked(true);
		dialog.findViewById(R.id.filter_button).performClick();
		// Show all with the start order gives the same list as a first load without profiles.
		assertEquals(Arrays.asList("Home", "pan", "Food", "bread", "milk", "Others", "store", "call", "sms", "app"),
				shown(adView));

		activity.findViewById(R.id.action_bar_action_more).performClick();
		dialog.show();
		((RadioButton) dialog.findViewById(R.id.show_my_profiling)).setChecked(true);
		// Only the profile radio changes, and the start order chosen in the previous filter still
		// applies.
		dialog.findViewById(R.id.filter_button).performClick();
		assertEquals(Arrays.asList("My interests", "bread", "pan"), shown(adView));
	}

	@Test
	public void bannerClicksOpenTheirActions() throws Exception {
		SpecialOffersAct activity = openFromCover();
		AdvancedAdView adView = (AdvancedAdView) activity.findViewById(R.id.ad1);
		waitFor(() -> adView.getStaticListView() != null);

		bannerView(adView, "pan").performClick();
		// getNextStartedActivity removes the intent it returns, so each check sees only the intent
		// of the click just made.
		Intent web = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://127.0.0.1:8091/advertising-mobile-services/pages/weekend-bread.html", web.getDataString());

		bannerView(adView, "call").performClick();
		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertEquals("tel:+358401234567", call.getDataString());

		bannerView(adView, "sms").performClick();
		Intent sms = shadowOf(activity).getNextStartedActivity();
		// The SMS intent carries the number and text as extras, not in its data.
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertEquals("+358401234567", sms.getStringExtra("address"));
		assertEquals("OFFER", sms.getStringExtra("sms_body"));

		bannerView(adView, "bread").performClick();
		Intent html = shadowOf(activity).getNextStartedActivity();
		// The bread banner opens InternalWebView, which is built here to check that it loads the
		// page's HTML as data.
		InternalWebView page = Robolectric.buildActivity(InternalWebView.class, html).setup().get();
		assertEquals("<html><body><h1>Weekend bread</h1><p>Two loaves for one.</p></body></html>",
				shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data);
		// A tap whose finger moves a few pixels is a click too.
		View bread = bannerView(adView, "bread");
		// Down at (10, 10) and up at (13, 12) 80 ms later, a move of 3 and 2 pixels that the
		// banner still takes as a tap.
		bread.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		bread.dispatchTouchEvent(MotionEvent.obtain(0, 80, MotionEvent.ACTION_UP, 13, 12, 0));
		assertEquals(InternalWebView.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		bannerView(adView, "app").performClick();
		assertEquals(Uri.parse("market://details?id=ru.quanelin.prismaru"),
				shadowOf(activity).getNextStartedActivity().getData());

		// Without the maps app, navigation opens its store page.
		bannerView(adView, "store").performClick();
		assertEquals(Uri.parse("market://details?id=com.google.android.apps.maps"),
				shadowOf(activity).getNextStartedActivity().getData());

		bannerView(adView, "milk").performClick();
		// The looper is idled before the started intent is read, so work the milk click posted to
		// it has run.
		shadowOf(Looper.getMainLooper()).idle();
		Intent add = shadowOf(activity).getNextStartedActivity();
		assertEquals(ShoppingListAct.class.getName(), add.getComponent().getClassName());
		// The shopping list receives the product title taken from the banner.
		assertEquals("Milk 1 l", add.getStringExtra("title"));
	}

	@Test
	public void reportsClicksAndKeepsAFailedReport() throws Exception {
		SpecialOffersAct activity = openFromCover();
		AdvancedAdView adView = (AdvancedAdView) activity.findViewById(R.id.ad1);
		waitFor(() -> adView.getStaticListView() != null);

		View pan = bannerView(adView, "pan");
		// The click is counted, and a report is sent to the platform from another thread.
		pan.performClick();
		// Sent, and the view has heard of it and reset its counts.
		waitFor(() -> !AdPlatform.REPORTS.isEmpty()
				&& adView.getBanners().getBanner(pan.getTag().toString()).statistics.getClickCount() == 0);
		// The first report carries the application id and a single statistics entry, pan with a
		// count of 1.
		JSONObject report = new JSONObject(AdPlatform.REPORTS.get(0));
		assertEquals("prismaru-retail", report.getString("ApplicationId"));
		assertEquals("[{\"ClickCount\":1,\"BannerId\":\"pan\"}]", report.getJSONArray("Statistics").toString());

		// The platform is down: the next report is kept.
		restartPlatform(null);
		// With no server on 8091 the report for call can't be sent and is written to the
		// special_offers report file.
		bannerView(adView, "call").performClick();
		// Waiting for a non-blank file, not only for its presence, lets the parse below read a
		// whole report.
		waitFor(() -> ReportCache.findCachedReport(activity, "special_offers")
				&& ReportCache.loadReportFile(activity, "special_offers").trim().length() > 0);
		assertEquals("[{\"ClickCount\":1,\"BannerId\":\"call\"}]", new JSONObject(
				ReportCache.loadReportFile(activity, "special_offers").trim()).getJSONArray("Statistics").toString());

		// Back up: the kept report goes with the next one, and its file is gone.
		mPlatform = AdPlatform.start(8091, FEED);
		// Three reports in all: pan from earlier, then the kept call report and the new sms
		// report.
		bannerView(adView, "sms").performClick();
		waitFor(() -> AdPlatform.REPORTS.size() == 3 && !ReportCache.findCachedReport(activity, "special_offers"));
		assertFalse(ReportCache.findCachedReport(activity, "special_offers"));
		// The kept report is matched anywhere in the list, so the order of arrival doesn't matter.
		assertTrue(AdPlatform.REPORTS.stream().anyMatch(r -> r.trim().equals(
				"{\"ApplicationId\":\"prismaru-retail\",\"Statistics\":[{\"ClickCount\":1,\"BannerId\":\"call\"}]}")));
	}

	@Test
	public void refreshesTheFeedWhenTheAlarmGoesOff() throws Exception {
		// Profile 12 is the one the edited feed gives its only banner.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("PROFILES_ID", "12").commit();
		SpecialOffersAct activity = openFromCover();
		final AdvancedAdView adView = (AdvancedAdView) activity.findViewById(R.id.ad1);
		waitFor(() -> adView.getStaticListView() != null);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		// The next update alarm is due about ten minutes ahead: 600000 ms, within a 60000 ms
		// margin.
		assertEquals(600000, alarm.getTriggerAtMs() - System.currentTimeMillis(), 60000);

		// The platform now has only the first banner, of the user's profile.
		restartPlatform(feed -> {
			JSONArray banners = feed.getJSONArray("Banners");
			// Keeps only banner 0 and gives it ProfileIds [12], which matches the user's profile.
			feed.put("Banners", new JSONArray().put(banners.getJSONObject(0).put("ProfileIds", new JSONArray().put(12))));
		});
		// Sending the alarm's PendingIntent makes the view fetch the edited feed.
		alarm.operation.send();
		// A cache of one banner shows the new feed has replaced the old one of seven.
		waitFor(() -> adView.getBanners().getBannerCacheSize() == 1);
		assertEquals(Arrays.asList("Food", "milk"), shown(adView));

		// "My interests" filters the new feed, and a tap runs that banner's own action.
		activity.findViewById(R.id.action_bar_action_more).performClick();
		Dialog dialog = activity.onCreateDialog(shadowOf(activity).getLastShownDialogId(), null);
		dialog.show();
		((RadioButton) dialog.findViewById(R.id.show_my_profiling)).setChecked(true);
		((RadioButton) dialog.findViewById(R.id.start)).setChecked(true);
		dialog.findViewById(R.id.filter_button).performClick();
		// Only milk is left, and it matches profile 12.
		assertEquals(Arrays.asList("My interests", "milk"), shown(adView));
		bannerView(adView, "milk").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Milk 1 l", shadowOf(activity).getNextStartedActivity().getStringExtra("title"));
	}

	@Test
	public void tellsTheScreenWhenAFilterFindsNothing() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("PROFILES_ID", "40").commit();
		final SpecialOffersAct activity = openFromCover();
		waitFor(() -> notice(activity) != null);
		// With profile 40 alone, the first list finds no banner, so the screen shows the
		// no_preffered_available notice.
		assertEquals(activity.getString(R.string.no_preffered_available), notice(activity));

		// No banner has a tag of the group "Brand".
		activity.findViewById(R.id.action_bar_action_more).performClick();
		Dialog dialog = activity.onCreateDialog(shadowOf(activity).getLastShownDialogId(), null);
		dialog.show();
		RadioGroup groups = (RadioGroup) dialog.findViewById(R.id.group);
		// The fourth radio of the group list is Brand.
		assertEquals("Brand", ((RadioButton) groups.getChildAt(3)).getText().toString());
		((RadioButton) groups.getChildAt(3)).setChecked(true);
		((RadioButton) dialog.findViewById(R.id.start)).setChecked(true);
		dialog.findViewById(R.id.filter_button).performClick();
		// The looper is idled before the notice set by the filter is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(activity.getString(R.string.not_available), notice(activity));
	}

	@Test
	public void trimsTheImageCacheOfTheAdView() throws Exception {
		// An old image of 1 MiB is in the ad view's image folder.
		File old = new File(RuntimeEnvironment.getApplication().getDir("special_offers", 0), "images_old.png");
		// 1 MiB of zero bytes, dated back so it counts as old when the view trims its image cache
		// while loading.
		Files.write(old.toPath(), new byte[1024 * 1024]);
		// 86400000 ms is 24 hours.
		old.setLastModified(System.currentTimeMillis() - 86400000L);
		SpecialOffersAct activity = openFromCover();
		AdvancedAdView adView = (AdvancedAdView) activity.findViewById(R.id.ad1);
		waitFor(() -> adView.getStaticListView() != null);
		// By the time the list is shown, the trim has deleted the file.
		assertFalse(old.exists());
	}

	@Test
	public void showsTheModeTheFeedNames() throws Exception {
		// Mode, view, banners in it: the activated mode shows one banner at a time.
		Object[][] modes = { { "SWIPEABLE", PageSwipeView.class, 7 }, { "FLIPPABLE", PageFlipView.class, 7 },
				{ "TIMERED_FADE_IN_OUT", DefaultAdView.class, 7 }, { "CHANGE_WHEN_ACTIVATED", DefaultAdView.class, 1 } };
		// Each mode restarts the platform with its EffectType and opens a fresh screen.
		for (final Object[] mode : modes) {
			restartPlatform(feed -> feed.put("EffectType", mode[0]));
			final SpecialOffersAct activity = openFromCover();
			final AdvancedAdView adView = (AdvancedAdView) activity.findViewById(R.id.ad1);
			waitFor(() -> moreEnabled(activity));
			// The ad view's first child is the mode's view, and its child count is the number of
			// banners it holds: 7 for three modes, 1 for CHANGE_WHEN_ACTIVATED.
			assertEquals(mode[1], adView.getChildAt(0).getClass());
			assertEquals(mode[2], ((ViewGroup) adView.getChildAt(0)).getChildCount());
		}
	}

	@Test
	public void sortsBannersOfEqualDatesInFeedOrder() throws Exception {
		// 36 more banners without tags, like "app", starting on three days.
		restartPlatform(feed -> {
			JSONArray banners = feed.getJSONArray("Banners");
			for (int i = 0; i < 36; i++) {
				// Copies banner 7, app, as a0 to a35 with start days 1, 2 and 3 in turn: a0 on day
				// 1, a1 on day 2, a2 on day 3, a3 on day 1 again.
				banners.put(new JSONObject(banners.getJSONObject(7).toString()).put("BannerId", "a" + i)
						.put("StartDate", "2026-01-0" + (1 + i % 3) + "T08:00:00+0000"));
			}
		});
		final SpecialOffersAct activity = openFromCover();
		AdvancedAdView adView = (AdvancedAdView) activity.findViewById(R.id.ad1);
		waitFor(() -> moreEnabled(activity));
		// Newest start first, banners of one day in feed order ("app" starts on the first day).
		List<String> byStart = new ArrayList<String>(Arrays.asList("store", "call", "sms"));
		// Expected order after store, call and sms: the day 3 copies a2, a5 … a35, then the day 2
		// copies a1, a4 …, then app followed by the day 1 copies a0, a3 ….
		for (int day = 2; day >= 0; day--) {
			if (day == 0) {
				byStart.add("app");
			}
			for (int i = day; i < 36; i += 3) {
				byStart.add("a" + i);
			}
		}
		List<String> shown = shown(adView);
		// Only the entries after the Others heading are compared.
		assertEquals(byStart, shown.subList(shown.indexOf("Others") + 1, shown.size()));

		// Soonest expiration first: "app" and its copies, in feed order.
		activity.findViewById(R.id.action_bar_action_more).performClick();
		Dialog dialog = activity.onCreateDialog(shadowOf(activity).getLastShownDialogId(), null);
		dialog.show();
		((RadioButton) dialog.findViewById(R.id.show_all_raido)).setChecked(true);
		((RadioButton) dialog.findViewById(R.id.end)).setChecked(true);
		dialog.findViewById(R.id.filter_button).performClick();
		// app and its copies share one end date and keep feed order; sms, call and store follow
		// after them.
		List<String> byExpiration = new ArrayList<String>(Arrays.asList("app"));
		for (int i = 0; i < 36; i++) {
			byExpiration.add("a" + i);
		}
		byExpiration.addAll(Arrays.asList("sms", "call", "store"));
		shown = shown(adView);
		assertEquals(byExpiration, shown.subList(shown.indexOf("Others") + 1, shown.size()));
	}

	@Test
	public void eachAdViewGetsItsOwnUpdateAlarm() throws Exception {
		// The platform has the feed for a second ad view too (restartPlatform put the images there).
		restartPlatform(feed -> { });
		JSONObject data = new JSONObject(new String(Files.readAllBytes(FEED.toPath()), StandardCharsets.UTF_8));
		// The special_offers object is also stored under the key other, so the platform serves
		// both ad view ids.
		data.getJSONObject("Adviews").put("other", data.getJSONObject("Adviews").get("special_offers"));
		File feed = new File("target/ad-feed-edited/ad-feed.json");
		Files.write(feed.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
		// The platform is restarted so that it serves the rewritten file.
		mPlatform.stop(0);
		mPlatform = AdPlatform.start(8091, feed);

		SpecialOffersAct activity = openFromCover();
		// A second ad view of the layout, under an id of its own.
		AdvancedAdView other = (AdvancedAdView) activity.getLayoutInflater().inflate(R.layout.special_offers, null)
				.findViewById(R.id.ad1);
		((ViewGroup) other.getParent()).removeView(other);
		((AdView) other).mAdViewId = "other";
		// The field and the banner sequence both take the new id before requestAd starts the
		// download for it.
		other.getBanners().setAdViewId("other");
		other.requestAd("user", "password");
		activity.addContentView(other, new ViewGroup.LayoutParams(100, 100));
		AdvancedAdView adView = (AdvancedAdView) activity.findViewById(R.id.ad1);
		waitFor(() -> adView.getStaticListView() != null && other.getStaticListView() != null);
		List<String> alarmed = new ArrayList<String>();
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) activity.getSystemService(
				Context.ALARM_SERVICE)).getScheduledAlarms()) {
			// The adViewId extra of each alarm's saved intent names the view the alarm updates.
			alarmed.add(shadowOf(alarm.operation).getSavedIntent().getStringExtra("adViewId"));
		}
		Collections.sort(alarmed);
		// Sorting removes any dependence on alarm order; the result shows one alarm per view.
		assertEquals(Arrays.asList("other", "special_offers"), alarmed);
	}

	@Test
	public void unbindsTheServiceWhenTheViewGoesAfterTheServiceDied() throws Exception {
		SpecialOffersAct activity = openFromCover();
		AdvancedAdView adView = (AdvancedAdView) activity.findViewById(R.id.ad1);
		waitFor(() -> adView.getStaticListView() != null);
		Application app = RuntimeEnvironment.getApplication();
		// The first bound connection is taken as the ad view's binding to AdService.
		ServiceConnection connection = shadowOf(app).getBoundServiceConnections().get(0);
		// The service's process dies, then the view leaves its window.
		connection.onServiceDisconnected(new ComponentName(app, AdService.class));
		((ViewGroup) adView.getParent()).removeView(adView);
		// Leaving the window must still unbind the connection whose service was reported
		// disconnected.
		assertTrue(shadowOf(app).getUnboundServiceConnections().contains(connection));
	}

	@Test
	public void servesAViewRegisteredWithoutACallback() throws Exception {
		// The binder is cast to the service interface and called directly, with no activity or
		// view involved.
		AdService.ITietoAdService service = (AdService.ITietoAdService) Robolectric.buildService(AdService.class)
				.create().get().onBind(new Intent());
		// Registers special_offers with null callbacks.
		service.registerCallback("special_offers", null, null);
		BannersSequence banners = new BannersSequence();
		banners.setAdViewId("special_offers");
		banners.setApplicationId("prismaru-retail");
		banners.setAdHost("http://127.0.0.1:8091");
		// The download thread ends without an uncaught exception.
		List<Throwable> crashes = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		// Records the threads alive before the call, so the ones getBanners starts can be found
		// and joined.
		Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		service.getBanners(banners);
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(thread)) {
				// Waits up to 10 seconds for each new thread.
				thread.join(10000);
			}
		}
		// The previous handler is restored before the assertion, so a failure doesn't leave this
		// one installed.
		Thread.setDefaultUncaughtExceptionHandler(handler);
		assertEquals(Collections.emptyList(), crashes);
	}
}
