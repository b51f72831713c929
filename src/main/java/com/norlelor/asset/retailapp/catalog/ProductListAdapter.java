/*
 * Supplies the catalog's product ListView with the products of one category, read in pages of 30
 * from the catalog content provider. startLoading clears the list, registers a content observer
 * for the category and runs the first query, while loadMore asks for the next page starting at the
 * current list size. Queries started here ask the provider to sync from the network; the observer
 * re-queries the same page from local data whenever the provider reports a change. Each result is
 * merged into mData, skipping ids already present, and the listener learns how many rows came back
 * so it can stop paging.
 */
package com.norlelor.asset.retailapp.catalog;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.norlelor.asset.retailapp.R;
import com.norlelor.asset.retailapp.providers.products.Catalog;
import com.norlelor.asset.retailapp.ui.HttpImageView;
import com.norlelor.asset.retailapp.ui.QueryTask;
import com.norlelor.asset.retailapp.utils.Cache;

import java.util.ArrayList;

public class ProductListAdapter extends BaseAdapter {
	/**
	 * Page size sent with every query and reported to the listener as the requested count.
	 */
	private final static int LIMIT_OF_PRODUCTS = 30;
	
	protected Context mContext = null;
	protected LayoutInflater mInflater = null;
	protected ArrayList<Product> mData = null;
	/**
	 * List size after the previous network-sync result; set to -1 by startLoading so the first
	 * network result is never taken to mean that nothing new arrived.
	 */
	protected int mDataSize = -1;
	protected Cache mCache = null;
	protected String mCategory = null;
	protected ProductQueryTask mQuery = null;
	protected OnProductsLoadedListener mListener = null;
	private ProductContentObserver mProductObserver = new ProductContentObserver(new Handler());	
	
	public ProductListAdapter(Context context, Cache cache) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mData = new ArrayList<Product>();
		mCache = cache;
	}
	
	void setOnProductsLoadedListener(OnProductsLoadedListener listener) {
		mListener = listener;
	}
	
	@Override
	public int getCount() {
		return mData.size();
	}
	@Override
	public long getItemId(int position) {
		return 0;
	}
	@Override
	public String getItem(int position) {
		return null;
	}	
		
	/**
	 * position comes from the ListView click callback, which counts the header row, hence the
	 * minus one; the first product is clicked at position 1 and read from mData index 0.
	 */
	public String getId(int position) {
	      return mData.get(position-1).id;
	}
	
	public String getTitle(int position) {
		return mData.get(position-1).title;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The ListView gives getView positions already adjusted for the header, so mData is
		// indexed directly here.
		Product product = mData.get(position);
		View view = null;
		if(convertView == null) {
			view = mInflater.inflate(R.layout.product_list_item, null);
		} else {
			view = convertView;
		}
		TextView title = (TextView) view.findViewById(R.id.product_name);
		title.setText(product.title);
		view.setTag(product.title);
		TextView price = (TextView) view.findViewById(R.id.product_price);
		if (!TextUtils.isEmpty(product.price)) {
		    price.setText(product.price + product.currency);
		} else {
		    price.setText("");
		}
		
		TextView save = (TextView) view.findViewById(R.id.product_save);
        // The saving is (price - salePrice) / price * 100, so price 100 and sale price 80 give
        // 20.0, shown as the product_save text followed by "20.0%". Both strings must parse as
        // floats.
        if (!TextUtils.isEmpty(product.price) && !TextUtils.isEmpty(product.salePrice)) {
            StringBuilder saveStr = new StringBuilder(mContext.getString(R.string.product_save));
            float priceF = Float.valueOf(product.price);
            float salePriceF = Float.valueOf(product.salePrice);
            float percentage = ((priceF - salePriceF) / priceF) * 100;
            saveStr.append(String.valueOf(percentage)).append("%");
            save.setText(saveStr.toString());
        } else {
            save.setText("");
        }
        
		HttpImageView image = (HttpImageView) view.findViewById(R.id.product_image);
		// Clearing the URI first keeps a recycled row from showing the previous product's image,
		// and the placeholder stays when the product has no image URL.
		image.setImageHttpUri(null);
		image.setImageResource(R.drawable.image_item_placeholder);		
		if(!TextUtils.isEmpty(product.imageUrl)) {
			image.setCache(mCache);
			image.setImageHttpUri(Uri.parse(product.imageUrl));
		} 
		
		RatingBar ratingBar = (RatingBar) view.findViewById(R.id.rating_bar);
		ratingBar.setRating(TextUtils.isEmpty(product.rating) ? 0 : Float.valueOf(product.rating));
		
		return view;
	}
	
	public class Product {		
		String id; 
		String title;
		String imageUrl;
		String price;
		String salePrice;
		String currency;
		String rating;
		
		/**
		 * Products are equal when their ids match, and contains in onPostExecute uses this to skip
		 * rows already held when the observer re-queries a page.
		 */
		@Override
		public boolean equals(Object o) {
			Product p = (Product) o;
			return p.id.equals(id);
		}
	}
	
	/**
	 * Returns true only when a non-empty category started a query; a null or empty category just
	 * leaves the list empty.
	 */
	public boolean startLoading(String category) {
		boolean ret = false;
		if(mQuery != null) {
			// Cancels the old query so that its result cannot append to the list of the new
			// category.
			mQuery.cancel(true);
		}
		mData.clear();
		notifyDataSetChanged();
		mDataSize = -1;
		mCategory = category;
		mProductObserver.setCategory(category);

		if(!TextUtils.isEmpty(category)) {
			String pkg = mContext.getPackageName();
			ContentResolver resolver = mContext.getContentResolver();
			// notifyForDescendants is false, so only changes reported on exactly this URI trigger
			// the observer.
			resolver.registerContentObserver(Catalog.Products.getProductsContentUri(pkg, category, true), false, mProductObserver);
			load(category, 0, LIMIT_OF_PRODUCTS);
			ret = true;
		}
		return ret;
	}

	public void loadMore() {
		// The offset is the number of products already held, so after a full first page the second
		// page starts at 30.
		load(mCategory, mData.size(), LIMIT_OF_PRODUCTS);
	}
	
	/**
	 * Stops change updates and the running query; startLoading registers the observer again.
	 */
	public void cancelLoading() {
	    ContentResolver resolver = mContext.getContentResolver();
		resolver.unregisterContentObserver(mProductObserver);
	    
		if(mQuery != null) {
			mQuery.cancel(true);
		}
	}

	protected void load(String category, int offset, int limit) {
		if(!TextUtils.isEmpty(category)) {
		    // The observer re-queries from this offset, so a change refresh fetches the most
		    // recently requested page.
		    mProductObserver.setRequestOffset(offset);
			mQuery = new ProductQueryTask(mContext.getContentResolver(), true);
			mQuery.execute(category, offset, limit);
		}
	}

	public interface OnProductsLoadedListener {
		void onProductsLoaded(int totalCount, int requested, int loaded);
	}

	private class ProductQueryTask extends QueryTask {
	    protected boolean mSyncFromNetwork = true;
	    
		public ProductQueryTask(ContentResolver resolver) {
			super(resolver);
		}
		
		public ProductQueryTask(ContentResolver resolver, boolean syncFromNetwork) {
            super(resolver);
            mSyncFromNetwork = syncFromNetwork;
        }
		
		public void execute(String category, int offset, int limit) {
			String pkg = mContext.getPackageName();
			String[] projection = {"_id",
					"title",
					"image_url",
					"price",
					"sale_price",
					"currency",
					"rating",
					};
			String selection = "category_id NOT NULL" + 
					" AND category_id=?";
			String[] selectionArgs = {String.valueOf(category)};
			// The LIMIT clause is carried on the sort order, so offset 30 and limit 30 give "title
			// ASC LIMIT 30,30".
			String sortOrder = "title ASC " + String.format("LIMIT %s,%s", offset, limit);
			Uri uri = Catalog.Products.getProductsContentUri(pkg, category, this.mSyncFromNetwork);
			super.execute(uri, projection, selection, selectionArgs, sortOrder);
		}

		@Override
		protected void onPostExecute(Cursor cursor) {
			// productCount is the raw row count, taken before duplicates are skipped.
			int productCount = cursor.getCount();
			if(cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					Product product = new Product();
					product.id = cursor.getString(cursor.getColumnIndex("_id"));					
					product.title = cursor.getString(cursor.getColumnIndex("title"));
					product.imageUrl = cursor.getString(cursor.getColumnIndex("image_url"));
					product.price = cursor.getString(cursor.getColumnIndex("price"));
		            product.salePrice = cursor.getString(cursor.getColumnIndex("sale_price"));
		            product.currency = cursor.getString(cursor.getColumnIndex("currency"));
			        product.rating = cursor.getString(cursor.getColumnIndex("rating"));
					if(!mData.contains(product)) {
						mData.add(product);
					} 
				} while(cursor.moveToNext());
			}
			cursor.close();
			notifyDataSetChanged();		
			if(mListener != null) {
				// Local queries started by the observer always report their raw count; for
				// example, 12 rows for 30 requested tells the activity that the list has ended.
				if(!mSyncFromNetwork){
				    mListener.onProductsLoaded(mData.size(), LIMIT_OF_PRODUCTS, productCount);
				} else {
				    // A second network result with an unchanged size means nothing more was loaded,
				    // so report zero loaded products to remove the bottom progress bar.
				    if(mDataSize == mData.size()){
		                mListener.onProductsLoaded(mData.size(), LIMIT_OF_PRODUCTS, 0);		                
		            }
				    mDataSize = mData.size();
				}
			}
		}
	}

    private class ProductContentObserver extends ContentObserver {

        protected String mCategory = null;
        protected int mRequestOffset = 0;
        
        public ProductContentObserver(Handler handler) {
            super(handler);
        }         
        /**
         * Runs through the handler on the thread that created the adapter, and queries local data
         * only, without network sync, for the category and offset last set.
         */
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Query the contentProvider when data changes
            mQuery = new ProductQueryTask(mContext.getContentResolver(), false);
            mQuery.execute(mCategory, mRequestOffset , LIMIT_OF_PRODUCTS);
        }
        
        public void setCategory(String category) {
            this.mCategory = category;
        }
        
        public void setRequestOffset(int offset){
            this.mRequestOffset = offset;
        }
    }
    
}
