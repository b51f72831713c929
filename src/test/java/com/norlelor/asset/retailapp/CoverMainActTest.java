/*
 * Drives the launcher activity CoverMainAct under Robolectric against the backend that
 * AppHost.startBackend brings up, checking its sliding menu, the push registration and location
 * work its start queues, the menu's delayed opening and key handling, the store locator's
 * fallbacks and the feedback choice. Each test builds a new activity with setup(), so onCreate,
 * onStart and onResume have run before any assertion. Started services and activities are read
 * from the shadow application's and shadow activity's queues, and most reads pop entries.
 * NotificationHost.newProcess runs before each test and AppHost.leaveCovers after it.
 */
package com.norlelor.asset.retailapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norlelor.asset.retailapp.catalog.ProductCatalogAct;
import com.norlelor.asset.retailapp.locator.MapViewAct;
import com.norlelor.asset.retailapp.profiling.ProfilingAct;
import com.norlelor.asset.retailapp.providers.locations.Locations;
import com.norlelor.asset.retailapp.providers.products.Catalog;
import com.norlelor.asset.retailapp.shopping.ShoppingListAct;
import com.norlelor.asset.retailapp.stores.StoreListAct;
import com.norlelor.asset.retailapp.ui.SlidingMenu;
import com.norlelor.asset.retailapp.utils.Cache;
import com.norlelor.ms.notification.NotificationHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The app's start: the launcher activity and its sliding menu.
 */
@RunWith(RobolectricTestRunner.class)
public class CoverMainActTest {

	/**
	 * Runs before each test. startRegistersPushAndKeepsARegistration calls newProcess again
	 * partway through for its second launch.
	 */
	@Before
	public void resetNotification() throws Exception {
		NotificationHost.newProcess();
	}

	/**
	 * JUnit runs this after each test, including a test that failed.
	 */
	@After
	public void leaveCovers() throws Exception {
		AppHost.leaveCovers();
	}

	/**
	 * Depth-first walk that collects, in layout order, the text of each TextView whose tag is a
	 * MenuItem, and treats these as the menu's entries. A tagged TextView is not descended into.
	 * Any other view that is not a ViewGroup is skipped, so the list order is the order the
	 * assertion compares against.
	 */
	private static void menuTitles(View view, List<String> titles) {
		if (view instanceof TextView && view.getTag() instanceof MenuItem) {
			titles.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				menuTitles(((ViewGroup) view).getChildAt(i), titles);
			}
		}
	}

	@Test
	public void startsOnTheCoverScreen() throws Exception {
		// The backend is started before setup(), so anything that onCreate or onResume reaches for
		// already finds it up.
		AppHost.startBackend();
		ActivityController<CoverMainAct> controller = Robolectric.buildActivity(CoverMainAct.class).setup();
		CoverMainAct activity = controller.get();
		// The count is only logged; running the services still lets their effects land before the
		// menu is read.
		System.out.println("Ran " + AppHost.runStartedServices() + " started service(s)");

		SlidingMenu menu = (SlidingMenu) activity.findViewById(R.id.sliding_menu);
		List<String> titles = new ArrayList<String>();
		menuTitles(menu, titles);
		System.out.println("CoverMainAct shows its sliding menu: " + titles);
		// The eight expected titles in layout order. Feedback sits between store locator and
		// settings, and the store list comes after settings.
		assertEquals(Arrays.asList(activity.getString(R.string.special_offers),
				activity.getString(R.string.product_catalog), activity.getString(R.string.shopping_list),
				activity.getString(R.string.store_locator), activity.getString(R.string.feedback),
				activity.getString(R.string.menu_setting), activity.getString(R.string.store_list),
				activity.getString(R.string.profiling)), titles);
	}

	/** The actions of the services that the start asked for. */
	private static List<String> startedServiceActions() {
		// Pops queued started-service intents until getNextStartedService returns null, so a later
		// call sees only services started after this one. Each entry is "package action", so one
		// string checks both the target package and the action.
		List<String> actions = new ArrayList<String>();
		Intent intent;
		while ((intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			actions.add(intent.getPackage() + " " + intent.getAction());
		}
		return actions;
	}

	/**
	 * Two launches. First, with nothing stored, the start must queue REGISTER to the gsf package.
	 * Then, after a new notification process with a stored guid and no registration under way, the
	 * start must not queue UNREGISTER.
	 */
	@Test
	public void startRegistersPushAndKeepsARegistration() throws Exception {
		AppHost.startBackend();
		Robolectric.buildActivity(CoverMainAct.class).setup();
		// This drains the queue, so the check after the second launch sees only that launch's
		// intents.
		assertTrue(startedServiceActions().contains("com.google.android.gsf com.google.android.c2dm.intent.REGISTER"));

		// A device registered in an earlier run stays registered.
		NotificationHost.newProcess();
		// Writes a registration as an earlier run would have left it: a guid, with
		// regUnregInProgress false. commit() writes synchronously, so the next launch reads it.
		RuntimeEnvironment.getApplication().getSharedPreferences("NotificationPrefs", Context.MODE_PRIVATE)
				.edit().putString("guid", "guid-1").putBoolean("regUnregInProgress", false).commit();
		Robolectric.buildActivity(CoverMainAct.class).setup();
		List<String> actions = startedServiceActions();
		// On failure the message shows the whole action list.
		assertFalse(actions.toString(), actions.contains("com.google.android.gsf com.google.android.c2dm.intent.UNREGISTER"));
	}

	/** The maps app of the store locator, as the host would have it installed. */
	static void installMapsApp() {
		// Adds a maps activity to the shadow package manager with an ACTION_VIEW, DEFAULT filter
		// for http URLs on maps.google.com, so such an intent resolves to it. The store locator
		// tests open the map only after this has run.
		ShadowPackageManager pm = Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		ComponentName maps = new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
		pm.addActivityIfNotPresent(maps);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("http");
		filter.addDataAuthority("maps.google.com", null);
		pm.addIntentFilterForActivity(maps, filter);
	}

	/**
	 * Covers the menu's whole life: the automatic opening after the locations sync, each entry's
	 * target, MENU toggling, then Back first closing the menu and then finishing while clearing
	 * the catalog tables and the image cache.
	 */
	@Test
	public void menuOpensScreensTogglesOpensAfterSyncAndBackLeaves() throws Exception {
		AppHost.startBackend();
		installMapsApp();
		ActivityController<CoverMainAct> controller = Robolectric.buildActivity(CoverMainAct.class).setup();
		CoverMainAct activity = controller.get();
		SlidingMenu menu = (SlidingMenu) activity.findViewById(R.id.sliding_menu);

		// The locations sync reports done; the menu opens by itself 3 s later.
		AppHost.runStartedServices();
		// Idling delivers what the sync reported, yet the menu must still be closed, because its
		// opening is delayed.
		ShadowLooper.idleMainLooper();
		assertFalse(menu.isOpened());
		// Polls at most 50 rounds. Each round sleeps 100 ms of real time, then advances the looper
		// clock by 1 s, so the 3 s delay passes within a few rounds while work on other threads
		// gets time to post back. The loop stops early once the menu is open.
		for (int i = 0; i < 50 && !menu.isOpened(); i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		}
		assertTrue(menu.isOpened());

		// items and screens are parallel arrays: entry i must start screens[i]. Feedback is left
		// out because it shows a dialog, which is checked separately.
		int[] items = { R.id.menu_special_offers, R.id.menu_product_catalog, R.id.menu_shopping_list,
				R.id.menu_store_locator, R.id.menu_setting, R.id.menu_store_list, R.id.menu_profiling };
		Class<?>[] screens = { SpecialOffersAct.class, ProductCatalogAct.class, ShoppingListAct.class,
				MapViewAct.class, SettingAct.class, StoreListAct.class, ProfilingAct.class };
		for (int i = 0; i < items.length; i++) {
			AppHost.menuItem(menu, items[i]).performClick();
			// getNextStartedActivity pops the intent, so each click is checked only against what
			// it started.
			assertEquals(screens[i].getName(), Shadows.shadowOf(activity).getNextStartedActivity()
					.getComponent().getClassName());
		}
		AppHost.menuItem(menu, R.id.menu_feedback).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		// MENU closes and opens the menu, Back closes it, then leaves and clears the catalog.
		activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		// Advancing the clock 1 s after each key press lets any delayed close or open that the
		// menu posted run before isOpened is read.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertFalse(menu.isOpened());
		activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(menu.isOpened());
		// With the menu open, Back only closes it, and the activity keeps running.
		activity.onBackPressed();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertFalse(menu.isOpened());
		assertFalse(activity.isFinishing());

		// Puts one category, one product and one cached bitmap in place, so the second Back has
		// something to clear.
		ContentValues category = new ContentValues();
		category.put(Catalog.Categories.ID, "c1");
		activity.getContentResolver().insert(Catalog.Categories.getContentUri(activity.getPackageName(), "c1", false), category);
		ContentValues product = new ContentValues();
		product.put(Catalog.Products.ID, "p1");
		activity.getContentResolver().insert(Catalog.Products.getProductsContentUri(activity.getPackageName(), "p1", false), product);
		Cache.getInstance(activity).setBitmap("http://127.0.0.1:8090/images/a.png", Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888));
		activity.onBackPressed();
		// With the menu closed, Back finishes the activity. Nothing is idled before the checks, so
		// the clearing must be done by the time onBackPressed returns.
		assertTrue(activity.isFinishing());
		assertNull(Cache.getInstance(activity).getBitmap("http://127.0.0.1:8090/images/a.png", false));
		// Opens the products database file directly, read-only, bypassing the provider. Counts are
		// never negative, so the sum is 0 only if both tables are empty.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("products").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		assertEquals(0, DatabaseUtils.queryNumEntries(db, "categories") + DatabaseUtils.queryNumEntries(db, "products"));
		db.close();
	}

	/**
	 * Checks the start's location work. The last GPS fix sets the activity's position. A sync
	 * intent carries the backend settings. A later network fix queues a distance calculation whose
	 * result lands in the locations provider. The statistics session counter is stored.
	 */
	@Test
	public void startUpSyncsLocationsCalculatesDistancesAndStartsASession() throws Exception {
		AppHost.startBackend();
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// The network provider is enabled so a later fix can come from it. The last known GPS fix
		// is what the start reads as its position.
		Shadows.shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Shadows.shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(LocationManager.GPS_PROVIDER, 55.75, 37.62));
		CoverMainAct activity = Robolectric.buildActivity(CoverMainAct.class).setup().get();
		assertEquals(55.75, activity.mLatitude, 0);
		assertEquals(37.62, activity.mLongitude, 0);

		// peek leaves the intent queued, so runStartedServices below still runs the sync.
		Intent sync = Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
		assertEquals(Intent.ACTION_SYNC, sync.getAction());
		assertEquals(1, sync.getIntExtra("cid", 0));
		assertEquals("http://127.0.0.1:8090", sync.getStringExtra("address"));
		assertEquals("retail", sync.getStringExtra("username"));
		assertEquals("retail", sync.getStringExtra("password"));
		assertEquals(3600, sync.getIntExtra("validity_period", 0));
		assertTrue(sync.getBooleanExtra("sync_now", false));
		// Runs the queued sync so that the locations, including st-001 queried below, are in the
		// provider before the calculation.
		AppHost.runStartedServices();

		// A network fix starts the distance calculation from the new position.
		Location fix = location(LocationManager.NETWORK_PROVIDER, 59.93, 30.31);
		// simulateLocation hands the fix to the registered listeners. Idling lets the activity's
		// handling run and queue CALCULATE.
		Shadows.shadowOf(lm).simulateLocation(fix);
		ShadowLooper.idleMainLooper();
		Intent calculate = Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
		assertEquals("com.norlelor.locations.action.CALCULATE", calculate.getAction());
		assertEquals(59.93, calculate.getDoubleExtra("latitude", 0), 0);
		AppHost.runStartedServices();
		Cursor cursor = activity.getContentResolver().query(Locations.getContentUri(activity.getPackageName()),
				new String[] { Locations.DISTANCE }, Locations.ID + "=?", new String[] { "st-001" }, null);
		assertTrue(cursor.moveToFirst());
		float[] meters = new float[1];
		// Recomputes the expected distance from the fix to 55.7558, 37.6173 with the platform's
		// own formula. The 1 m tolerance absorbs float rounding as the value passes through the
		// database.
		Location.distanceBetween(59.93, 30.31, 55.7558, 37.6173, meters);
		assertEquals(meters[0], cursor.getDouble(0), 1);
		cursor.close();

		// The resume after onCreate started the statistics session; the backend took it (1, else 2).
		SharedPreferences session = activity.getSharedPreferences("CHARGING_SAVE", 0);
		// The counter appears without any looper idling, so the test polls real time, up to 50 ×
		// 100 ms, instead of reading once.
		for (int i = 0; i < 50 && !session.contains("SESSION_COUNTER"); i++) {
			Thread.sleep(100);
		}
		assertEquals(1, session.getInt("SESSION_COUNTER", 0));
	}

	/**
	 * Builds a fix stamped with the current wall-clock time. Only provider, latitude and longitude
	 * are set besides the time.
	 */
	private static Location location(String provider, double latitude, double longitude) {
		Location location = new Location(provider);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	/**
	 * With no maps app installed, the intent goes to the app store, and the maps intent is used
	 * only once installMapsApp makes it resolve. Before any fix, the map opens at 55.7558, 37.6173
	 * with location type "user".
	 */
	@Test
	public void storeLocatorOpensTheMapOnlyWhenTheMapsAppResolves() throws Exception {
		AppHost.startBackend();
		CoverMainAct activity = Robolectric.buildActivity(CoverMainAct.class).setup().get();
		ShadowActivity shadow = Shadows.shadowOf(activity);
		// Without the maps app and without an app store, nothing opens.
		Shadows.shadowOf(activity.getApplication()).checkActivities(true);
		activity.launchStoreLocator(null);
		assertNull(shadow.getNextStartedActivity());
		// checkActivities(true) above makes the shadow application refuse intents that resolve to
		// no activity, so nothing was recorded. With the check off, the market intent is recorded
		// as started.
		Shadows.shadowOf(activity.getApplication()).checkActivities(false);
		activity.launchStoreLocator(null);
		Intent market = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.google.android.apps.maps", market.getDataString());

		installMapsApp();
		activity.launchStoreLocator(null);
		Intent map = shadow.getNextStartedActivity();
		assertEquals(MapViewAct.class.getName(), map.getComponent().getClassName());
		assertEquals(55.7558, map.getDoubleExtra("latitude", 0), 0);
		assertEquals(37.6173, map.getDoubleExtra("longitude", 0), 0);
		assertEquals("user", map.getStringExtra("location_type"));

		// A fix passed straight to onLocationChanged replaces the position used for the next map
		// intent.
		activity.onLocationChanged(location(LocationManager.NETWORK_PROVIDER, 59.93, 30.31));
		activity.launchStoreLocator(null);
		map = shadow.getNextStartedActivity();
		assertEquals(59.93, map.getDoubleExtra("latitude", 0), 0);
		assertEquals(30.31, map.getDoubleExtra("longitude", 0), 0);
	}

	/**
	 * mFeedbackCfg chooses the path. As the activity starts, the menu entry shows a dialog whose
	 * item 0 leads to e-mail and item 1 to FeedbackAct. "email" and "web" skip the dialog, and an
	 * unknown value starts nothing.
	 */
	@Test
	public void feedbackFollowsTheConfiguredMethod() throws Exception {
		AppHost.startBackend();
		CoverMainAct activity = Robolectric.buildActivity(CoverMainAct.class).setup().get();
		ShadowActivity shadow = Shadows.shadowOf(activity);
		SlidingMenu menu = (SlidingMenu) activity.findViewById(R.id.sliding_menu);

		// "user": the dialog lets the user pick e-mail or the web page.
		AppHost.menuItem(menu, R.id.menu_feedback).performClick();
		// The e-mail intent is wrapped in ACTION_CHOOSER, so the ACTION_SEND intent is read back
		// from the chooser's EXTRA_INTENT.
		Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		Intent chooser = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("feedback@retail.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Feedback", email.getStringExtra(Intent.EXTRA_SUBJECT));
		AppHost.menuItem(menu, R.id.menu_feedback).performClick();
		Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		assertEquals(FeedbackAct.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

		activity.mFeedbackCfg = "email";
		activity.launchFeedback(null);
		assertEquals(Intent.ACTION_CHOOSER, shadow.getNextStartedActivity().getAction());
		activity.mFeedbackCfg = "web";
		activity.launchFeedback(null);
		assertEquals(FeedbackAct.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		activity.mFeedbackCfg = "fax";
		activity.launchFeedback(null);
		assertNull(shadow.getNextStartedActivity());
	}
}
