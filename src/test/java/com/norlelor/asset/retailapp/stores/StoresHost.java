package com.norlelor.asset.retailapp.stores;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.norlelor.asset.retailapp.AppHost;
import com.norlelor.asset.retailapp.CoverMainAct;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The host's part for the store screens: the cover screen started with the backend stand-in, its
 * locations sync run, and a location fix handed in as the device's network provider gives it.
 */
public class StoresHost {

	/**
	 * Starts the cover screen, runs the sync it starts, then hands in a fix at the given point and
	 * runs the distance calculation it starts. Async tasks run on the main thread from then on.
	 * LocationsService keeps the last point for the whole run and skips the same point again, so
	 * each test gives its own.
	 */
	public static CoverMainAct startCover(double latitude, double longitude) throws Exception {
		AppHost.startBackend();
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		Shadows.shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		CoverMainAct cover = Robolectric.buildActivity(CoverMainAct.class).setup().get();
		AppHost.runStartedServices();
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		Shadows.shadowOf(manager).simulateLocation(fix);
		ShadowLooper.idleMainLooper();
		AppHost.runStartedServices();
		return cover;
	}
}
