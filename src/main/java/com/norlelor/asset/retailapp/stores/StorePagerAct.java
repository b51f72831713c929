package com.norlelor.asset.retailapp.stores;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.norlelor.asset.retailapp.R;
import com.norlelor.asset.retailapp.providers.locations.Locations;
import com.norlelor.asset.retailapp.ui.BaseFragmentActivity;
import com.norlelor.asset.retailapp.ui.InterceptViewPager;
import com.norlelor.asset.retailapp.ui.QueryTask;
import com.norlelor.asset.retailapp.utils.ActivityManagerUtil;

/**
 * Shows one store per page for the same query, filter and sort as the list, and opens on the
 * tapped position.
 */
public class StorePagerAct extends BaseFragmentActivity {

	private static final String TAG = StorePagerAct.class.getSimpleName();

	public static final String SEARCH_QUERY = "search_query";
	public static final String SORT_ORDER = "sort_order";
	public static final String SHOW_ALL = "show_all";
	public static final String POSITION = "position";

	private StorePagerAdapter mAdapter = null;
	private InterceptViewPager mPager = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.store_pager);
    	ActivityManagerUtil.addCurrentActivity(this);
		// Set action bar title image
		mActionBar.setTitleImage(R.drawable.image_logo);
    	// Retrieve search options from starting activity
    	String query = getIntent().getStringExtra(SEARCH_QUERY);
		String sortOrder = getIntent().getStringExtra(SORT_ORDER);
		// Defaults to favourites only if the extra is missing. A default position of 0 means the
		// first store.
		boolean showAll = getIntent().getBooleanExtra(SHOW_ALL, false);
		int position = getIntent().getIntExtra(POSITION, 0);
    	// Create adapter that will return a store per page
    	mAdapter = new StorePagerAdapter(getSupportFragmentManager(), null);
    	// Set up the ViewPager with the sections adapter.
    	mPager = (InterceptViewPager) findViewById(R.id.pager);
    	// Touches that start in the services child view are handled by InterceptViewPager.
    	mPager.setChildId(R.id.services);
        mPager.setAdapter(mAdapter);
        mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
        	@Override
			public void onPageSelected(int position) { showCurrentFavourite(); }
        	@Override
        	public void onPageScrollStateChanged(int state) {
	    		// The prev and next arrows are hidden while dragging or settling. Once idle, they
	    		// reappear according to the new page.
	    		switch (state) { 
	    		case ViewPager.SCROLL_STATE_IDLE: 
					showIndicators(mPager.getCurrentItem());
	    			break;
	    		case ViewPager.SCROLL_STATE_DRAGGING: 
	    			hideIndicators(mPager.getCurrentItem());
	    			break;
	    		case ViewPager.SCROLL_STATE_SETTLING:
	    			hideIndicators(mPager.getCurrentItem());
	    			break;
	    		default:
	    			break;
	    		}	
			}
		});
        // Setup previous button
        ImageView prev = (ImageView)findViewById(R.id.list_prev);
        prev.setOnClickListener(new OnClickListener() {
        	@Override
			public void onClick(View v) { 
                // Out-of-range targets are clamped by ViewPager, so this does nothing at either
                // end.
                mPager.setCurrentItem(mPager.getCurrentItem() - 1, true);
            }
        });
        // Setup next button
        ImageView next = (ImageView)findViewById(R.id.list_next);
        next.setOnClickListener(new OnClickListener() {
        	@Override
			public void onClick(View v) {
        		mPager.setCurrentItem(mPager.getCurrentItem() + 1, true);
            }
        });
        // Execute search on stores
    	search(query, showAll, sortOrder, position);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The adapter's cursor closes with the screen.
        if (mAdapter.mCursor != null) {
            mAdapter.mCursor.close();
        }
        ActivityManagerUtil.removeCurrentActivity(this);
    }

	/**
	 * ActionBar action 1 callback from base activity
	 */
    @Override
	public void onAction1Clicked(View view) {
		// instantiateItem returns the fragment already shown for the current page. The icon is set
		// for the state the store is about to switch to, before the change is applied.
		StoreFragment store = (StoreFragment) mAdapter.instantiateItem(mPager, mPager.getCurrentItem());
		if (!store.isFavourite()) {
			mActionBar.setAction1(R.drawable.ic_favorite_star);
		} else {
			mActionBar.setAction1(R.drawable.ic_favorite_star_disable);
		}
		store.setFavourite(!store.isFavourite());
    }
    
	/**
	 * Display current favourite status for present indexed store fragment
	 */
	protected void showCurrentFavourite() {
		StoreFragment store = (StoreFragment) mAdapter.instantiateItem(mPager, mPager.getCurrentItem());
		if (store.isFavourite()) {
			mActionBar.setAction1(R.drawable.ic_favorite_star);
		} else {
			mActionBar.setAction1(R.drawable.ic_favorite_star_disable);
		}
	}
	
	/**
	 * Display page indicators on past and next buttons for a given position
	 * @param position
	 */
	protected void showIndicators(final int position) {
		// Setup previous button
        ImageView prev = (ImageView)findViewById(R.id.list_prev);
        // Hide previous button indicator when at first item
        if (position == 0) {
        	prev.setVisibility(View.GONE);
        } else {
        	prev.setVisibility(View.VISIBLE);
        }
        // Setup next button
        ImageView next = (ImageView)findViewById(R.id.list_next);
        // Hide next button indicator when at last item
        if (position == mAdapter.getCount()-1) {
        	next.setVisibility(View.GONE);
        } else {
        	next.setVisibility(View.VISIBLE);
        }
	}

	/**
	 * Hide page indicators on past and next buttons for a given position
	 * @param position
	 */
	protected void hideIndicators(final int position) {
		// Setup previous button
        ImageView prev = (ImageView)findViewById(R.id.list_prev);
        prev.setVisibility(View.GONE);
        // Setup next button
        ImageView next = (ImageView)findViewById(R.id.list_next);
        next.setVisibility(View.GONE);
	}
	
    /**
     * Search list of stores
     * @param query
     */
    protected void search(final String query, final boolean showAll, final String sortOrder, final int position) {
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
			selection = "(name LIKE '%" + escaped + "%' OR city LIKE '%" + escaped + "%')"; 
		}
		if (!showAll) {
			if (TextUtils.isEmpty(selection)) {
				selection = "favourite=1";
			} else {
				selection += " AND favourite=1";
			}
		}
		QueryTask searchTask = new QueryTask(getContentResolver()) {
			@Override
		    protected void onPostExecute(Cursor cursor) {
				// Load result set into adapter
				cursor.moveToPosition(position);
				StorePagerAct.this.mAdapter.changeCursor(cursor);
				mPager.setCurrentItem(position);
				// Display current favourite status
				showCurrentFavourite();
				showIndicators(position);
		    }
		};
		searchTask.execute(Locations.getContentUri(getPackageName()), projection, selection, null, sortOrder);
    }

    /**
     * A pager adapter that displays a list of stores
     */
    private static class StorePagerAdapter extends FragmentStatePagerAdapter {

    	private static final String TAG = StorePagerAdapter.class.getSimpleName(); 
		private Cursor mCursor = null;
		
		public StorePagerAdapter(FragmentManager fm, Cursor cursor) {
			super(fm);
			mCursor = cursor;
		}

		/**
		 * Closes the old cursor before replacing it. The adapter owns the cursor it holds.
		 */
		public void changeCursor(Cursor cursor) {
			// Close previous
			if (mCursor != null) {
				mCursor.close();
			}
			// Cache cursor and notify change
			mCursor = cursor;
		    notifyDataSetChanged();
		}
		
	    @Override
	    public int getCount() {
	    	int result = 0;
	    	if (mCursor != null) {
	    		result = mCursor.getCount();
	    	}
	    	return result;
	    }
	    
		@Override
		public Fragment getItem(int position) {
			// Extract store id for position
	    	mCursor.moveToPosition(position);
			String id = mCursor.getString(mCursor.getColumnIndex("_id"));
			// Create new store fragment 
			Bundle args = new Bundle();
			args.putString("store_id", id);
			StoreFragment store = new StoreFragment();
			store.setArguments(args);
			return store;
		}
	    
	    @Override
	    public void destroyItem(View container, int position, Object object) {
	    	// The page is a fragment: the fragment adapter removes it from the container
	    	super.destroyItem((ViewGroup) container, position, object);
	    }

	}
}
