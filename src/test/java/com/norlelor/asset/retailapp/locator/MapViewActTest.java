/*
 * Tests MapViewAct. The first test starts it through the cover screen's launchStoreLocator after
 * the package manager is made to resolve a maps view intent. It checks the store markers, centring
 * and zoom on a location fix, the find-me action, the marker popup that opens a store, and a
 * deleted store leaving the map. The second test inserts a store whose marker URL cannot be
 * reached and checks that it gets the default marker's size. markersLoaded waits for the overlay
 * to reach a given count, and touch sends single touch events at a projected point.
 */
package com.norlelor.asset.retailapp.locator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.norlelor.asset.retailapp.AppHost;
import com.norlelor.asset.retailapp.CoverMainAct;
import com.norlelor.asset.retailapp.R;
import com.norlelor.asset.retailapp.providers.locations.Locations;
import com.norlelor.asset.retailapp.stores.StoreAct;
import com.norlelor.asset.retailapp.stores.StoresHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The store-locator map, started from the cover screen's launchStoreLocator, on the Maps stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MapViewActTest {

	@After
	public void leaveCovers() throws Exception {
		AppHost.leaveCovers();
	}

	/** Waits for the marker downloads of the overlay to end. */
	private static void markersLoaded(MapViewAct map, int count) throws Exception {
		// Polls up to 100 × 50 ms (about five seconds), idling the main looper so that posted
		// results are applied. The loop stops as soon as the size is not below count, so a shrink
		// must already have happened before this is called; the assertion then reports the actual
		// count.
		for (int i = 0; i < 100 && (map.mStoresOverlay.size() < count); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(count, map.mStoresOverlay.size());
	}

	private static void touch(MapView view, int action, Point at) {
		// Both the down time and the event time are now, and the meta state is 0. The event is
		// recycled after dispatch, because obtain draws events from a shared pool.
		MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, at.x, at.y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	@Test
	public void showsTheStoresAroundTheUserAndOpensATappedOne() throws Exception {
		CoverMainAct cover = StoresHost.startCover(55.70, 37.50);
		// The device has the Maps application.
		ResolveInfo maps = new ResolveInfo();
		maps.activityInfo = new ActivityInfo();
		maps.activityInfo.packageName = "com.google.android.apps.maps";
		maps.activityInfo.name = "com.google.android.maps.MapsActivity";
		// Registered before launchStoreLocator, so that a package manager query for this view
		// intent resolves to the given activity.
		Shadows.shadowOf(cover.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps")), maps);
		cover.launchStoreLocator(null);
		Intent intent = Shadows.shadowOf(cover).getNextStartedActivity();
		MapViewAct map = Robolectric.buildActivity(MapViewAct.class, intent).setup().get();
		MapView view = (MapView) map.findViewById(R.id.mapview);
		markersLoaded(map, 3);
		// The backend's 48 px marker, scaled from density 1.5 to this screen's 1.0.
		assertEquals(new Rect(-16, -32, 16, 0), map.mStoresOverlay.createItem(0).getMarker(0).getBounds());
		assertTrue(view.getOverlays().contains(map.mStoresOverlay));

		// A fix centres the map on the user and zooms so the closest store (Arbat) is in view.
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(55.72);
		fix.setLongitude(37.56);
		LocationManager manager = (LocationManager) map.getSystemService(Context.LOCATION_SERVICE);
		Shadows.shadowOf(manager).simulateLocation(fix);
		ShadowLooper.idleMainLooper();
		// GeoPoint takes micro-degrees, so 55.72 becomes 55720000.
		GeoPoint user = new GeoPoint(55720000, 37560000);
		assertEquals(user.toString(), view.getMapCenter().toString());
		Point arbat = view.getProjection().toPixels(new GeoPoint(55734000, 37588000), null);
		// Arbat's pixel lies inside the right and top edges, so zooming left it on screen.
		assertTrue(arbat.x < view.getWidth() && arbat.y > 0);
		Point sokolniki = view.getProjection().toPixels(new GeoPoint(55789000, 37679000), null);
		// Sokolniki lies past the right edge or above the top, so the zoom fits the closest store
		// and not all of them.
		assertTrue(sokolniki.x > view.getWidth() || sokolniki.y < 0);

		// Find-me brings the map back to the user after it was moved.
		view.getController().setCenter(new GeoPoint(55789000, 37679000));
		map.findViewById(R.id.action_bar_action_1).performClick();
		assertEquals(user.toString(), view.getMapCenter().toString());

		// A tap just above the Arbat point hits its marker: the popup shows, and opens the store.
		arbat.offset(0, -8);
		touch(view, MotionEvent.ACTION_DOWN, arbat);
		touch(view, MotionEvent.ACTION_UP, arbat);
		View popup = view.findViewById(R.id.store_name);
		assertEquals("Магазин на Арбате", ((TextView) popup).getText().toString());
		((View) popup.getParent()).performClick();
		Intent store = Shadows.shadowOf(map).getNextStartedActivity();
		assertEquals(StoreAct.class.getName(), store.getComponent().getClassName());
		assertEquals("st-002", store.getStringExtra(StoreAct.STORE_ID));
		// Once the overlay is cleared, a tap there finds no marker.
		map.mStoresOverlay.clear();
		touch(view, MotionEvent.ACTION_DOWN, arbat);
		touch(view, MotionEvent.ACTION_UP, arbat);
		assertNull(view.findViewById(R.id.store_name));

		// The map follows the stores' data.
		RuntimeEnvironment.getApplication().getContentResolver().delete(Locations.getContentUri(map.getPackageName()),
				"_id=?", new String[] { "st-004" });
		// Idling first lets the observer's reload run, so markersLoaded sees the count drop from 3
		// to 2 rather than returning at once on the old count.
		ShadowLooper.idleMainLooper();
		markersLoaded(map, 2);
	}

	@Test
	public void aMarkerThatCanNotBeDownloadedIsTheDefaultOne() throws Exception {
		// AsyncTask background work now runs synchronously on the thread that executes the task.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ContentValues store = new ContentValues();
		store.put("_id", "st-009");
		store.put("name", "Store");
		store.put("latitude", 55.7);
		store.put("longitude", 37.6);
		// Nothing listens on port 1 of the loopback address, so this marker's download fails.
		store.put("map_image_url", "http://127.0.0.1:1/marker.png");
		RuntimeEnvironment.getApplication().getContentResolver().insert(
				Locations.getContentUri(RuntimeEnvironment.getApplication().getPackageName()), store);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapViewAct.class);
		intent.putExtra(MapViewAct.LOCATION_TYPE, MapViewAct.LOCATION_USER);
		MapViewAct map = Robolectric.buildActivity(MapViewAct.class, intent).setup().get();
		markersLoaded(map, 1);
		// ic_marker_default is 32 px, scaled from density 1.5 to 1.0.
		assertEquals(new Rect(-10, -21, 10, 0), map.mStoresOverlay.createItem(0).getMarker(0).getBounds());
	}
}
