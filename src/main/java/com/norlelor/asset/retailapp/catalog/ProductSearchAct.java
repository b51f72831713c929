/*
 * Shows up to 50 catalog products whose titles match a search string, in a list with a loading
 * footer. A search hides the empty view, registers a content observer on the remote products URI
 * and runs ProductSearchTask against that URI. When that URI reports a change, the observer
 * unregisters itself and reruns the same query against the local database. It then drops the
 * loader footer and shows the empty view if nothing matched. New search intents repeat this cycle
 * with the footer restored, and tapping a row opens ProductAct with the row position as request
 * code so the list returns to that row.
 */
package com.norlelor.asset.retailapp.catalog;

import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CursorAdapter;
import android.widget.ListView;

import com.norlelor.asset.retailapp.R;
import com.norlelor.asset.retailapp.providers.products.Catalog;
import com.norlelor.asset.retailapp.ui.BaseListActivity;
import com.norlelor.asset.retailapp.ui.QueryTask;
import com.norlelor.asset.retailapp.utils.ActivityManagerUtil;

/**
 * Displays list of products matching a search query.
 */
public class ProductSearchAct extends BaseListActivity {

	/**
	 * Row cap, appended to the sort clause as "LIMIT 0,50".
	 */
	private static final int LIMIT_OF_PRODUCTS = 50;

	protected ProductSearchAdapter mProductSearchAdapter = null;
	protected View mLoader = null;
	protected String mQuery = "";

	protected static final String QUERY = "query"; 

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);
		requestWindowFeature (Window.FEATURE_NO_TITLE);

		
		setContentView (R.layout.product_search);
		ActivityManagerUtil.addCurrentActivity (this);
		getWindow().setFormat(PixelFormat.RGBA_8888);

		mActionBar.setTitleImage (R.drawable.image_logo);
		mActionBar.setAction1 (R.drawable.ic_search);

		
		mQuery = getIntent().getStringExtra (QUERY);
		
		// Cache resource checking is switched off for the life of this screen and switched back on
		// in onDestroy.
		mCache.setCheckResources (false);
		mProductSearchAdapter = new ProductSearchAdapter (this, null, mCache);
		LayoutInflater inflater = getLayoutInflater();
		ListView listView = getListView();
		mLoader = inflater.inflate (R.layout.product_loader, listView, false);						
		mLoader.setVisibility (View.VISIBLE);
		// The loader is added as a non-selectable footer before setListAdapter, since older list
		// views accept footers only before an adapter is set; it stays visible until the observer
		// removes it.
		listView.addFooterView (mLoader, null, false);
		setListAdapter (mProductSearchAdapter);
		
		String query = getIntent().getStringExtra (QUERY);
		mQuery = query;

		getListView().setFastScrollEnabled (true);   

		// The query comes from the launching intent and must not be null, because
		// ProductSearchTask.execute calls replace on it.
		search (query);
	}


	@Override
	protected void onDestroy() {
	    super.onDestroy();  
	    mCache.setCheckResources (true);
	    // Unregistering here covers the case where the screen closes before the observer has fired
	    // and removed itself.
	    getContentResolver().unregisterContentObserver (mProductObserver);
		ActivityManagerUtil.removeCurrentActivity (this);
	}


	/**
	 * Opens search dialog.
	 */
	@Override
	public void onAction1Clicked (View view) {
		onSearchRequested();
	}


	@Override
	protected void onListItemClick (ListView l, View v, int position, long id) {
		// The adapter returns its cursor moved to the tapped row, so _id and title belong to that
		// product.
		Cursor cursor = (Cursor)mProductSearchAdapter.getItem (position);
		String productId = cursor.getString (cursor.getColumnIndex ("_id"));
		String name      = cursor.getString (cursor.getColumnIndex ("title"));
	
		// Finally, we go to the selected product.
		Intent intent = new Intent (this, ProductAct.class);
		intent.putExtra ("id",     productId);
		intent.putExtra ("title", name);
		// The list position doubles as the request code, which onActivityResult uses to scroll
		// back to the tapped product.
		startActivityForResult (intent, position);
	}


	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		// Result code and data are ignored; returning from any product selects the row it was
		// opened from.
		getListView().setSelection (requestCode);		
	}
	

	@Override
	protected void onNewIntent (Intent intent) {
		if (Intent.ACTION_SEARCH.equals (intent.getAction())) {
			String query = intent.getStringExtra (SearchManager.QUERY);
			mQuery = query;
			
			// The loader footer is added again because the observer removed it after the previous
			// search finished; removed first, so it is never added twice.
			getListView().removeFooterView (mLoader);
			getListView().addFooterView (mLoader, null, false);
			search (query);
		}
	}


	/**
	 * Opens search dialog.
	 */
	@Override
	public boolean onSearchRequested() {
	    // Prefills the search dialog with the current query, selected so typing replaces it, and
	    // asks for this app's search rather than global search.
	    startSearch (mQuery, true, null, false);
		return true;
	}


	/**
	 * Starts local task to search for a product in the catalog.
	 */
	protected void search (String query) {
		String packageName = getPackageName();
		ContentResolver contentResolver = getContentResolver();
		
		// Hides the empty view left from an earlier search that found nothing; only the observer
		// shows it again.
		findViewById (R.id.empty).setVisibility (View.GONE);
		
		mProductObserver.setQuery (query);
		// notifyForDescendants is false, so only a change at exactly the remote products URI
		// triggers the local reload.
		contentResolver.registerContentObserver (Catalog.Products.getProductsContentUri (packageName, null, true), false, mProductObserver);
		
		ProductSearchTask search = new ProductSearchTask (contentResolver, mProductSearchAdapter);
		// true selects the remote products URI; the observer later repeats the query with false.
		search.execute (query, true);		
	}


	/**
	 * Its Handler is created along with the activity, on the main thread, so onChange and the
	 * views it touches run there.
	 */
	private ProductContentObserver mProductObserver = new ProductContentObserver (new Handler());
	
	private class ProductContentObserver extends ContentObserver {
		/**
		 * Separate from the activity's mQuery; search sets it so the reload repeats the last
		 * submitted string.
		 */
		protected String mQuery = null;

		public ProductContentObserver (Handler handler) {
		    super (handler);
		}

		@Override
		public void onChange (boolean selfChange) {
		    super.onChange (selfChange);
		    
			ContentResolver contentResolver = getContentResolver();
			// Removing itself first means each search reacts to one change only; the next search
			// registers it again.
			contentResolver.unregisterContentObserver (mProductObserver);
			ProductSearchTask query = new ProductSearchTask (contentResolver, mProductSearchAdapter) {
				@Override
				protected void onPostExecute (Cursor cursor) {
					super.onPostExecute (cursor);
					View emptyView = findViewById (R.id.empty);
					// Checked once the local query has loaded its cursor into the adapter.
					if (mProductSearchAdapter.isEmpty()) {
						emptyView.setVisibility (View.VISIBLE);
					} else {
						emptyView.setVisibility (View.GONE);
					}
				}
			};
			// false queries the local products URI for the same string.
			query.execute (mQuery, false);
			
			// The loader footer goes as soon as the reload starts, not when it finishes.
			getListView().removeFooterView (mLoader);
		}
	
		public void setQuery (String query) {
			mQuery = query;
		}
	}

	
	/**
     * Asynchronously loads products list from the local database, or from the internet.
     */
	private class ProductSearchTask extends QueryTask {

		/**
		 * Constructor. 
		 */
		public ProductSearchTask (ContentResolver contentResolver, CursorAdapter adapter) {
			super (contentResolver, adapter);
		}
	
		
		/**
		 * Starts the asynchronous task, which executes the query to retrieve 
		 * data of the products whose title matches the searched string.
		 * 
		 * @param query         Searched string. 
		 * @param fromInternet  Flag, if data should be retrieved from internet or local database.
		 */
		public void execute (String query, boolean fromInternet) {
			String packageName = getPackageName();
			String[] columns = new String[] {
				"_id", 
				"title",
				"price",
				"sale_price",
				"currency",
				"image_url", 
				"category_name",
				"rating"
			};
			
			// Spaces become wildcards and single quotes are doubled for SQL: "kid's red shoe"
			// gives (title LIKE '%kid''s%red%shoe%').
			String clause = "(title LIKE '%" + query.replace(" ", "%").replace("'", "''") + "%')";
			
			Uri uri = Catalog.Products.getProductsContentUri (packageName, null, fromInternet);
			// The limit rides on the sort string, giving "category_name,title ASC LIMIT 0,50";
			// sorting by category first lets the adapter show a header wherever the category
			// changes.
			String sort = "category_name,title ASC" + " LIMIT 0," + LIMIT_OF_PRODUCTS;
		    super.execute (uri, columns, clause, null, sort);
		}
		
		
		/**
		 * Executes the query.
		 */
		@SuppressWarnings("deprecation")
		@Override
		final protected Cursor query (Uri uri, String[] columns, String selection, String[] selectionArgs, String sort) {
			// Routes the query through managedQuery so the activity manages the returned cursor's
			// lifecycle.
			return managedQuery (uri, columns, selection, selectionArgs, sort);
		}	
	}
}
