/*
 * Shows a browsable product catalog in which a paged grid of categories is the header of a product
 * list. Picking a category loads its subcategories into the pager and its products into the list.
 * Each category switch goes through loadCategory, which cancels the running product query, resets
 * paging state and reopens the pager page last seen in that category from mPageHistory. The list
 * fetches more products as the user scrolls to the bottom, and the scroll listener and the load
 * callback share mLoading, mEndOfList and mTotalItemCountLoaded so that no page is requested
 * twice. A broadcast receiver, registered only between onResume and onPause, shows a toast when a
 * catalog search fails.
 */
package com.norlelor.asset.retailapp.catalog;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.norlelor.asset.retailapp.R;
import com.norlelor.asset.retailapp.ServerConfig;
import com.norlelor.asset.retailapp.barcode.BarcodeLaunchAct;
import com.norlelor.asset.retailapp.providers.products.Catalog;
import com.norlelor.asset.retailapp.ui.BaseActivity;
import com.norlelor.asset.retailapp.ui.HorizontalPageView;
import com.norlelor.asset.retailapp.ui.SpotView;
import com.norlelor.asset.retailapp.utils.ActivityManagerUtil;

import java.util.HashMap;
import java.util.Map;

public class ProductCatalogAct extends BaseActivity {
	private final static String TAG = "ProductCatalogAct";
	
	protected LinearLayout mPager = null;
	protected HorizontalPageView mCategoryPager = null;
	protected SpotView mSpotView = null;
	protected ProductListAdapter mProductListAdapter = null;
	protected CategoryPageAdapter mPageAdapter = null;
	protected CategoryScrollView mCategoryScroll = null;
	protected View mLoader = null;
	protected View mCategoryLoader = null;
	protected ListView mProductList = null;
	/**
	 * True from the start of a product query until the adapter's load callback clears it, and
	 * blocks further loadMore calls meanwhile.
	 */
	protected boolean mLoading = false;
	/**
	 * Set once a load returns fewer products than were requested, and reset by loadCategory.
	 */
	protected boolean mEndOfList = false;
	/**
	 * The list's total item count, header and footer included, when the last loadMore was sent;
	 * the scroll listener loads again only after this count changes.
	 */
	protected int mTotalItemCountLoaded = 0;
	/**
	 * Maps a category id to the pager page last shown in it, so that returning to a parent
	 * category reopens the same page; HashMap also accepts the null id used at startup.
	 */
	protected Map<String, Integer> mPageHistory = new HashMap<String, Integer>();
	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.product_catalog);
		ActivityManagerUtil.addCurrentActivity(this);
		getWindow().setFormat(PixelFormat.RGBA_8888);

		mActionBar.setTitleImage(R.drawable.image_logo);		
		mActionBar.setAction1(R.drawable.ic_search);
		mActionBar.setAction2(R.drawable.ic_menu_barcode);

		mCategoryScroll = (CategoryScrollView) findViewById(R.id.category_scroll_view);
		// Fires when the user picks a category in the scroll view, and moves the list to its top
		// so that the new category's products start in view.
		mCategoryScroll.setOnCategoryChangedListener(new CategoryScrollView.OnCategoryChangedListener() {
			@Override
			public void onCategoryChanged(String title, Object tag) {
				loadCategory((String) tag);
				mProductList.setSelection(0);
			}
		});

		mProductList = (ListView) findViewById(R.id.products);
		mProductList.setFastScrollEnabled(true);
		mProductList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Add listener method is called twice, goofy fix to handle that.
				// Scrollview may continue to scroll and get called here even
				// after the scroll has ended. Fix to handle that as well.
				if (firstVisibleItem > 0 && totalItemCount > 0 && totalItemCount != mTotalItemCountLoaded 
						&& (totalItemCount == (firstVisibleItem + visibleItemCount)) && !mLoading && !mEndOfList) {
					// Loads only when the last visible item is the last item. For example, with 30
					// products plus header and footer, totalItemCount is 32, so firstVisibleItem
					// 25 and visibleItemCount 7 trigger one loadMore, and storing 32 stops repeat
					// calls until the list grows.
					mTotalItemCountLoaded = totalItemCount;
					mProductListAdapter.loadMore();
					mLoading = true;
				}
			}			
		});
		
		// Add paged category view header first to the list
		LayoutInflater inflater = getLayoutInflater(); 
		// Inflated with the list as parent but not attached, so it gets layout params that fit the
		// ListView before it is added as a header.
		mPager = (LinearLayout) inflater.inflate(R.layout.category_pager, mProductList, false); 
		mCategoryLoader = mPager.findViewById(R.id.category_loader);
		mCategoryPager = (HorizontalPageView) mPager.findViewById(R.id.pager);
		mSpotView = (SpotView) mPager.findViewById(R.id.spot_view);
		mSpotView.setDefaultImageResource(R.drawable.ic_spot_default);
		mSpotView.setSelectedImageResource(R.drawable.ic_spot_selected);
		
		// Set up pager view
		mCache.setCheckResources(false);
		mPageAdapter = new CategoryPageAdapter(this, mCache, mCategoryPager);
		mCategoryPager.setAdapter(mPageAdapter);
		mPageAdapter.setOnCategoriesLoadedListener(new CategoryPageAdapter.OnCategoriesLoadedListener() {
			@Override
			public void onCategoriesLoaded(int totalCount, int pageCount) {
				// Resizes the dot indicator once category pages arrive; the category loader is
				// hidden only when at least one page exists, otherwise it stays until the
				// search-failure receiver hides it.
				mSpotView.setSpotCount(pageCount);
				mSpotView.setPosition(0);
				if(pageCount > 0) {
					mSpotView.setVisibility(View.VISIBLE);	
					mCategoryLoader.setVisibility(View.GONE);	
				} else {
					mSpotView.setVisibility(View.GONE);
				}
			}
		});
		
		mPageAdapter.setOnItemClickListener(new CategoryPageAdapter.OnItemClickListener() {
			@Override
			public void onItemClicked(View view, int position) {
				// The pager page of the current (parent) category is stored before loadCategory
				// switches the adapter to the child, so going back restores it; any old entry for
				// the child is dropped, so the child opens on page 0.
				String title = (String) mPageAdapter.getItem(position);
				String id = mPageAdapter.getCategoryId(position);
				// Forget about last page visited in sub category
				mPageHistory.remove(id);				
				// Remember last page visited in parent category
				int scrollPosition = mCategoryPager.getSelectedItemPosition();
				String parent = mPageAdapter.getCategoryId();
				mPageHistory.put(parent, scrollPosition);
				
				mCategoryScroll.addCategory(title, id);
				loadCategory(id);
			}
		});
		
		// Header and footer are added before setAdapter, which older ListView versions require,
		// and passing false keeps them out of item clicks.
		mProductList.addHeaderView(mPager, null, false);
		
		mLoader = inflater.inflate(R.layout.product_loader, mProductList, false);
		// The footer loader starts hidden and is shown only by showLoader once a category query
		// starts.
		mLoader.setVisibility(View.GONE);		
		mProductList.addFooterView(mLoader, null, false);
		
		// Set up product list
		mProductListAdapter = new ProductListAdapter(this, mCache);
		mProductListAdapter.setOnProductsLoadedListener(new ProductListAdapter.OnProductsLoadedListener() {
			@Override
			public void onProductsLoaded(int totalCount, int requested, int loaded) {
				Log.d(TAG, "onProductsLoaded " + totalCount + " " + requested + " " + loaded);
				// Clearing mLoading lets the scroll listener ask for the next page.
				mLoading = false;
				// Hide loader
				if(loaded < requested) {
					// For example, 30 requested and 12 returned means the category has no more
					// products, so the footer is removed and scrolling stops requesting more.
					hideLoader();
					mEndOfList = true;
				}
			}
		});
		mProductList.setAdapter(mProductListAdapter);
		mProductList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position counts the header row, so getId and getTitle in the adapter subtract
				// one.
				Intent intent = new Intent(ProductCatalogAct.this, ProductAct.class);
				intent.putExtra("id", mProductListAdapter.getId(position));
				intent.putExtra("title", mProductListAdapter.getTitle(position));				
				startActivity(intent);
			}
		});
				
		// Sets the dot count from the current adapter contents before any categories have loaded;
		// onCategoriesLoaded corrects it later.
		mSpotView.setSpotCount(mPageAdapter.getCount());
		mSpotView.setPosition(0);
		mCategoryPager.setOnItemSelectedListener(new HorizontalPageView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(HorizontalPageView parent, View view, int position) {
				mSpotView.setPosition(position);
			}		
		});
				
		// Starts with a null category id; startLoading loads no products for it, so the footer
		// loader stays hidden.
		loadCategory(null);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// A search query delivered to this activity is handed on to ProductSearchAct rather than
		// handled here.
		if(Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			Intent i = new Intent(this, ProductSearchAct.class);
			i.putExtra("query", query);
			startActivity(i);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mPageHistory.clear();
		// Turns the cache resource check back on after onCreate turned it off.
		mCache.setCheckResources(true);
		ActivityManagerUtil.removeCurrentActivity(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter(Catalog.Service.SEARCH_DONE);
		// Registration here must stay paired with the unregister call in onPause.
		registerReceiver(mSearchDoneReceiver, filter);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Unregistering a receiver that is not registered throws, so this relies on the matching
		// registerReceiver in onResume.
		unregisterReceiver(mSearchDoneReceiver);
	}
	
	@Override
    public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onAction1Clicked(View view) {
		onSearchRequested();
	}
	@Override
	public void onAction2Clicked(View view) {
		Intent intent = new Intent(this, BarcodeLaunchAct.class);
		startActivity(intent);
	}

	protected void startProductSearchService() {
		Intent intent = new Intent(Intent.ACTION_SEARCH, Catalog.Service.getProductsUri(getPackageName()));
		intent.putExtra("app_name", getString(R.string.app_name));
		intent.putExtra("cid", Integer.valueOf(getString(R.string.cfg_cid)));
		intent.putExtra("address", BASE_URL);
		intent.putExtra("username", ServerConfig.getUsername(getString(R.string.cfg_username)));
		intent.putExtra("password", ServerConfig.getPassword(getString(R.string.cfg_password)));
		intent.setPackage(getPackageName());
		startService(intent);
	}
	
	protected void loadCategory(String id) {
		// Cancels first so that a late result from the old category cannot append to the cleared
		// list, then resets the paging flags so that the scroll listener can load again.
		mProductListAdapter.cancelLoading();
		hideLoader();
		mEndOfList = false;
		mTotalItemCountLoaded = 0;
		mPageAdapter.load(id);
		mSpotView.setSpotCount(mPageAdapter.getCount());
		// Scroll pager to the last page we visited in this (parent) category
		Integer page = mPageHistory.get(id);
		// A stored page is used once and removed, so a later visit starts at page 0 unless a new
		// entry has been stored.
		if(page != null) {
			mCategoryPager.setSelection(page);	
			mSpotView.setPosition(page);
			mPageHistory.remove(id);
		} else {
			mCategoryPager.setSelection(0);	
			mSpotView.setPosition(0);
		}		
		// startLoading returns false for a null or empty id, in which case no loader is shown and
		// mLoading stays false.
		if(mProductListAdapter.startLoading(id)) {
			mLoading = true;
			showLoader();
		}
	}

	protected void showLoader() {
		// Removing before re-adding keeps a single footer instance at the bottom of the list.
		mProductList.removeFooterView(mLoader);
		mLoader.setVisibility(View.VISIBLE);
		mProductList.addFooterView(mLoader, null, false);
	}
	
	protected void hideLoader() {
		mLoader.setVisibility(View.GONE);
		// Removing the footer, not just hiding it, leaves no empty row at the end of the list.
		mProductList.removeFooterView(mLoader);
	}

	private BroadcastReceiver mSearchDoneReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// As long as there are some results, do nothing. But if fails, show toast.
			boolean result = intent.getBooleanExtra("result", false);
			String error = intent.getStringExtra("error");
			Log.d(TAG, "result: " + result + " " + error);
			// A missing error text is treated as a connection problem; otherwise, for example, the
			// error "timeout" becomes "Server error: timeout". Nothing is shown when result is
			// true.
			if(TextUtils.isEmpty(error)) {
				error = getString(R.string.no_connection);
			} else {
				error = "Server error: " + error;
			}
			if(!result) {
				Toast.makeText(ProductCatalogAct.this, error, Toast.LENGTH_SHORT).show();
				mCategoryLoader.setVisibility(View.GONE);	
			}
		}
	};

}
