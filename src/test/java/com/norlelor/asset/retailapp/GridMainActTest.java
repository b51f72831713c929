/*
 * Launches GridMainAct with AppHost's launcher intent and checks where its clickable views and
 * options menu lead. clickable gathers the views that have click listeners in layout order, and
 * the first test relies on that order: index 0 is the logo, and indices 1 to 9 match the screens
 * array. The second test follows the info item into InfoViewAct and checks that the page it loads
 * exists among the app's assets.
 */
package com.norlelor.asset.retailapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.norlelor.asset.retailapp.barcode.BarcodeLaunchAct;
import com.norlelor.asset.retailapp.catalog.ProductCatalogAct;
import com.norlelor.asset.retailapp.locator.MapViewAct;
import com.norlelor.asset.retailapp.profiling.ProfilingAct;
import com.norlelor.asset.retailapp.shopping.ShoppingListAct;
import com.norlelor.asset.retailapp.stores.StoreListAct;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The grid main screen: its logo link, its buttons and its options menu.
 */
@RunWith(RobolectricTestRunner.class)
public class GridMainActTest {

	/**
	 * Depth-first walk. A view with a click listener is collected and its children are not
	 * visited, so a clickable container counts once. The action bar subtree is skipped whole.
	 */
	private static void clickable(View view, List<View> views) {
		if (view.getId() == R.id.action_bar) {
			return;
		} else if (view.hasOnClickListeners()) {
			views.add(view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				clickable(((ViewGroup) view).getChildAt(i), views);
			}
		}
	}

	@Test
	public void logoAndButtonsLaunchTheirScreens() throws Exception {
		AppHost.startBackend();
		CoverMainActTest.installMapsApp();
		GridMainAct activity = Robolectric.buildActivity(GridMainAct.class, AppHost.launcherIntent(GridMainAct.class)).setup().get();
		ShadowActivity shadow = Shadows.shadowOf(activity);
		List<View> views = new ArrayList<View>();
		clickable(activity.findViewById(android.R.id.content), views);
		// Ten views: the logo plus the nine buttons matched by screens.
		assertEquals(10, views.size());

		views.get(0).performClick();
		Intent logo = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, logo.getAction());
		assertEquals("http://127.0.0.1:8090/", logo.getDataString());

		// null marks the button that shows a dialog instead of starting an activity.
		Class<?>[] screens = { SpecialOffersAct.class, ProductCatalogAct.class, ShoppingListAct.class,
				MapViewAct.class, StoreListAct.class, BarcodeLaunchAct.class, null, ProfilingAct.class,
				SettingAct.class };
		for (int i = 0; i < screens.length; i++) {
			views.get(i + 1).performClick();
			if (screens[i] == null) {
				assertTrue(ShadowDialog.getLatestDialog().isShowing());
			} else {
				assertEquals(screens[i].getName(), shadow.getNextStartedActivity().getComponent().getClassName());
			}
		}
	}

	@Test
	public void optionsMenuOpensBarcodeAndInfoPage() throws Exception {
		AppHost.startBackend();
		GridMainAct activity = Robolectric.buildActivity(GridMainAct.class, AppHost.launcherIntent(GridMainAct.class)).setup().get();
		ShadowActivity shadow = Shadows.shadowOf(activity);
		assertTrue(shadow.clickMenuItem(R.id.menu_barcode));
		assertEquals(BarcodeLaunchAct.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		assertTrue(shadow.clickMenuItem(R.id.menu_info));
		Intent info = shadow.getNextStartedActivity();
		assertEquals(InfoViewAct.class.getName(), info.getComponent().getClassName());

		// Builds InfoViewAct from the exact intent the menu produced, so the screen sees whatever
		// extras it carries.
		InfoViewAct infoView = Robolectric.buildActivity(InfoViewAct.class, info).setup().get();
		String url = Shadows.shadowOf((WebView) infoView.findViewById(R.id.infoWebview)).getLastLoadedUrl();
		assertEquals("file:///android_asset/info.html", url);
		// AssetManager.open throws if the path after the asset prefix is missing, so this fails
		// the test when info.html is absent.
		infoView.getAssets().open(url.substring("file:///android_asset/".length())).close();
	}
}
