/*
 * A Robolectric test of the store pager, StorePagerAct, opened by tapping the second row of the
 * store list. shownName() settles the ViewPager by idling the looper and drawing the window, then
 * finds the page whose left edge matches the pager's scroll offset. favourite() reads a store's
 * flag back from the locations provider. The test pages forward and back with the prev and next
 * buttons, checks that each button is hidden at its end of the list, and checks that a mark
 * changes only the store that was shown.
 */
package com.norlelor.asset.retailapp.stores;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.norlelor.asset.retailapp.AppHost;
import com.norlelor.asset.retailapp.CoverMainAct;
import com.norlelor.asset.retailapp.R;
import com.norlelor.asset.retailapp.providers.locations.Locations;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/**
 * The store pager, opened by a tap on the store list.
 */
@RunWith(RobolectricTestRunner.class)
public class StorePagerActTest {

	@After
	public void leaveCovers() throws Exception {
		AppHost.leaveCovers();
	}

	private static String shownName(StorePagerAct pager) {
		// Lets the page scroll settle: the screen is drawn, as the device does on each frame.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		// The ViewPager's scroller advances while the view is drawn, so two draws, each followed
		// by an idle, let the scroll reach its final position.
		for (int i = 0; i < 2; i++) {
			pager.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888)));
			ShadowLooper.idleMainLooper();
		}
		ViewPager view = (ViewPager) pager.findViewById(R.id.pager);
		for (int i = 0; i < view.getChildCount(); i++) {
			View page = view.getChildAt(i);
			// The page whose left edge equals the pager's scroll offset is the one filling the
			// screen.
			if (page.getLeft() == view.getScrollX()) {
				return ((TextView) page.findViewById(R.id.detail_name)).getText().toString();
			}
		}
		// Null when no page is aligned, so the caller's assertEquals fails rather than throwing.
		return null;
	}

	private static int favourite(StorePagerAct pager, String id) {
		Cursor c = pager.getContentResolver().query(Locations.getContentUri(pager.getPackageName()),
				new String[] { "favourite" }, "_id=?", new String[] { id }, null);
		c.moveToFirst();
		int favourite = c.getInt(0);
		c.close();
		return favourite;
	}

	@Test
	public void pagesThroughTheListedStoresAndMarksTheShownOne() throws Exception {
		// A point that no other test uses, since the same point is skipped a second time in one
		// run.
		CoverMainAct cover = StoresHost.startCover(55.736, 37.59);
		cover.launchStoreList(null);
		StoreListAct list = Robolectric.buildActivity(StoreListAct.class, Shadows.shadowOf(cover).getNextStartedActivity())
				.setup().windowFocusChanged(true).get();
		ShadowLooper.idleMainLooper();
		// Row 1 of the unsorted list is the Arbat store, so the pager opens in the middle of the
		// three stores.
		Shadows.shadowOf(list.getListView()).performItemClick(1);
		Intent intent = Shadows.shadowOf(list).getNextStartedActivity();

		StorePagerAct pager = Robolectric.buildActivity(StorePagerAct.class, intent).setup().get();
		assertEquals("Магазин на Арбате", shownName(pager));
		View prev = pager.findViewById(R.id.list_prev);
		View next = pager.findViewById(R.id.list_next);
		// In the middle of the list both the prev and next buttons are shown.
		assertEquals(View.VISIBLE, prev.getVisibility());
		assertEquals(View.VISIBLE, next.getVisibility());

		next.performClick();
		assertEquals("Магазин на Тверской", shownName(pager));
		// Tverskaya is the last page, so next is hidden.
		assertEquals(View.GONE, next.getVisibility());

		pager.findViewById(R.id.action_bar_action_1).performClick();
		// Marking while Tverskaya is shown sets st-001 in the provider.
		assertEquals(1, favourite(pager, "st-001"));
		prev.performClick();
		// Two steps back reach the first page, where prev is hidden; the mark made earlier did not
		// touch st-004.
		prev.performClick();
		assertEquals("Магазин в Сокольниках", shownName(pager));
		assertEquals(View.GONE, prev.getVisibility());
		assertEquals(0, favourite(pager, "st-004"));
	}
}
