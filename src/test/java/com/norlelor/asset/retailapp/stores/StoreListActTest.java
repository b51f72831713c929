/*
 * Robolectric tests of the store list, StoreListAct, and its adapter. The list is reached through
 * the cover screen's launchStoreList after StoresHost.startCover has synced the stores and handed
 * in a fix. rows() turns the shown rows into one string, so each search, sort, favourites filter,
 * tap and long press is checked with a single comparison. One test drives StoreListAdapter with a
 * MatrixCursor to check the distance bands. Another checks that the favourites filter, written to
 * the STORELIST preferences when the activity is destroyed, is read again by a new StoreListAct.
 */
package com.norlelor.asset.retailapp.stores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.ContentValues;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norlelor.asset.retailapp.AppHost;
import com.norlelor.asset.retailapp.CoverMainAct;
import com.norlelor.asset.retailapp.R;
import com.norlelor.asset.retailapp.providers.locations.Locations;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The store list, started from the cover screen's launchStoreList.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreListActTest {

	/**
	 * JUnit runs this after every test, whether the test passed or failed.
	 */
	@After
	public void leaveCovers() throws Exception {
		AppHost.leaveCovers();
	}

	/** What the list shows: each row's name and distance text, rows separated by '|'. */
	private static String rows(StoreListAct list) {
		// Idles the main looper first, so pending filter and sort results reach the list before
		// its rows are read.
		ShadowLooper.idleMainLooper();
		ListView view = list.getListView();
		StringBuilder rows = new StringBuilder();
		// Reads only the ListView's current children, that is the rows that are laid out, not
		// every cursor row.
		for (int i = 0; i < view.getChildCount(); i++) {
			View row = view.getChildAt(i);
			TextView name = (TextView) row.findViewById(R.id.storelist_item_txt);
			// Children without the name view are skipped.
			if (name != null) {
				TextView distance = (TextView) row.findViewById(R.id.storelist_item_distance);
				// A '|' goes only between rows, and the distance follows after a space only when
				// it has text, giving for example "Магазин на Арбате < 10 km".
				rows.append(rows.length() > 0 ? "|" : "").append(name.getText())
						.append(distance.getText().length() > 0 ? " " + distance.getText() : "");
			}
		}
		return rows.toString();
	}

	private static ActivityController<StoreListAct> startList() throws Exception {
		// The fix is beside the Arbat store.
		CoverMainAct cover = StoresHost.startCover(55.735, 37.59);
		cover.launchStoreList(null);
		Intent intent = Shadows.shadowOf(cover).getNextStartedActivity();
		// The window manager gives the new screen the focus.
		return Robolectric.buildActivity(StoreListAct.class, intent).setup().windowFocusChanged(true);
	}

	@Test
	public void listsFiltersSortsAndMarksTheStores() throws Exception {
		ActivityController<StoreListAct> controller = startList();
		StoreListAct list = controller.get();
		// Before any sort, the rows carry no distance text.
		assertEquals("Магазин в Сокольниках|Магазин на Арбате|Магазин на Тверской", rows(list));

		EditText search = (EditText) list.findViewById(R.id.storelist_search);
		search.setText("Арбат");
		assertEquals("Магазин на Арбате", rows(list));
		// None of the names contains this word, yet all three rows match, so the search looks at
		// more than the name.
		search.setText("Москва");
		assertEquals(3, rows(list).split("\\|").length);
		// With no match the list is empty, and its empty view shows no_items_available.
		search.setText("Невский");
		assertEquals("", rows(list));
		assertEquals(list.getString(R.string.no_items_available),
				((TextView) list.getListView().getEmptyView()).getText().toString());
		// Clears the search, so the sort below works on all three stores.
		search.setText("");

		View sort = list.findViewById(R.id.action_bar_action_1);
		assertEquals(View.VISIBLE, sort.getVisibility());
		// Sorting by distance from the fix near Arbat reorders the rows, and each row now shows
		// its band.
		sort.performClick();
		assertEquals("Магазин на Арбате < 10 km|Магазин на Тверской < 10 km|Магазин в Сокольниках < 10 km", rows(list));

		// The star of the Tverskaya row marks it; action 2 then shows the favourites only.
		list.getListView().getChildAt(1).findViewById(R.id.storelist_item_fav).performClick();
		// The favourites-only filter leaves the single marked store.
		list.findViewById(R.id.action_bar_action_2).performClick();
		assertEquals("Магазин на Тверской < 10 km", rows(list));

		// The pager gets the list's sort order, the filter and the tapped position, so it can page
		// through the same filtered and sorted list.
		Shadows.shadowOf(list.getListView()).performItemClick(0);
		Intent pager = Shadows.shadowOf(list).getNextStartedActivity();
		assertEquals(StorePagerAct.class.getName(), pager.getComponent().getClassName());
		assertEquals("distance ASC", pager.getStringExtra(StorePagerAct.SORT_ORDER));
		assertFalse(pager.getBooleanExtra(StorePagerAct.SHOW_ALL, true));
		assertEquals(0, pager.getIntExtra(StorePagerAct.POSITION, -1));

		// Long press, then navigate in the context menu.
		list.getListView().getChildAt(0).performLongClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		Shadows.shadowOf(menu.getListView()).performItemClick(0);
		Intent navigate = Shadows.shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, navigate.getAction());
		assertEquals("geo:55.7558,37.6173?q=55.7558,37.6173(Магазин на Тверской)", Uri.decode(navigate.getData().toString()));

		// Destroying the activity writes the filter to the STORELIST preferences; SHOWALL false
		// records that only favourites are shown.
		controller.pause().stop().destroy();
		assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("STORELIST", Context.MODE_PRIVATE)
				.getBoolean("SHOWALL", true));
	}

	@Test
	public void distancesAreRoundedToKilometresBeforeTheyAreBanded() throws Exception {
		// Rows carry distances in metres. Each is rounded to whole km before banding: 9400 is 9 km
		// (< 10), 9600 is 10 km (< 50), 49400 is 49 km (< 50), 49600 is 50 km (> 50) and 120000 is
		// 120 km (> 50).
		MatrixCursor stores = new MatrixCursor(new String[] { "_id", "name", "favourite", "distance" });
		for (double metres : new double[] { 9400, 9600, 49400, 49600, 120000 }) {
			stores.addRow(new Object[] { "id" + metres, "Store", 0, metres });
		}
		Context context = RuntimeEnvironment.getApplication();
		StoreListAdapter adapter = new StoreListAdapter(context, stores, true);
		ListView parent = new ListView(context);
		StringBuilder bands = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			// A null convertView makes the adapter inflate a fresh row for each position.
			View row = adapter.getView(i, null, parent);
			bands.append(((TextView) row.findViewById(R.id.storelist_item_distance)).getText()).append(';');
		}
		assertEquals("< 10 km;< 50 km;< 50 km;> 50 km;> 50 km;", bands.toString());
	}

	@Test
	public void theFavouritesFilterIsKeptForTheNextStart() throws Exception {
		// Async tasks run inline, because this test starts the list without startCover, which
		// would otherwise set this.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ContentValues store = new ContentValues();
		store.put("_id", "st-001");
		store.put("name", "Tverskaya");
		RuntimeEnvironment.getApplication().getContentResolver().insert(
				Locations.getContentUri(RuntimeEnvironment.getApplication().getPackageName()), store);
		// The inserted store has no favourite value, so under the favourites filter the list is
		// empty.
		ActivityController<StoreListAct> controller = Robolectric.buildActivity(StoreListAct.class).setup()
				.windowFocusChanged(true);
		controller.get().findViewById(R.id.action_bar_action_2).performClick();
		assertEquals("", rows(controller.get()));
		// Destroying the activity stores the favourites-only setting.
		controller.pause().stop().destroy();

		// A new instance must read the setting again: the list starts empty and shows
		// no_favourites, and a second click on the same button shows all stores again.
		controller = Robolectric.buildActivity(StoreListAct.class).setup().windowFocusChanged(true);
		StoreListAct list = controller.get();
		assertEquals("", rows(list));
		assertEquals(list.getString(R.string.no_favourites),
				((TextView) list.getListView().getEmptyView()).getText().toString());
		list.findViewById(R.id.action_bar_action_2).performClick();
		assertEquals("Tverskaya", rows(list));
	}
}
