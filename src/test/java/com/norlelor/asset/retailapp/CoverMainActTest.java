package com.norlelor.asset.retailapp;

import static org.junit.Assert.assertEquals;

import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norlelor.asset.retailapp.ui.SlidingMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start: the launcher activity and its sliding menu.
 */
@RunWith(RobolectricTestRunner.class)
public class CoverMainActTest {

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
		AppHost.startBackend();
		ActivityController<CoverMainAct> controller = Robolectric.buildActivity(CoverMainAct.class).setup();
		CoverMainAct activity = controller.get();
		System.out.println("Ran " + AppHost.runStartedServices() + " started service(s)");

		SlidingMenu menu = (SlidingMenu) activity.findViewById(R.id.sliding_menu);
		List<String> titles = new ArrayList<String>();
		menuTitles(menu, titles);
		System.out.println("CoverMainAct shows its sliding menu: " + titles);
		assertEquals(Arrays.asList(activity.getString(R.string.special_offers),
				activity.getString(R.string.product_catalog), activity.getString(R.string.shopping_list),
				activity.getString(R.string.store_locator), activity.getString(R.string.feedback),
				activity.getString(R.string.menu_setting), activity.getString(R.string.store_list),
				activity.getString(R.string.profiling)), titles);
	}
}
