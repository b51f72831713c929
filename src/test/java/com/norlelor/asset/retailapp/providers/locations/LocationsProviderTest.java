/*
 * Exercises the locations content provider through the application's ContentResolver in one
 * Robolectric test. Rows are written with insert, bulkInsert, update and delete, then read back
 * with a sorted query, and the change notifications gathered by one observer are counted once the
 * main looper runs. The test also checks the sync intent a locations query starts, the updated
 * timestamp's getter and setter, the removal of a location's services with it, and the refused
 * delete on the updated URI.
 */
package com.norlelor.asset.retailapp.providers.locations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/**
 * LocationsProvider: the locations, services and updated tables behind the app's content URIs.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationsProviderTest {

	/**
	 * Builds ContentValues from alternating key and value strings, so values("_id", "a", "name",
	 * "Alpha") gives two string columns; the arguments must come in pairs.
	 */
	private static ContentValues values(String... pairs) {
		ContentValues cv = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2) {
			cv.put(pairs[i], pairs[i + 1]);
		}
		return cv;
	}

	/**
	 * Appends the name column of each remaining row plus a semicolon and closes the cursor, so two
	 * rows give "Alpha 2;Beta 2;" and no rows give an empty string.
	 */
	private static String names(Cursor c) {
		StringBuilder names = new StringBuilder();
		while (c.moveToNext()) {
			names.append(c.getString(c.getColumnIndex("name"))).append(';');
		}
		c.close();
		return names.toString();
	}

	@Test
	public void storesReadsAndWritesItsTablesAndNotifiesTheirObservers() throws Exception {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		Uri locations = Locations.getContentUri(pkg);
		Uri services = Locations.Services.getContentUri(pkg);
		final List<Uri> changes = new ArrayList<Uri>();
		// Callbacks are posted to the main looper, so changes only fills once that looper is idled
		// further down.
		ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
			@Override
			public void onChange(boolean selfChange, Uri uri) {
				changes.add(uri);
			}
		};
		// notifyForDescendants is true, which lets this observer also see the services URI that
		// the fifth recorded change must equal.
		resolver.registerContentObserver(locations, true, observer);

		resolver.insert(locations, values("_id", "a", "name", "Alpha"));
		// bulkInsert upserts by _id: "a" is replaced, "b" is added.
		assertEquals(2, resolver.bulkInsert(locations, new ContentValues[] {
				values("_id", "a", "name", "Alpha 2"), values("_id", "b", "name", "Beta") }));
		// The same service id twice still leaves one row, since the delete by location_id below
		// removes exactly one.
		resolver.bulkInsert(services, new ContentValues[] {
				values("_id", "s1", "image_url", "/s1.png", "location_id", "a"),
				values("_id", "s1", "image_url", "/s1.png", "location_id", "a") });
		assertEquals(1, resolver.update(locations, values("name", "Beta 2"), "_id=?", new String[] { "b" }));
		assertEquals(0, resolver.delete(locations, "_id=?", new String[] { "none" }));
		assertEquals(1, resolver.delete(services, "location_id=?", new String[] { "a" }));

		// Every locations query also asks the sync service, by an intent for this package.
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		// Started services were cleared just before, so the next one is the intent this query
		// starts; sorting by name puts Alpha 2 before Beta 2.
		assertEquals("Alpha 2;Beta 2;", names(resolver.query(locations, null, null, null, "name")));
		Intent sync = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(Intent.ACTION_SYNC, sync.getAction());
		assertEquals(locations, sync.getData());
		assertEquals(pkg, sync.getPackage());

		// With nothing stored yet, getUpdated returns "0".
		assertEquals("0", LocationsProvider.getUpdated(resolver, pkg));
		LocationsProvider.setUpdated(resolver, pkg, "42");
		assertEquals("42", LocationsProvider.getUpdated(resolver, pkg));

		// Runs the queued onChange calls; the count of five leaves no room for notifications from
		// the query or the timestamp calls.
		ShadowLooper.idleMainLooper();
		// insert, bulkInsert x2, update, delete of a service; the delete that removed nothing is quiet.
		assertEquals(5, changes.size());
		assertEquals(services, changes.get(4));

		// A deleted location takes its services with it.
		resolver.bulkInsert(services, new ContentValues[] { values("_id", "s2", "image_url", "/s2.png", "location_id", "b") });
		resolver.delete(locations, "_id=?", new String[] { "b" });
		// s2 belonged to b and s1 was already deleted, so the services table is now empty.
		Cursor left = resolver.query(services, null, null, null, null);
		assertEquals(0, left.getCount());
		left.close();

		try {
			resolver.delete(LocationsProvider.getContentUriUpdated(pkg), null, null);
			fail("the updated timestamp can't be deleted");
		} catch (IllegalArgumentException e) {
			assertEquals("Unknown or Invalid URI " + LocationsProvider.getContentUriUpdated(pkg), e.getMessage());
		}
	}
}
