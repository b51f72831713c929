/*
 * Shows a searchable list of stores from the locations content provider, started with the user's
 * latitude and longitude as intent extras. Every change in the search text, sort order or
 * favourites filter goes through search(). search() builds a SQL selection and runs a QueryTask
 * that feeds StoreListAdapter, while a footer loader stays visible until the task finishes. The
 * show-all flag is kept in shared preferences between launches, and a background geocoder resolves
 * the user's address for the distance-sort toast. Tapping a row opens StorePagerAct with the same
 * query, sort order and filter, so it can rebuild the same result set and page to that row.
 */
package com.norlelor.asset.retailapp.stores;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norlelor.asset.retailapp.R;
import com.norlelor.asset.retailapp.providers.locations.Locations;
import com.norlelor.asset.retailapp.ui.BaseListActivity;
import com.norlelor.asset.retailapp.ui.QueryTask;
import com.norlelor.asset.retailapp.utils.ActivityManagerUtil;
import com.norlelor.asset.retailapp.utils.Launcher;

import java.io.IOException;
import java.util.List;

public class StoreListAct extends BaseListActivity {

	/**
	 * Intent extra keys for the caller's position; a missing extra reads as 0, so the location
	 * falls back to 0,0.
	 */
	public static final String LATITUDE = "latitude";
	public static final String LONGITUDE = "longitude";
	
	private static final String TAG = StoreListAct.class.getSimpleName();
	private static final String STORELIST = "STORELIST";
	private static final String SHOWALL = "SHOWALL";

	/**
	 * Both sort constants are ORDER BY clauses passed straight to the provider query; the distance
	 * one needs the provider to return a distance column.
	 */
	private static final String SORT_ORDER_ALPHABETICALLY = "LOWER(name) ASC";
	private static final String SORT_ORDER_BY_DISTANCE = "distance ASC";
	
	protected StoreListAdapter mAdapter;
	protected boolean mShowAll = true;
	protected boolean mSearchDialog = false;
	protected EditText mSearchEdit = null;
	/**
	 * Created with an empty provider name; onCreate fills in its coordinates from the intent
	 * extras.
	 */
	protected Location mMyLocation = new Location(""); 
	/**
	 * Stays null until GetAddressTask resolves an address.
	 */
	protected String mMyLocationAddress = null;
	protected String mSortOrder = SORT_ORDER_ALPHABETICALLY;
	protected ListView mListView = null;
	protected View mLoader = null;
	protected View mMyLocationView = null;
	/**
	 * First visible row to restore when the window regains focus; onListItemClick and focus loss
	 * store it, and focus gain restores it and resets it to 0.
	 */
	protected int mSelection = 0;
	
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.store_list);
		ActivityManagerUtil.addCurrentActivity(this);
		// Set action bar title image
		mActionBar.setTitleImage(R.drawable.image_logo);
		// Set window pixel format and keep the soft keyboard hidden
		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// Retrieve my location
		double latitude = getIntent().getDoubleExtra(LATITUDE, 0);
		double longitude = getIntent().getDoubleExtra(LONGITUDE, 0);
		mMyLocation.setLatitude(latitude);
		mMyLocation.setLongitude(longitude);
		// Initialise listview for context menu
		mListView = getListView();
		// Registering the list lets onCreateContextMenu and onContextItemSelected handle long
		// presses on rows.
		registerForContextMenu(mListView);
		Log.d(TAG, "My location " + latitude + "," + longitude);
		// Initialise UI components
		initialUI();
	}
	
	/**
	 * ActionBar action 1 callback from base activity
	 */
    @Override
	public void onAction1Clicked(View view) {
    	toggleSorting();
    }
    
    /**
	 * ActionBar action 2 callback from base activity
	 */
    @Override
	public void onAction2Clicked(View view) {
		toggleFavourite();
    }

	@Override
	protected void onNewIntent(Intent intent) { 
		// A search intent delivered to this existing instance runs its query against the list.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			search(query);
		}
	}
	    
	@Override
    public boolean onSearchRequested() { 
		boolean result = false;
		// Outside dialog mode the inline search field takes focus and the keyboard opens, and
		// returning false keeps the framework from opening its own search UI.
		if (!mSearchDialog) {
			mSearchEdit.requestFocus();
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mSearchEdit, InputMethodManager.SHOW_IMPLICIT);
		} else {
			//Cause global search dialog to be invoked
			search(null);
			// The search(null) call above first reloads the unfiltered list before the framework
			// search UI opens.
			result = super.onSearchRequested();
		}
    	return result;
    }
    
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = false;
		// The options menu, whose only handled item is search, exists only in dialog mode;
		// returning false shows no menu.
		if (mSearchDialog) {
	        MenuInflater inflater = getMenuInflater();
	        inflater.inflate(R.menu.store_list_menu, menu);
	        result = true;
		}
        return result;
    }
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result = false;
        switch (item.getItemId()) {
        case R.id.search:
        	onSearchRequested();
        	result = true;
            break;
        default:
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }
    
    @Override
	public void onCreateContextMenu(ContextMenu menu, View  v, ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.store_list_context_menu, menu);
        AdapterView.AdapterContextMenuInfo aInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        TextView txtView = (TextView) aInfo.targetView.findViewById(R.id.storelist_item_txt);
        // The header uses the store name shown in the pressed row.
        menu.setHeaderTitle(txtView.getText());
    }
    
    @Override
	public boolean onContextItemSelected(MenuItem item) {
        // The row's tag holds its cursor position, set by StoreListAdapter.bindView, so navigateTo
        // reads the same row back from the adapter.
        AdapterView.AdapterContextMenuInfo aInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        View clickedView = aInfo.targetView;
        // Retrieve the index of clicked store item selected by the user 
        int position = (Integer)clickedView.getTag();
        // Navigate to the store
        boolean result = false;
        switch (item.getItemId()) {
        case R.id.navigate:
        	navigateTo(position);
        	result = true;
            break;
        default:
            result = super.onContextItemSelected(item);
        }
        return result;
	}
    
	private void initialUI() {
		// Retrieve UI component flag from shared preferences
		mShowAll = loadShowAll();		
		// UI components
		mSearchEdit = (EditText) findViewById(R.id.storelist_search);
		// Add listener to search edit text dialog
		mSearchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Each keystroke starts a fresh query, so the list filters as the user types.
				search(s.toString());
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public void afterTextChanged(Editable s) { }
		});
		mSearchEdit.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean result = false;
				// Enter on key-down only closes the keyboard and consumes the event; the text has
				// already been searched by the watcher.
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
		            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		            imm.hideSoftInputFromWindow(mSearchEdit.getWindowToken(), 0);
		            result = true;
				}
				return result;
			}
		});
		// Set empty text used when no stores found on search
		TextView emptyText = (TextView) getListView().getEmptyView();
		// Action 1 shows the icon of the sort that a tap switches to; the list starts
		// alphabetical, so it offers distance.
		mActionBar.setAction1(R.drawable.ic_sort_by_distance);
		// Action 2 likewise shows the filter a tap switches to, and the empty-list text matches
		// the current filter.
		if (mShowAll) {
			mActionBar.setAction2(R.drawable.ic_show_fav);
			emptyText.setText(R.string.no_items_available);
		} else {
			mActionBar.setAction2(R.drawable.ic_show_all);
			emptyText.setText(R.string.no_favourites);	
		}
		// Initialise list components
		mListView.setFastScrollEnabled(true);
        LayoutInflater inflater = getLayoutInflater();
        // Location address
        new GetAddressTask().execute(mMyLocation);
        // Loading progress bar
        mLoader = inflater.inflate(R.layout.loader, mListView, false);
        mLoader.setVisibility(View.GONE);
        // This is not selectable. search() shows it when a query starts, and the query task
        // hides it when it finishes.
        mListView.addFooterView(mLoader, null, false);
	    // Initialise adapter
        mAdapter = new StoreListAdapter(this, null, false);
		// The adapter starts with no cursor and with distances hidden, matching the alphabetical
		// default; search() supplies a cursor when the window gains focus.
		setListAdapter(mAdapter);
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Must decrement position by 1 to allow for the addtion of location view
		if (mMyLocationView != null) {
			position--;
		}
		// Remember the first visible position of the list
		mSelection = mListView.getFirstVisiblePosition();
		// A negative position leaves no store row to open.
		if (position >=0) {
			// Launch the store list viewer
			Intent intent = new Intent(this, StorePagerAct.class);
			// The pager reruns the same query with these extras, so position indexes the same
			// ordering as this list.
			intent.putExtra(StorePagerAct.SEARCH_QUERY, mSearchEdit.getText().toString());
			intent.putExtra(StorePagerAct.SORT_ORDER, mSortOrder);
			intent.putExtra(StorePagerAct.SHOW_ALL, mShowAll);
			intent.putExtra(StorePagerAct.POSITION, position);
			startActivity(intent);
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) { 
		super.onWindowFocusChanged(hasFocus);
		if (!mSearchDialog) {
			if (hasFocus) {
		    	// On regaining focus, for example on return from the pager where favourites may
		    	// have changed, the current search runs again and the list scrolls back to the
		    	// saved row.
		    	search(mSearchEdit.getText().toString());
				mListView.setSelection(mSelection);
				mSelection = 0;
		    	
			} else {
				mSelection = mListView.getFirstVisiblePosition();
			}
		}
	}
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
        // Save UI component flags
        saveShowAll();
        ActivityManagerUtil.removeCurrentActivity(this);
    }
	
	/**
	 * Toggle sorting options for list of stores
	 */
	public void toggleSorting() {
		// Switching to distance shows distances in the rows and toasts the resolved address;
		// switching back hides them. Both branches rerun the search with the new ORDER BY.
		if (mSortOrder.equals(SORT_ORDER_BY_DISTANCE)) {
	        mActionBar.setAction1(R.drawable.ic_sort_by_distance);
			mSortOrder = SORT_ORDER_ALPHABETICALLY;
			mAdapter.setShowDistance(false);
		} else {
	        mActionBar.setAction1(R.drawable.ic_sort_alphabetically);
			mSortOrder = SORT_ORDER_BY_DISTANCE;
			mAdapter.setShowDistance(true);
			// Notify user to my location
	        Toast.makeText(this, getString(R.string.my_location) + mMyLocationAddress, Toast.LENGTH_SHORT).show();
		}
		search(mSearchEdit.getText().toString());
    }
	
	/** 
	 * Toggle list of stores based on favourites filter 
	 */
    public void toggleFavourite() {
    	TextView emptyText = (TextView) getListView().getEmptyView();
    	if (mShowAll) {
	        mActionBar.setAction2(R.drawable.ic_show_all);
	        emptyText.setText(R.string.no_favourites);
	        mShowAll = false;
    	} else {
    		mActionBar.setAction2(R.drawable.ic_show_fav);
    		emptyText.setText(R.string.no_items_available);	
    		mShowAll = true;
    	}
        search(mSearchEdit.getText().toString());
	}

    /**
     * Search list of stores
     * @param query
     */
    protected void search(String query) {
     	String[] projection = { 
    		"_id",
			"name",
			"favourite",
			"distance",
			"longitude",
			"latitude"
		};
    	// Query provider using async task
    	String selection = null;
		if (!TextUtils.isEmpty(query)) {
			// Escape quotes so the query stays inside the string literal
			String escaped = query.replace("'", "''");
			// For example, input O'Neil becomes O''Neil, giving (name LIKE '%O''Neil%' OR city
			// LIKE '%O''Neil%').
			selection = "(name LIKE '%" + escaped + "%' OR city LIKE '%" + escaped + "%')"; 
		}
		// Favourites-only adds favourite=1: it stands alone when there is no text, or is ANDed
		// after the text clause, e.g. (name LIKE '%ab%' OR city LIKE '%ab%') AND favourite=1.
		if (!mShowAll) {
			if (TextUtils.isEmpty(selection)) {
				selection = "favourite=1";
			} else {
				selection += " AND favourite=1";
			}
		}
		QueryTask searchTask = new QueryTask(this, mAdapter) {
			@Override
		    protected void onPostExecute(Cursor cursor) {
				super.onPostExecute(cursor);
				// The footer stays in the list, hidden until the next search shows it.
				mLoader.setVisibility(View.GONE); 
		    }
		};
		// Passes the provider URI, the projection, the selection, no selection arguments and the
		// current sort order.
		searchTask.execute(Locations.getContentUri(getPackageName()), projection, selection, null, mSortOrder);
		// The loader becomes visible once the task is started; the overridden onPostExecute hides
		// it when the results arrive.
		mLoader.setVisibility(View.VISIBLE);
    }
		
    /**
     * Save UI components flag to shared preferences
     */
	protected void saveShowAll() {
    	SharedPreferences settings = getSharedPreferences(STORELIST, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();
    	editor.putBoolean(SHOWALL, mShowAll);
    	// commit writes synchronously, so the flag is stored before onDestroy returns.
    	editor.commit(); 
	}
		
	/**
	 * Retrieve UI components flag from shared preferences
	 */
	protected boolean loadShowAll() {
    	SharedPreferences settings = getSharedPreferences(STORELIST, Context.MODE_PRIVATE);
    	// Falls back to the resource default on first launch, before any value has been saved.
    	return settings.getBoolean(SHOWALL, getResources().getBoolean(R.bool.show_all_stores_default));
	}

	/**
	 * Provides route guidance to the store at the specified position
	 * @param position
	 */
	protected void navigateTo(int position) {
		// Retrieve store row data
		Cursor cursor = (Cursor) mAdapter.getItem(position);
		// Invoke navigation
		Launcher.navigateTo(
			this, 
			cursor.getString(cursor.getColumnIndex("name")),
			cursor.getDouble(cursor.getColumnIndex("longitude")),
			cursor.getDouble(cursor.getColumnIndex("latitude"))
		);
	}
	
	/**
	 * Resolves the launch location to a one-line address off the UI thread; initialUI starts it
	 * once.
	 */
	private class GetAddressTask extends AsyncTask<Location, Void, String> {
		
		@Override
		protected String doInBackground(Location... params) {
	    	Location location = params[0];
	    	String result = null;
	    	Geocoder coder = new Geocoder(StoreListAct.this);
	    	try {
				// Asks the geocoder for at most one result.
				List<Address> addressList = coder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
				if (addressList != null && addressList.size() > 0) {
					Log.d(TAG, "My location address: " + addressList.get(0).toString());
					Address address = addressList.get(0);
					result = address.getAddressLine(0);
					// Joins every line of the first address with ", ", so lines "A", "B", "C" give
					// "A, B, C".
					for (int i = 1; i <= address.getMaxAddressLineIndex(); i++) {
						result += ", " + address.getAddressLine(i);
					}
				}
			} catch (IOException e) {
		    	// Geocoder failures are only logged and leave the result null.
		    	Log.d(TAG, "getFromLocation: IOException");
			} catch (IllegalArgumentException e) {
		    	Log.d(TAG, "getFromLocation: IllegalArgumentException");
			}
	    	return result;
		}
		
		@Override
	    protected void onPostExecute(String address) {
			// If address resolved, set this to be displayed
			if (!TextUtils.isEmpty(address)) {
				// An unresolved or empty address keeps the previous value.
				mMyLocationAddress = address;
			}
	    }
	}
		
}
