/*
 * Keeps a local SQLite copy of categories and products, with two link tables that tie products to
 * categories and categories to parents, and a one-row table holding a sync timestamp. The schema
 * is created on first open and rebuilt from scratch when the version changes. The batch methods
 * each run in a single transaction. The two updateItems overloads act as upserts: they update the
 * row matching the key columns and insert the values when nothing matched.
 */
package com.norlelor.asset.retailapp.providers.products;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/** Helper to the database, manages versions and creation */
/*package*/class ProductsDatabase extends SQLiteOpenHelper
{
	public static final String TABLE_CATEGORIES = "categories";
	public static final String TABLE_PRODUCTS = "products";
	public static final String TABLE_UPDATED = "updated";
	public static final String TABLE_CATEGORY_IDS = "category_ids";
	public static final String TABLE_PARENT_IDS = "parent_ids";
    private static final String TAG = "ProductsDatabase";

    private static final String DB_NAME = "products";
    /**
     * Raising this value makes the platform call onUpgrade, which drops every table, so all cached
     * rows are lost.
     */
    private static final int DB_VERSION = 3;

    public ProductsDatabase(Context context)
    {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /** {@inheritDoc} */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_CATEGORIES + " " +
                "(_id TEXT PRIMARY KEY, " +
                "image_url TEXT, " +
                "name TEXT, " +
                "nbr_of_children INTEGER, " +
                "nbr_of_products INTEGER, " +
                "parent_id TEXT);");

        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_PRODUCTS + " " +
                "(_id TEXT PRIMARY KEY, " +
                "category_id TEXT, " +
                "category_name TEXT, " +
                "ean TEXT, " +
                "title TEXT, " +
                "brand_name TEXT, " +
                "description TEXT, " +
                "html_content TEXT, " +
                "image_url TEXT, " +
                "image_urls TEXT, " +
                "price TEXT, " +
                "sale_price TEXT, " +
                "currency TEXT, " +
                "rating TEXT, " +
                "timestamp TEXT, " +
                "link TEXT, " +
                "channel TEXT, " +
                "availability TEXT);");

        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_UPDATED + " " +
                "(timestamp TEXT NOT NULL);");

        // The composite key lets one product be listed under several categories while rejecting
        // the same pair twice. SQLite applies ON DELETE CASCADE only when foreign-key enforcement
        // is turned on for the connection.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_CATEGORY_IDS + " " +
                "(_id TEXT NOT NULL, "
                + "category_id TEXT NOT NULL, "
                + "FOREIGN KEY (_id) REFERENCES " + TABLE_PRODUCTS + "(_id) ON DELETE CASCADE, "
                + "PRIMARY KEY (_id,category_id));");

        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_PARENT_IDS + " "
                + "(_id TEXT NOT NULL,"
                + " parent_id TEXT NOT NULL, "
                + "FOREIGN KEY (_id) REFERENCES " + TABLE_CATEGORIES + "(_id) ON DELETE CASCADE, "
                + "PRIMARY KEY (_id,parent_id));");

        // Seeds the single timestamp row with "0". The provider's getUpdated expects a row to
        // exist, and setUpdated rewrites this row in place rather than adding one.
        ContentValues cv = new ContentValues();
        cv.put("timestamp", "0");

        db.insert(TABLE_UPDATED, null, cv);
    }

    /** {@inheritDoc} */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        Log.w(TAG, "Upgrading products from " + oldVersion + " to " + newVersion);

        // There is no migration: every table is dropped and onCreate rebuilds the schema, which
        // also resets the timestamp to "0".
        db.execSQL("DROP TABLE IF EXISTS "+ TABLE_CATEGORIES);
        db.execSQL("DROP TABLE IF EXISTS "+ TABLE_PRODUCTS);
        db.execSQL("DROP TABLE IF EXISTS "+ TABLE_UPDATED);
        db.execSQL("DROP TABLE IF EXISTS "+ TABLE_CATEGORY_IDS);
        db.execSQL("DROP TABLE IF EXISTS "+ TABLE_PARENT_IDS);

        onCreate(db);
    }

    /**
     * Inserts the whole batch in one transaction, so rows are not visible piecemeal while the
     * batch is written.
     */
    public int insertItems(String table,
			ContentValues[] items) {

	    	SQLiteDatabase db = getWritableDatabase();

	    	try
	    	{
	    		db.beginTransaction();
		        for (ContentValues values : items)
		        {
		            db.insert(table, null, values);
		        }

		        db.setTransactionSuccessful();
	    	}
	        catch (SQLException e) {
	        	// The batch is rolled back, so no row is written.
	        	return 0;
	        }
	        finally
	        {
	            db.endTransaction();
	        }

	        // Reports the size of the batch, not a count of rows that insert actually wrote.
	        return items.length;
	}

    /**
     * Upsert keyed on one column: each item first updates the rows whose key column equals the
     * item's own key value. For example, key "_id" and values {_id:"42", name:"Shoes"} run an
     * UPDATE with WHERE _id=? and argument "42".
     */
    public int updateItems(String table,
			ContentValues[] items, String key) {

	    	SQLiteDatabase db = getWritableDatabase();

	    	try
	    	{
	    		db.beginTransaction();
		        for (ContentValues values : items)
		        {
		        	String whereClause = key + "=?";

		        	int updated = db.update(table, values, whereClause,
		        			new String[] { String.valueOf(values.getAsString(key)) });

		            // No existing row matched, so the item is added as a new row instead.
		            if (updated == 0)
		            	db.insert(table, null, values);
		        }

		        db.setTransactionSuccessful();
	    	}
	        catch (SQLException e) {
	        	// The batch is rolled back, so no row is written.
	        	return 0;
	        }
	        finally
	        {
	            db.endTransaction();
	        }

	        return items.length;
	}

    /**
     * Two-column upsert for the link tables, whose primary key spans both columns. For example,
     * keys "_id" and "category_id" with {_id:"42", category_id:"7"} update the pair (42, 7) or
     * insert it when it is absent.
     */
    public int updateItems(String table,
			ContentValues[] items, String key1, String key2) {

	    	SQLiteDatabase db = getWritableDatabase();

	    	try
	    	{
	    		db.beginTransaction();
		        for (ContentValues values : items)
		        {
		        	String whereClause = key1 + "=? AND " + key2 + "=?";

		        	int updated = db.update(table, values, whereClause,
		        			new String[] { String.valueOf(values.getAsString(key1)),
		        					String.valueOf(values.getAsString(key2)) });

		            if (updated == 0)
		            	db.insert(table, null, values);
		        }

		        db.setTransactionSuccessful();
	    	}
	        catch (SQLException e) {
	        	// The batch is rolled back, so no row is written.
	        	return 0;
	        }
	        finally
	        {
	            db.endTransaction();
	        }

	        return items.length;
	}
}
