/*
 * Creates and versions the local SQLite store behind the shopping feature. It has three tables:
 * lists, items that belong to a list, and history rows that have the item columns but no list
 * link. onCreate builds all of them from the Shopping column constants. onUpgrade rebuilds the
 * item tables whenever DB_VERSION rises.
 */
package com.norlelor.asset.retailapp.shopping;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class ShoppingDatabase extends SQLiteOpenHelper {

	private static final String TAG = "ShoppingDatabase";
	
    private static final String DB_NAME = "shopping";
	
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, which
	 * deletes all item and history rows.
	 */
	private static final int DB_VERSION = 3;

	public static final String TABLE_ITEMS = "items";
	
	public static final String TABLE_LISTS = "lists";
	
	public static final String TABLE_HISTORY = "history";
	
	public ShoppingDatabase(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {        
		// IF NOT EXISTS lets onUpgrade call this again without failing on the lists table, which
		// it does not drop.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_LISTS + " (" 
                + Shopping.Lists.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + Shopping.Lists.NAME + " TEXT NOT NULL" 
                + ");");

        // list_id is declared TEXT even though it refers to the integer _ID of lists, and the
        // cascade removes a list's items when the list row is deleted.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_ITEMS + " ("
                + Shopping.Items.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " 
                + Shopping.Items.TITLE + " TEXT NOT NULL, "
                + Shopping.Items.LIST_ID + " TEXT, " 
                + Shopping.Items.PRODUCT_ID + " TEXT, "
                + Shopping.Items.CHECKED + " INTEGER, "
                + "FOREIGN KEY (" + Shopping.Items.LIST_ID + ") REFERENCES " + TABLE_LISTS + "("+ Shopping.Lists.ID +")" + " ON DELETE CASCADE" 
                + ");");
        
        // Same columns as items minus list_id, so history rows are not tied to any list.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_HISTORY + " (" 
                + Shopping.Items.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + Shopping.Items.TITLE + " TEXT NOT NULL, " 
                + Shopping.Items.PRODUCT_ID + " TEXT, "
                + Shopping.Items.CHECKED + " INTEGER"
                + ");");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(TAG, "Upgrading " + DB_NAME + " from " + oldVersion + " to " + newVersion);
        // Only items and history are dropped, so saved list names survive an upgrade while their
        // items are lost.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ITEMS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_HISTORY);
        onCreate(db);		
	}
}
