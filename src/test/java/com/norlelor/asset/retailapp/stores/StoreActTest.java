/*
 * Robolectric tests of the store details screen, StoreAct, and its fragment. The first test
 * reaches the screen the way the app does: StoresHost.startCover syncs the stores and hands in a
 * location fix, then Launcher.showStore queues the intent on the cover screen. The other tests
 * insert a row into the locations provider and start StoreAct with that id. Each test then reads
 * the views, or clicks action rows and reads the intents they start. The provider rows and the
 * static BaseActivity.BASE_URL are shared between the tests in a run.
 */
package com.norlelor.asset.retailapp.stores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.norlelor.asset.retailapp.AppHost;
import com.norlelor.asset.retailapp.CoverMainAct;
import com.norlelor.asset.retailapp.R;
import com.norlelor.asset.retailapp.providers.locations.Locations;
import com.norlelor.asset.retailapp.ui.BaseActivity;
import com.norlelor.asset.retailapp.utils.Launcher;
import com.norlelor.statistics.module.Statistics;

import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import stubs.RetailBackend;

/**
 * Store details: StoreAct started by Launcher.showStore, with its StoreFragment.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreActTest {

	/**
	 * JUnit runs this after every test, whether the test passed or failed.
	 */
	@After
	public void leaveCovers() throws Exception {
		AppHost.leaveCovers();
	}

	/**
	 * Puts the id under STORE_ID and builds StoreAct directly, without the cover screen; setup()
	 * takes the activity through create, start and resume and makes it visible, so the fragment's
	 * views exist when the test reads them.
	 */
	private static StoreAct showStore(String id) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), StoreAct.class);
		intent.putExtra(StoreAct.STORE_ID, id);
		return Robolectric.buildActivity(StoreAct.class, intent).setup().get();
	}

	/** Clicks the action row at index and returns the activity it starts. */
	private static Intent clickAction(StoreAct store, int index) {
		((ViewGroup) store.findViewById(R.id.detail_action_list)).getChildAt(index).performClick();
		// Robolectric records started intents instead of starting them; this pops the oldest one
		// not yet read, so each click must be read before the next one.
		return Shadows.shadowOf(store).getNextStartedActivity();
	}

	/**
	 * Only these five columns are put, so a store inserted here has no phone, site or mail value,
	 * and its action list is shorter than a synced store's.
	 */
	private static void insertStore(String id, String openingTimes) {
		ContentValues store = new ContentValues();
		store.put("_id", id);
		store.put("name", "Store " + id);
		store.put("opening_times", openingTimes);
		// The app link uses the vk scheme and the browser link is plain http; the package manager
		// decides which of the two the social row opens.
		store.put("facebookAppUrl", "vk://vk.com/" + id);
		store.put("facebookBrowserUrl", "http://vk.com/" + id);
		RuntimeEnvironment.getApplication().getContentResolver().insert(
				Locations.getContentUri(RuntimeEnvironment.getApplication().getPackageName()), store);
	}

	@Test
	public void showsTheStoreAndStartsItsActions() throws Exception {
		// Each test uses its own point, because the same point is skipped a second time in one
		// run.
		CoverMainAct cover = StoresHost.startCover(55.737, 37.59);
		// Launcher only queues the intent on the cover, so StoreAct is built from that intent and
		// receives exactly the extras Launcher put.
		Launcher.showStore(cover, "st-001");
		StoreAct store = Robolectric.buildActivity(StoreAct.class, Shadows.shadowOf(cover).getNextStartedActivity())
				.setup().get();

		assertEquals("Магазин на Тверской", ((TextView) store.findViewById(R.id.detail_name)).getText().toString());
		// The two service items come from the data that startCover synced for st-001.
		assertEquals(2, ((ViewGroup) store.findViewById(R.id.service_items)).getChildCount());
		ImageView image = (ImageView) store.findViewById(R.id.detail_img);
		// The image arrives asynchronously: this polls up to 100 times 50 ms (about 5 s), idling
		// the main looper each time so posted work reaches the view. It stops as soon as a
		// BitmapDrawable is set, and if none arrives the cast below throws.
		for (int i = 0; i < 100 && !(image.getDrawable() instanceof BitmapDrawable); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());

		// Uri.decode lets the expected text carry the Cyrillic name and brackets unescaped; the
		// coordinates are the store's, not the fix's.
		assertEquals("geo:55.7558,37.6173?q=55.7558,37.6173(Магазин на Тверской)",
				Uri.decode(clickAction(store, 0).getData().toString()));
		// For a synced store the rows come in this order: 0 address, 1 phone, 2 site, 3 mail, 4
		// social.
		Intent dial = clickAction(store, 1);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+7 495 000-00-01", Uri.decode(dial.getDataString()));
		assertEquals("http://tverskaya.store.example", clickAction(store, 2).getDataString());
		// The mail row starts a chooser, so the mail intent itself sits under EXTRA_INTENT of the
		// started intent.
		Intent mail = clickAction(store, 3).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("tverskaya@store.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// No app handles the vk:// link here, so the social row opens the browser's page.
		assertEquals("http://vk.com/store.example", clickAction(store, 4).getDataString());

		// The first action bar button marks the shown store, and the query reads the stored flag
		// back from the provider.
		store.findViewById(R.id.action_bar_action_1).performClick();
		Cursor c = store.getContentResolver().query(Locations.getContentUri(store.getPackageName()),
				new String[] { "favourite" }, "_id=?", new String[] { "st-001" }, null);
		c.moveToFirst();
		assertEquals(1, c.getInt(0));
		c.close();
	}

	@Test
	public void openingHoursStartTodayAndTheSocialRowPrefersAnApp() throws Exception {
		// Monday to Saturday open, Sunday's entry has no times.
		insertStore("st-002", "0,0800,2100;1,0800,2100;2,0800,2100;3,0800,2100;4,0800,2100;5,1000,1800;6");
		// Registers an app for exactly st-002's vk ACTION_VIEW intent, so this store's link
		// resolves to an app.
		ResolveInfo app = new ResolveInfo();
		app.activityInfo = new ActivityInfo();
		app.activityInfo.packageName = "com.vkontakte.android";
		app.activityInfo.name = "com.vkontakte.android.LinkActivity";
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW, Uri.parse("vk://vk.com/st-002")), app);
		StoreAct store = showStore("st-002");

		// Expected spinner labels, Monday first: indexes 0 to 4 are 0800-2100, 5 is 1000-1800 and
		// 6 is the closed string, matching the entries inserted above.
		String[] week = new String[7];
		int[] days = { R.string.Monday, R.string.Tuesday, R.string.Wednesday, R.string.Thursday,
				R.string.Friday, R.string.Saturday, R.string.Sunday };
		for (int i = 0; i < 7; i++) {
			week[i] = store.getString(days[i]) + ": " + (i < 5 ? "0800-2100" : i == 5 ? "1000-1800" : store.getString(R.string.closed));
		}
		// Calendar's Sunday is 1, Monday 2: today's index in the Monday-first week.
		int today = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;
		Spinner spinner = (Spinner) store.findViewById(R.id.opening_hours_spinner);
		assertEquals(7, spinner.getAdapter().getCount());
		for (int i = 0; i < 7; i++) {
			// Item i is day (today + i) % 7; with today at 5 (Saturday) the spinner reads
			// Saturday, Sunday, Monday and so on.
			assertEquals(week[(today + i) % 7], spinner.getAdapter().getItem(i));
		}

		// The store has only its address row and the social one, which opens the app.
		assertEquals(2, ((ViewGroup) store.findViewById(R.id.detail_action_list)).getChildCount());
		// Index 1 is the social row here, because the store has only two rows.
		assertEquals("vk://vk.com/st-002", clickAction(store, 1).getDataString());
	}

	@Test
	public void asTheProcessFirstScreenItSendsStatisticsToTheBackend() throws Exception {
		AppHost.startBackend();
		// No BaseActivity has run yet in this process.
		String baseUrl = BaseActivity.BASE_URL;
		BaseActivity.BASE_URL = "";
		insertStore("st-003", "0,0800,2100");
		showStore("st-003");
		List<String> posted = RetailBackend.RECEIVED.get("/statistics-mobile-services/secure/sendStatistics");
		// RetailBackend.RECEIVED keeps earlier posts from the same run, so the test counts from
		// the current size, or from 0 when nothing has been posted yet.
		int before = posted == null ? 0 : posted.size();
		Statistics.getInstance().startSessionTracking();
		BaseActivity.BASE_URL = baseUrl;
		// Starting session tracking must add exactly one statistics post.
		assertEquals(before + 1, RetailBackend.RECEIVED.get("/statistics-mobile-services/secure/sendStatistics").size());
	}

	@Test
	public void aStoreSetAgainShowsItsRowsOnceAndAMissingOneNoHours() throws Exception {
		insertStore("st-003", "0,0800,2100");
		StoreAct store = showStore("st-003");
		((StoreFragment) store.getSupportFragmentManager().findFragmentById(R.id.store_fragment)).setStoreId("st-003");
		// Setting the same id again must not add the rows a second time, so the count stays at the
		// address and social rows.
		assertEquals(2, ((ViewGroup) store.findViewById(R.id.detail_action_list)).getChildCount());

		// st-404 was never inserted, so its spinner has no day entries at all.
		Spinner spinner = (Spinner) showStore("st-404").findViewById(R.id.opening_hours_spinner);
		assertEquals(0, spinner.getAdapter().getCount());
	}
}
