/*
 * Creates and upgrades the SQLite file holding the locations, services and updated tables, and
 * adds two batch writers for LocationsProvider.bulkInsert. onCreate builds the schema from the
 * Locations column constants. It also seeds updated with one "0" timestamp row, which
 * LocationsProvider.getUpdated and setUpdated rely on. Each batch method runs in a single
 * transaction and reports the input length, not the number of rows written, or 0 when the
 * transaction was rolled back.
 */
package com.norlelor.asset.retailapp.providers.locations;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * This class handles the database operations and creation of tables
 * 
 * 
 */

public class LocationsDatabase extends SQLiteOpenHelper {

	/**
	 * Raising this runs onUpgrade, which drops every table, so all stored locations and the saved
	 * timestamp are lost.
	 */
	private static final int DB_VERSION = 2;
	private static final String DB_NAME = "locations";
	public static final String TABLE_LOCATIONS = "locations";
	public static final String TABLE_SERVICES = "services";
	public static final String TABLE_UPDATED = "updated";

	private static final String TAG = "LocationsDatabase";

	public LocationsDatabase(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	/*
	 * TABLE locations (_id TEXT PRIMARY KEY, class_name TEXT, feedback_url TEXT,
	 * manager_number TEXT, location_number TEXT, country TEXT, area TEXT, city
	 * TEXT, street1 TEXT, street2 TEXT, postal_code TEXT, website TEXT, email
	 * TEXT, longitude DOUBLE, latitude DOUBLE, opening_times TEXT, opening_exps
	 * TEXT, timestamp TEXT, name TEXT, description TEXT, image_url TEXT,
	 * map_image_url TEXT, facebookBrowserUrl TEXT, facebookAppUrl TEXT,
	 * distance INTEGER, favourite INTEGER);
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// _id is TEXT, so the row id that SQLiteDatabase.insert returns is a different value from
		// it.
		final String SQL_LOCATIONS = "CREATE TABLE IF NOT EXISTS "
				+ TABLE_LOCATIONS + " (" + Locations.ID + " TEXT PRIMARY KEY, "
				+ Locations.CLASS_NAME + " TEXT, " + Locations.FEEDBACK_URL
				+ " TEXT, " + Locations.MANAGER_NUMBER + " TEXT, "
				+ Locations.STORE_NUMBER + " TEXT, " + Locations.COUNTRY
				+ " TEXT, " + Locations.AREA + " TEXT, " + Locations.CITY
				+ " TEXT, " + Locations.STREET1 + " TEXT, "
				+ Locations.STREET2 + " TEXT, " + Locations.POSTAL_CODE
				+ " TEXT, " + Locations.WEBSITE + " TEXT, " + Locations.EMAIL
				+ " TEXT, " + Locations.LONGITUDE + " DOUBLE, "
				+ Locations.LATITUDE + " DOUBLE, " + Locations.OPEN_TIMES
				+ " TEXT, " + Locations.OPEN_EXPS + " TEXT, "
				+ Locations.TIMESTAMP + " TEXT, " + Locations.NAME + " TEXT, "
				+ Locations.DESCRIPTION + " TEXT, " + Locations.IMAGE_URL
				+ " TEXT, " + Locations.MAP_IMAGE_URL + " TEXT, "
				+ Locations.FB_BROWSER_URL + " TEXT, "
				+ Locations.FB_APPLICATION_URL + " TEXT, "
				+ Locations.DISTANCE + " INTEGER, " + Locations.FAVOURITE
				+ " INTEGER);";
		db.execSQL(SQL_LOCATIONS);

		// The composite key (_id, location_id) lets one service id appear under many locations,
		// but only once per location.
		final String SQL_SERVICES = "CREATE TABLE IF NOT EXISTS "
				+ TABLE_SERVICES + " (" + Locations.Services.ID + " TEXT NOT NULL, "
				+ Locations.Services.NAME + " TEXT, "
				+ Locations.Services.DESCRIPTION + " TEXT, "
				+ Locations.Services.IMAGE_URL + " TEXT NOT NULL, "
				+ Locations.Services.LOCATION_ID + " TEXT NOT NULL, "
				+ "FOREIGN KEY (" + Locations.Services.LOCATION_ID
				+ ") REFERENCES " + TABLE_LOCATIONS + "(" + Locations.ID
				+ ") ON DELETE CASCADE, " + "PRIMARY KEY (" +
						Locations.Services.ID + "," 
				        + Locations.Services.LOCATION_ID + "));";
		db.execSQL(SQL_SERVICES);

		final String SQL_UPDATED = "CREATE TABLE IF NOT EXISTS "
				+ TABLE_UPDATED + " (" + Locations.TIMESTAMP + " TEXT NOT NULL);";
		db.execSQL(SQL_UPDATED);

		// This single seed row is what getUpdated reads and setUpdated overwrites; without it the
		// table would be empty and setUpdated would change nothing.
		ContentValues cv = new ContentValues(); 
		cv.put(Locations.TIMESTAMP, "0");
		db.insert(TABLE_UPDATED, null, cv);
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		// SQLite keeps foreign keys off on each new connection, and the services' ON DELETE CASCADE
		// needs them on.
		db.execSQL("PRAGMA foreign_keys=ON;");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(TAG, "Upgrading locations from " + oldVersion + " to "
				+ newVersion);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOCATIONS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_SERVICES);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_UPDATED);
		onCreate(db);
	}

	/**
	 * Insert items into the table in one transaction.
	 * @param tableName table to insert into
	 * @param values rows to insert
	 * @return number of rows given, or 0 when the batch was rolled back
	 */
	public int insertItems(String tableName, ContentValues[] values) {
		SQLiteDatabase db = getWritableDatabase();
		try{
			// The whole batch shares one transaction instead of committing each row separately.
			db.beginTransaction();
			for (ContentValues contentValues : values) {
				// insert returns -1 instead of throwing on a failed row, such as a repeated (_id,
				// location_id), so that row alone is dropped and the rest still commit.
				db.insert(tableName, null, contentValues);
			}
			db.setTransactionSuccessful();
		}catch(SQLException e){
			// The batch was rolled back, so nothing was stored.
			return 0;
		}finally{
			db.endTransaction();
		}
		// The input length, even when insert refused some of the rows.
		return values.length;
	}

	/**
	 * Update existing items and insert missing ones to table.
	 * @param tableName table to write to
	 * @param values rows to update or insert
	 * @param key column that identifies a row
	 * @return number of rows given, or 0 when the batch was rolled back
	 */
	public int updateItems(String tableName, ContentValues[] values, String key) {
		SQLiteDatabase db = getWritableDatabase();
		try{
			db.beginTransaction();
			int rowUpdated;
			// Upsert by key: e.g. a row with _id "42" that is already stored is updated in place,
			// while "43" matches nothing, so update returns 0 and the row is inserted.
			for (ContentValues row : values) {
				String selectionArgs[] = { row.getAsString(key) };
				rowUpdated =db.update(tableName, row, key + "= ?", selectionArgs);
				if(rowUpdated == 0){
					db.insert(tableName, null, row);
				}
			}
			db.setTransactionSuccessful();
		}catch(SQLException e){
			return 0;
		}finally{
			// Ends without committing when an exception skipped setTransactionSuccessful, which
			// discards the whole batch.
			db.endTransaction();
		}
		return values.length;
	}
}
