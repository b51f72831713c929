/*
 * Drives the locations sync end to end under Robolectric. setUp starts a backend that serves the
 * data, the cover screen or any locations query starts the sync service, and
 * AppHost.runStartedServices runs whatever was started. Results are read back from the provider by
 * location id and from the last SYNC_DONE broadcast. The tests cover a first full sync, the
 * distance stored per store after a position is given, an incremental sync from a stored
 * timestamp, and the validity check that SYNC_NOW overrides; AppHost.leaveCovers runs after each
 * test.
 */
package com.norlelor.asset.retailapp.providers.locations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.SystemClock;

import com.norlelor.asset.retailapp.AppHost;
import com.norlelor.asset.retailapp.CoverMainAct;
import com.norlelor.asset.retailapp.stores.StoresHost;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Locations sync and distance calculation of LocationsService, started by the cover screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationsServiceTest {

	/** Newest timestamp of the backend's data file. */
	private static final String NEWEST = "1709856000000";

	/**
	 * Set in setUp from the Robolectric application and shared by the helpers below.
	 */
	private Context mContext;
	private ContentResolver mResolver;
	private String mPackage;

	@Before
	public void setUp() throws Exception {
		AppHost.startBackend();
		mContext = RuntimeEnvironment.getApplication();
		mResolver = mContext.getContentResolver();
		mPackage = mContext.getPackageName();
		// The device's clock shows today, as the validity period of the data is measured on it.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
	}

	@After
	public void leaveCovers() throws Exception {
		AppHost.leaveCovers();
	}

	/**
	 * Reads one column of the location with this id as a string, or null when no such row exists;
	 * numeric columns such as latitude and distance are parsed by the caller.
	 */
	private String column(String id, String column) {
		Cursor c = mResolver.query(Locations.getContentUri(mPackage), new String[] { column }, "_id=?", new String[] { id }, null);
		String value = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return value;
	}

	/**
	 * Returns the ids of a location's services sorted and joined by single spaces, e.g. "sv-cafe
	 * sv-parking"; a location with none gives an empty string.
	 */
	private String services(String id) {
		Cursor c = mResolver.query(Locations.Services.getContentUri(mPackage), new String[] { "_id" },
				"location_id=?", new String[] { id }, "_id");
		StringBuilder ids = new StringBuilder();
		while (c.moveToNext()) {
			ids.append(c.getString(0)).append(' ');
		}
		c.close();
		return ids.toString().trim();
	}

	/**
	 * Keeps the last SYNC_DONE among all broadcasts so far, so the most recent sync in a test
	 * decides the result; at least one must have been sent.
	 */
	private boolean lastSyncResult() {
		List<Intent> broadcasts = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		Intent done = null;
		for (Intent intent : broadcasts) {
			if (Locations.SyncService.SYNC_DONE.equals(intent.getAction())) {
				done = intent;
			}
		}
		return done.getBooleanExtra(Locations.SyncService.SYNC_RESULT, false);
	}

	@Test
	public void coverScreenSyncsTheLocations() throws Exception {
		// setup takes the cover screen through resume, which starts the sync service that
		// runStartedServices then runs.
		Robolectric.buildActivity(CoverMainAct.class).setup();
		AppHost.runStartedServices();

		assertTrue(lastSyncResult());
		// st-003 was deleted on the server before the first sync, so it never arrives.
		assertEquals("Магазин на Тверской", column("st-001", "name"));
		assertEquals("Магазин на Арбате", column("st-002", "name"));
		assertEquals("Магазин в Сокольниках", column("st-004", "name"));
		assertEquals(null, column("st-003", "name"));
		assertEquals("sv-cafe sv-parking", services("st-001"));
		// Opening times are stored as one string of semicolon-separated entries, one per day index
		// from 0 to 6.
		assertEquals("0,0900,2200;1,0900,2200;2,0900,2200;3,0900,2200;4,0900,2300;5,1000,2300;6,1000,2000",
				column("st-001", "opening_times"));
		assertEquals(NEWEST, LocationsProvider.getUpdated(mResolver, mPackage));
	}

	@Test
	public void aLocationFixWritesTheDistanceOfEveryStore() throws Exception {
		// A position is given to the cover screen; each expected distance is recomputed with
		// Location.distanceBetween from the stored latitude and longitude and must match the
		// stored distance within 0.01 metres.
		StoresHost.startCover(55.71, 37.51);
		for (String id : new String[] { "st-001", "st-002", "st-004" }) {
			float[] metres = new float[1];
			Location.distanceBetween(55.71, 37.51, Double.parseDouble(column(id, "latitude")),
					Double.parseDouble(column(id, "longitude")), metres);
			assertEquals(id, metres[0], Double.parseDouble(column(id, "distance")), 0.01);
		}
	}

	@Test
	public void aLaterSyncAppliesOnlyTheChangesSinceTheStoredTimestamp() throws Exception {
		Robolectric.buildActivity(CoverMainAct.class).setup();
		AppHost.runStartedServices();
		// As if the last sync was between the creation of st-003 and the update of st-002: an older
		// st-002 with another service, st-003, and no st-004 yet.
		mResolver.delete(Locations.getContentUri(mPackage), null, null);
		mResolver.delete(Locations.Services.getContentUri(mPackage), null, null);
		// favourite is kept by the later sync while the name is replaced, as the assertions below
		// show.
		ContentValues old = new ContentValues();
		old.put("_id", "st-002");
		old.put("name", "Old name");
		old.put("favourite", 1);
		mResolver.insert(Locations.getContentUri(mPackage), old);
		// The same values are reused under a new id, so st-003 also carries the old name and the
		// favourite flag.
		old.put("_id", "st-003");
		mResolver.insert(Locations.getContentUri(mPackage), old);
		ContentValues service = new ContentValues();
		service.put("_id", "sv-old");
		service.put("image_url", "/images/none.png");
		service.put("location_id", "st-002");
		mResolver.insert(Locations.Services.getContentUri(mPackage), service);
		// A timestamp older than NEWEST, so the sync asks only for later changes: st-001, which is
		// not in the table and was not changed since, stays absent.
		LocationsProvider.setUpdated(mResolver, mPackage, "1707000000000");

		// Any query of the locations starts the sync, with the settings the cover screen handed on.
		mResolver.query(Locations.getContentUri(mPackage), null, null, null, null).close();
		// Exactly one service was started, the sync this query asked for.
		assertEquals(1, AppHost.runStartedServices());

		assertTrue(lastSyncResult());
		// st-002 gets the server's name and services while keeping favourite, st-003 is removed as
		// deleted on the server, and st-004 is added.
		assertEquals("Магазин на Арбате", column("st-002", "name"));
		assertEquals("sv-parking", services("st-002"));
		assertEquals("1", column("st-002", "favourite"));
		assertEquals(null, column("st-003", "name"));
		assertEquals("Магазин в Сокольниках", column("st-004", "name"));
		assertEquals(null, column("st-001", "name"));
		assertEquals(NEWEST, LocationsProvider.getUpdated(mResolver, mPackage));
	}

	@Test
	public void validDataIsNotFetchedAgainUnlessSyncNowIsAsked() throws Exception {
		Robolectric.buildActivity(CoverMainAct.class).setup();
		AppHost.runStartedServices();
		// Marks the data as fetched just now, so with a validity period of 3600 it counts as valid
		// and the service reports false.
		LocationsProvider.setUpdated(mResolver, mPackage, String.valueOf(System.currentTimeMillis()));
		Intent sync = new Intent(Intent.ACTION_SYNC, Locations.SyncService.getSyncUri(mPackage));
		sync.setPackage(mPackage);
		sync.putExtra(Locations.SyncService.DATA_VALIDITY_PERIOD, 3600);
		mContext.startService(sync);
		AppHost.runStartedServices();
		assertFalse(lastSyncResult());

		// SYNC_NOW on the same intent makes the service fetch even though the data is still valid.
		sync.putExtra(Locations.SyncService.SYNC_NOW, true);
		mContext.startService(sync);
		AppHost.runStartedServices();
		assertTrue(lastSyncResult());
	}
}
