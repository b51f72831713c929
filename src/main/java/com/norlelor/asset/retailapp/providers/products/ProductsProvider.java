/*
 * Exposes the products database through a content provider whose authority is the app's package
 * name followed by ".productsprovider". URIs ending in "sync" also start a service in this app's
 * package with an ACTION_SEARCH intent, then answer from the local tables. Before either step,
 * offset and limit are parsed from a LIMIT clause in sortOrder, and a category, search text,
 * product id or EAN is read from the selection. Category and parent filters are answered by raw
 * SQL through the category_ids and parent_ids link tables. bulkInsert upserts through
 * ProductsDatabase. getUpdated and setUpdated read and write the single timestamp row.
 */
package com.norlelor.asset.retailapp.providers.products;

import static com.norlelor.asset.retailapp.providers.products.ProductsDatabase.TABLE_CATEGORIES;
import static com.norlelor.asset.retailapp.providers.products.ProductsDatabase.TABLE_CATEGORY_IDS;
import static com.norlelor.asset.retailapp.providers.products.ProductsDatabase.TABLE_PARENT_IDS;
import static com.norlelor.asset.retailapp.providers.products.ProductsDatabase.TABLE_PRODUCTS;
import static com.norlelor.asset.retailapp.providers.products.ProductsDatabase.TABLE_UPDATED;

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
import android.text.TextUtils;

/** <p>A ContentProvider for storing products. Reads ahead on queries and handles synchronization itself</p> */
public class ProductsProvider extends ContentProvider
{
    private static final String TAG = "ProductsProvider";

    public static final String UPDATED_BASE_PATH = "updated";
    public static final String CATEGORIES_BASE_PATH = "categories";
    public static final String PRODUCTS_BASE_PATH = "products";
    public static final String PRODUCT_BASE_PATH = "product";
    public static final String PRODUCT_INVENTORY_BASE_PATH = "products/inventory";
    public static final String PRODUCT_IMAGES_BASE_PATH = "products/images";
    public static final String CATEGORY_IDS_BASE_PATH = "category_ids";
    public static final String PARENT_IDS_BASE_PATH = "parent_ids";
    public static final String SYNC = "sync";
    /**
     * Same text as CATEGORY_ID. Which table it filters depends on the URI the selection is sent
     * with.
     */
    public static final String PRODUCT_ID = "_id=";
    public static final String PRODUCT_EAN = "ean=";
    public static final String CATEGORY_ID = "_id=";
    public static final String PRODUCT_CATEGORY_ID = "category_id=";
    /**
     * Marker searched for in sortOrder. The trailing space means the numbers follow it directly,
     * as in "title LIMIT 20,10".
     */
    public static final String LIMIT = "LIMIT ";
    /**
     * Marker searched for in selection. The quoted text after it, e.g. "%shoe%" from "title LIKE
     * '%shoe%'", becomes the search_query extra.
     */
    public static final String SEARCH = "title LIKE";

    /**
     * Static and filled in by onCreate, because the authority depends on the package name, which
     * is only known once a Context exists.
     */
    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    private static final int CATEGORIES = 1;
    private static final int CATEGORIES_SYNC = 2;
    private static final int PRODUCTS = 3;
    private static final int PRODUCTS_SYNC = 4;
    private static final int PRODUCT = 5;
    private static final int PRODUCT_SYNC = 6;
    private static final int UPDATED = 7;
    private static final int CATEGORY_IDS = 8;
    private static final int PARENT_IDS = 9;

    private ProductsDatabase mDb;

	public static Uri getContentUriUpdated(String applicationId) {

		return Uri.parse("content://" + applicationId + PROVIDER_NAME + "/"
				+ UPDATED_BASE_PATH);

	}

	public static final String PROVIDER_NAME = ".productsprovider";

	/** {@inheritDoc} */
    @Override
    public boolean onCreate()
    {
        mDb = new ProductsDatabase(getContext());

        String applicationId = getContext().getPackageName();

        // Each "*" matches exactly one path segment, so "categories/x" and "categories/x/sync" map
        // to different codes by their segment count.
        sURIMatcher.addURI(applicationId + PROVIDER_NAME, CATEGORIES_BASE_PATH + "/*", CATEGORIES);
        sURIMatcher.addURI(applicationId + PROVIDER_NAME, CATEGORIES_BASE_PATH + "/*/" + SYNC, CATEGORIES_SYNC);

        sURIMatcher.addURI(applicationId + PROVIDER_NAME, PRODUCTS_BASE_PATH + "/*", PRODUCTS);
        sURIMatcher.addURI(applicationId + PROVIDER_NAME, PRODUCTS_BASE_PATH + "/*/" + SYNC, PRODUCTS_SYNC);

        sURIMatcher.addURI(applicationId + PROVIDER_NAME, PRODUCT_BASE_PATH + "/*", PRODUCT);
        sURIMatcher.addURI(applicationId + PROVIDER_NAME, PRODUCT_BASE_PATH + "/*/" + SYNC, PRODUCT_SYNC);
        sURIMatcher.addURI(applicationId + PROVIDER_NAME, UPDATED_BASE_PATH, UPDATED);

        sURIMatcher.addURI(applicationId + PROVIDER_NAME, CATEGORY_IDS_BASE_PATH, CATEGORY_IDS);
        sURIMatcher.addURI(applicationId + PROVIDER_NAME, PARENT_IDS_BASE_PATH, PARENT_IDS);

        return true;
    }

    /** {@inheritDoc} */
    @Override
    public String getType(Uri uri)
    {
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder)
    {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        // Sync is on by default. The non-sync codes clear it and then fall through into the same
        // handling as their sync counterparts.
        boolean sync = true;

        switch (sURIMatcher.match(uri))
        {
            case PRODUCTS:
            case PRODUCT:
                sync = false;
            case PRODUCTS_SYNC:
            case PRODUCT_SYNC:

                qb.setTables(TABLE_PRODUCTS);

                int offset = 0, limit = 0;
                
                String category_id = null, queryfilter = null, product_id = null, product_ean = null;

                // For "title LIMIT 20,10" the clause is "20,10", giving offset 20 and limit 10.
                // Without a comma, as in "LIMIT 10", both stay 0. Each part must be a bare
                // integer, or Integer.valueOf throws NumberFormatException.
                if (!TextUtils.isEmpty(sortOrder)) {

					int position = sortOrder.indexOf(LIMIT);

					if (position != -1) {

						String clause = sortOrder.substring(position + LIMIT.length());

						String[] limits = clause.split(",");

						if (limits.length > 1) {

							offset = Integer.valueOf(limits[0]);
							limit = Integer.valueOf(limits[1]);
						}
					}
				}
				
                // Each filter is found by a text search in selection. Its value is the first
                // single-quoted string after the marker, or else the bound argument, e.g.
                // "category_id='12'" splits on the quote to ["category_id=", "12"] and yields
                // "12", while "category_id=?" falls back to getArgument.
                if (!TextUtils.isEmpty(selection)) {
                	int position = selection.indexOf(PRODUCT_CATEGORY_ID);

					if (position != -1) {

						String clause = selection.substring(position);

						String[] filters = clause.split("'");

						category_id = filters.length > 1 ? filters[1] : getArgument(selection, position, selectionArgs);
					}
					
					position = selection.indexOf(SEARCH);

					if (position != -1) {

						String clause = selection.substring(position);

						String[] filters = clause.split("'");

						queryfilter = filters.length > 1 ? filters[1] : getArgument(selection, position, selectionArgs);
					}
					
					position = selection.indexOf(PRODUCT_ID);

					if (position != -1) {

						String clause = selection.substring(position);

						String[] filters = clause.split("'");

						product_id = filters.length > 1 ? filters[1] : getArgument(selection, position, selectionArgs);
					}
					
					position = selection.indexOf(PRODUCT_EAN);

					if (position != -1) {

						String clause = selection.substring(position);

						String[] filters = clause.split("'");

						product_ean = filters.length > 1 ? filters[1] : getArgument(selection, position, selectionArgs);
					}
				}
                
                if (sync)
                {
                	Intent productSync = new Intent(Intent.ACTION_SEARCH,uri);
	   				productSync.putExtra("offset",offset);
	    			productSync.putExtra("limit",limit);

	    			// A category id takes precedence over product id and EAN. When both product id
	    			// and EAN are present, the EAN is written last under the same "product_id" key
	    			// and replaces the id.
	    			if (!TextUtils.isEmpty(category_id))
	    			{
	    				productSync.putExtra("category_id",category_id);
	    			}
	    			else
	    			{
	    				if (!TextUtils.isEmpty(product_id))
	    					productSync.putExtra("product_id",product_id);

	    				if (!TextUtils.isEmpty(product_ean))
	    					productSync.putExtra("product_id",product_ean);
	    			}
	    			
	    			if (!TextUtils.isEmpty(queryfilter))
	    				productSync.putExtra("search_query",queryfilter);
	    			
	    			// Restricting the intent to this app's own package routes the service start to
	    			// a service in this app.
	    			productSync.setPackage(getContext().getPackageName());
	    			getContext().startService(productSync);
                }
                
                // Products in a category are selected through the category_ids link table rather
                // than the products table's own category_id column.
                if (!TextUtils.isEmpty(category_id))
				{				
					String products = TextUtils.join(",", projection);
			
					// sortOrder is pasted after ORDER BY with any LIMIT clause still attached, so
					// "title LIMIT 20,10" runs as ORDER BY title LIMIT 20,10, which SQLite reads
					// as offset 20, count 10.
					String query = String.format(QUERY_PRODUCTS_BY_CATEGORY, products, sortOrder);
			      	
			      	Cursor cursor = mDb.getReadableDatabase().rawQuery(query, new String[] { category_id });

                	// Observers of this URI are told to refresh whenever notifyChange is raised
                	// for it, for example by later writes to the same URI.
                	cursor.setNotificationUri(getContext().getContentResolver(), uri);
			
					return cursor;
				}
                
                break;
            case CATEGORIES:
            	sync = false;
            case CATEGORIES_SYNC:
            		
            	qb.setTables(TABLE_CATEGORIES);
            	
            	// Defaults to one level. A LIMIT clause in sortOrder replaces it, and the number
            	// after the comma is the value that remains.
            	int levels = 1;
            	
            	String parent_id = null;

                if (!TextUtils.isEmpty(sortOrder)) {

					int position = sortOrder.indexOf(LIMIT);

					if (position != -1) {

						String clause = sortOrder.substring(position + LIMIT.length());

						String[] limits = clause.split(",");

						if (limits.length > 1) {

							levels = Integer.valueOf(limits[0]);
							levels =  Integer.valueOf(limits[1]);
						}
					}
				}
				
                if (!TextUtils.isEmpty(selection)) {
                	// The _id in the selection is treated as the parent, so "_id='5'" returns the
                	// children of category 5 rather than category 5 itself.
                	int position = selection.indexOf(CATEGORY_ID);

					if (position != -1) {

						String clause = selection.substring(position);

						String[] filters = clause.split("'");

						parent_id = filters.length > 1 ? filters[1] : getArgument(selection, position, selectionArgs);
					}
				}
            	
            	if (sync)
            	{
            		Intent categorySync = new Intent(Intent.ACTION_SEARCH,uri);

            		categorySync.putExtra("nbr_of_levels",levels);

            		// Put even when no id was found, in which case the extra holds null.
            		categorySync.putExtra("category_id",parent_id);

         	       categorySync.setPackage(getContext().getPackageName());
         	       getContext().startService(categorySync);
            	}
            	
            	if (!TextUtils.isEmpty(parent_id))
            	{
            		String categories = TextUtils.join(",", projection);

            		// Same construction as the product query, but the filter runs through the
            		// parent_ids link table.
            		String query = String.format(QUERY_CATEGORIES_BY_PARENT, categories, sortOrder);

    		      	Cursor cursor = mDb.getReadableDatabase().rawQuery(query, new String[] { parent_id });

                	cursor.setNotificationUri(getContext().getContentResolver(), uri);

        			return cursor;
            	}

                break;
            case UPDATED:

                qb.setTables(TABLE_UPDATED);

                break;
            case CATEGORY_IDS:

                qb.setTables(TABLE_CATEGORY_IDS);

                break;
            case PARENT_IDS:

                qb.setTables(TABLE_PARENT_IDS);

                break;
            default:
                throw new IllegalArgumentException("Unknown or Invalid URI " + uri);
        }

        // Reached by the plain tables and by product or category queries with no category or
        // parent filter. The builder passes selection and arguments through unchanged.
        Cursor c = qb.query(mDb.getReadableDatabase(), projection, selection, selectionArgs,
                null, null, sortOrder);

        c.setNotificationUri(getContext().getContentResolver(), uri);

        return c;
    }

    /** Returns the selection argument of the first '?' at or after position, or null. */
    private static String getArgument(String selection, int position, String[] selectionArgs)
    {
        int index = 0;
        for (int i = selection.indexOf('?'); i != -1 && i < position; i = selection.indexOf('?', i + 1)) {
            index++;
        }
        return selectionArgs != null && index < selectionArgs.length ? selectionArgs[index] : null;
    }

    /**
     * The first %s takes the comma-joined projection and the second takes sortOrder. The marker
     * constant ends in "=", so appending "?" forms "category_id=?".
     */
    private static final String QUERY_PRODUCTS_BY_CATEGORY = "SELECT %s FROM " + TABLE_PRODUCTS + " WHERE _id IN (SELECT _id FROM " + TABLE_CATEGORY_IDS
		+ " WHERE " + ProductsProvider.PRODUCT_CATEGORY_ID + "?) ORDER BY %s";
    
    private static final String QUERY_CATEGORIES_BY_PARENT = "SELECT %s FROM " + TABLE_CATEGORIES + " WHERE _id IN (SELECT _id FROM " + TABLE_PARENT_IDS
		+ " WHERE parent_id=?) ORDER BY %s";
    
    /** {@inheritDoc} */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        SQLiteDatabase sqlDB = mDb.getWritableDatabase();

        int rowsDeleted = 0;

        // Only the category and product tables can be deleted through the provider. Other codes,
        // including the sync paths, throw.
        switch (sURIMatcher.match(uri))
        {
            case CATEGORIES:
                rowsDeleted = sqlDB.delete(TABLE_CATEGORIES, selection, selectionArgs);
                break;
            case PRODUCTS:
                rowsDeleted = sqlDB.delete(TABLE_PRODUCTS, selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown or Invalid URI " + uri);
        }

        if (rowsDeleted > 0)
        {
            // Notification is raised only when rows were actually removed.
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return rowsDeleted;
    }

    /** {@inheritDoc} */
    @Override
    public Uri insert(Uri uri, ContentValues contentValues)
    {
        SQLiteDatabase sqlDB = mDb.getWritableDatabase();

        long id = 0;

        switch (sURIMatcher.match(uri))
        {
            case CATEGORIES:

                id = sqlDB.insert(TABLE_CATEGORIES, null, contentValues);
                break;

            case PRODUCTS_SYNC:
            case PRODUCTS:
            case PRODUCT_SYNC:
            case PRODUCT:
                // Every product URI form, with or without sync, writes to the same products table.
                id = sqlDB.insert(TABLE_PRODUCTS, null, contentValues);
                break;
            case UPDATED:
                id = sqlDB.insert(TABLE_UPDATED, null, contentValues);
                break;
            case CATEGORY_IDS:
                id = sqlDB.insert(TABLE_CATEGORY_IDS, null, contentValues);
                break;
            case PARENT_IDS:
                id = sqlDB.insert(TABLE_PARENT_IDS, null, contentValues);
                break;
            default:
                throw new IllegalArgumentException("Unknown or Invalid URI " + uri);
        }

        // SQLiteDatabase.insert returns -1 on failure, which is turned into an SQLException below.
        // On success the appended id is SQLite's rowid, not the TEXT _id column.
        if (id > 0)
        {
            Uri newUri = ContentUris.withAppendedId(uri, id);

            getContext().getContentResolver().notifyChange(uri, null);

            return newUri;
        }

        throw new SQLException("Failed to insert row into " + uri);
    }

    /** {@inheritDoc} */
	@Override
	public int bulkInsert(Uri uri, ContentValues[] items) {
		int rowsInserted = 0;
		// Every branch is an upsert, so resending a batch updates existing rows instead of failing
		// on the primary key. The single-product and updated URIs are not accepted here.
		switch (sURIMatcher.match(uri)) {
		case CATEGORIES:
		case CATEGORIES_SYNC:
			rowsInserted = mDb.updateItems(TABLE_CATEGORIES, items, "_id");
			break;
		case PRODUCTS:
		case PRODUCTS_SYNC:
			rowsInserted = mDb.updateItems(TABLE_PRODUCTS, items, "_id");
			break;
		case CATEGORY_IDS:
            rowsInserted = mDb.updateItems(TABLE_CATEGORY_IDS, items, "_id","category_id");
            break;
        case PARENT_IDS:
        	rowsInserted = mDb.updateItems(TABLE_PARENT_IDS, items, "_id","parent_id");
            break;
		default:
			throw new IllegalArgumentException("Unknown or Invalid URI "
					+ uri);
		}

		// updateItems returns either 0 or the batch size, so listeners are notified only for a
		// batch that did not throw.
		if (rowsInserted > 0)
            getContext().getContentResolver().notifyChange(uri, null);

		return rowsInserted;
	}

	/** {@inheritDoc} */
    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs)
    {
        SQLiteDatabase sqlDB = mDb.getWritableDatabase();

        int rowsUpdated = 0;

        switch (sURIMatcher.match(uri))
        {
            case CATEGORIES:
                rowsUpdated = sqlDB.update(TABLE_CATEGORIES, values, selection, selectionArgs);
                break;
            case PRODUCTS:
            case PRODUCTS_SYNC:
            case PRODUCT_SYNC:
            case PRODUCT:
                rowsUpdated = sqlDB.update(TABLE_PRODUCTS, values, selection, selectionArgs);
                break;
            case UPDATED:
                rowsUpdated = sqlDB.update(TABLE_UPDATED, values, selection, selectionArgs);
                break;
            case CATEGORY_IDS:
                rowsUpdated = sqlDB.update(TABLE_CATEGORY_IDS, values, selection, selectionArgs);
                break;
            case PARENT_IDS:
                rowsUpdated = sqlDB.update(TABLE_PARENT_IDS, values, selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown or Invalid URI " + uri);
        }

        if (rowsUpdated > 0)
        {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return rowsUpdated;
    }

    public static String getUpdated(ContentResolver cr, String applicationId) {

		String updated = null;

		Uri uri = getContentUriUpdated(applicationId);

		// Reads the seeded timestamp row. When the cursor is null, the method returns null instead
		// of a timestamp.
		Cursor c = cr.query(uri, null, null, null, null);

		if (c != null) {
			c.moveToFirst();

			updated = c.getString(c.getColumnIndex("timestamp"));

			c.close();
		}

		return updated;
	}
	
	public static void setUpdated(ContentResolver cr, String applicationId,
			String date) {
		ContentValues cv = new ContentValues();

		cv.put("timestamp", date);

		Uri uri = getContentUriUpdated(applicationId);

		// With no selection this rewrites every row of the updated table, which onCreate seeds
		// with exactly one row.
		cr.update(uri, cv, null, null);
	}
}
