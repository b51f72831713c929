/*
 * Content provider that maps three URIs to the locations, services and updated tables of
 * LocationsDatabase. Their authority is the package name plus PROVIDER_NAME. onCreate opens the
 * helper and registers the paths in a static UriMatcher. Every other method matches the URI, picks
 * a table, and throws IllegalArgumentException for anything else. Writes notify observers of the
 * URI when they report changes, and each locations query also starts a sync service.
 */
package com.norlelor.asset.retailapp.providers.locations;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

/**
 * Content provider implementation for storing the store locations.
 * 
 * 
 */
public class LocationsProvider extends ContentProvider {

	private static final String TAG = "LocationsProvider";

	public static final String PROVIDER_NAME = ".locationsprovider";
	public static final String LOCATIONS_BASE_PATH = "locations";
	public static final String LOCATION_SERVICES_BASE_PATH = "locations/services";
	public static final String UPDATED_BASE_PATH = "updated";

	public static Uri getContentUriUpdated(String packageName) {
		return Uri.parse("content://" + packageName + PROVIDER_NAME + "/"
				+ UPDATED_BASE_PATH);
	}

	private LocationsDatabase mDb;

	/**
	 * Match codes returned by sURIMatcher; they only need to be distinct.
	 */
	private static final int LOCATIONS = 1;
	private static final int SERVICES = 3;
	private static final int UPDATED = 5;

	/**
	 * Static, yet filled in onCreate, because the authority depends on the package name, which
	 * comes from the context.
	 */
	private static final UriMatcher sURIMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);

	@Override
	public boolean onCreate() {
		mDb = new LocationsDatabase(getContext());
		String authority = getContext().getPackageName() + PROVIDER_NAME;
		sURIMatcher.addURI(authority, LOCATIONS_BASE_PATH, LOCATIONS);
		sURIMatcher.addURI(authority, LOCATION_SERVICES_BASE_PATH, SERVICES);
		sURIMatcher.addURI(authority, UPDATED_BASE_PATH, UPDATED);
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		int uriType = sURIMatcher.match(uri);
		switch (uriType) {
		case LOCATIONS:
			queryBuilder.setTables(LocationsDatabase.TABLE_LOCATIONS);
			// Every locations query starts a service with ACTION_SYNC and the locations URI as
			// data. The cursor still returns whatever rows are stored at that moment.
			Intent intent = new Intent(Intent.ACTION_SYNC,
					Locations.SyncService.getSyncUri(getContext().getPackageName()));
			intent.setPackage(getContext().getPackageName());
			getContext().startService(intent);
			break;
		case SERVICES:
			queryBuilder.setTables(LocationsDatabase.TABLE_SERVICES);
			break;
		case UPDATED:
			queryBuilder.setTables(LocationsDatabase.TABLE_UPDATED);
			break;
		default:
			throw new IllegalArgumentException("Unknown or Invalid URI " + uri);
		}
		SQLiteDatabase db = mDb.getReadableDatabase();

		Cursor cursor = queryBuilder.query(db, projection, selection,
				selectionArgs, null, null, sortOrder);
		// Lets the cursor observe the notifyChange calls that the write methods make on this URI.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);

		return cursor;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {

		SQLiteDatabase sqlDB = mDb.getWritableDatabase();
		int rowsDeleted = 0;
		int uriType = sURIMatcher.match(uri);
		// The updated table has no delete case, so its timestamp row cannot be removed through the
		// provider.
		switch (uriType) {
		case LOCATIONS:
			rowsDeleted = sqlDB.delete(LocationsDatabase.TABLE_LOCATIONS,
					selection, selectionArgs);
			break;
		case SERVICES:
			rowsDeleted = sqlDB.delete(LocationsDatabase.TABLE_SERVICES,
					selection, selectionArgs);
			break;

		default:
			throw new IllegalArgumentException("Unknown or Invalid URI " + uri);
		}
		if (rowsDeleted > 0)
			getContext().getContentResolver().notifyChange(uri, null);
		return rowsDeleted;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase sqlDB = mDb.getWritableDatabase();
		long newID = 0;
		int uriType = sURIMatcher.match(uri);
		switch (uriType) {
		case LOCATIONS:
			newID = sqlDB.insert(LocationsDatabase.TABLE_LOCATIONS, null,
					values);
			break;
		case SERVICES:
			newID = sqlDB.insert(LocationsDatabase.TABLE_SERVICES, null, values);
			break;
		case UPDATED:
			newID = sqlDB.insert(LocationsDatabase.TABLE_UPDATED, null, values);
			break;
		default:
			throw new IllegalArgumentException("Unknown or Invalid URI " + uri);
		}
		// SQLiteDatabase.insert returns -1 on failure, so any non-positive id ends in the
		// SQLException below.
		if (newID > 0) {
			// The appended number is SQLite's row id, not the TEXT _id column.
			Uri newUri = ContentUris.withAppendedId(uri, newID);
			getContext().getContentResolver().notifyChange(uri, null);
			return newUri;
		}
		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		int uriType = sURIMatcher.match(uri);
		int valuesInserted = 0;
		switch (uriType) {
		case LOCATIONS:
			// Locations are upserted by _id, so a resent location replaces the stored one.
			// Services are plain inserts, and a row with a repeated key is skipped.
			valuesInserted = mDb.updateItems(LocationsDatabase.TABLE_LOCATIONS, values,
					Locations.ID);
			break;
		case SERVICES:
			valuesInserted = mDb.insertItems(LocationsDatabase.TABLE_SERVICES, values);
			break;
		default:
			throw new IllegalArgumentException("Unknown or Invalid URI " + uri);
		}
		// The count is the input length unless the batch was rolled back, so a committed non-empty
		// batch notifies observers even if insert refused its rows.
		if (valuesInserted > 0)
			getContext().getContentResolver().notifyChange(uri, null);
		return valuesInserted;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {

		SQLiteDatabase sqlDB = mDb.getWritableDatabase();
		int rowsUpdated = 0;
		int uriType = sURIMatcher.match(uri);
		switch (uriType) {
		case LOCATIONS:
			rowsUpdated = sqlDB.update(LocationsDatabase.TABLE_LOCATIONS, values,
					selection, selectionArgs);
			break;
		case SERVICES:
			rowsUpdated = sqlDB.update(LocationsDatabase.TABLE_SERVICES, values,
					selection, selectionArgs);
			break;
		case UPDATED:
			rowsUpdated = sqlDB.update(LocationsDatabase.TABLE_UPDATED, values,
					selection, selectionArgs);
			break;

		default:
			throw new IllegalArgumentException("Unknown or Invalid URI " + uri);
		}
		if (rowsUpdated > 0)
			getContext().getContentResolver().notifyChange(uri, null);
		return rowsUpdated;
	}

	public static String getUpdated(ContentResolver resolver, String packageName) {
		String updated = null;
		// Reads the updated table's first row; right after creation this is the seeded "0". The
		// result is null only when the resolver returns no cursor.
		Cursor c = resolver.query(getContentUriUpdated(packageName), null, null, null, null);
		if (c != null) {
			c.moveToFirst();
			updated = c.getString(c.getColumnIndex(Locations.TIMESTAMP));
			c.close();
		}
		return updated;
	}

	public static void setUpdated(ContentResolver resolver, String packageName, String updated) {
		ContentValues cv = new ContentValues();
		cv.put(Locations.TIMESTAMP, updated);
		// No selection, so every row of updated is rewritten; onCreate seeds exactly one.
		resolver.update(getContentUriUpdated(packageName), cv, null, null);
	}

}
