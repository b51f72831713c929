package com.norlelor.asset.retailapp.catalog;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norlelor.asset.retailapp.R;
import com.norlelor.asset.retailapp.providers.products.Catalog;
import com.norlelor.asset.retailapp.ui.HttpImageView;
import com.norlelor.asset.retailapp.utils.Cache;

import java.util.ArrayList;

/**
 * Adapter in which each item is a page of up to six categories, not a single category.
 */
public class CategoryPageAdapter extends BaseAdapter
{
    /**
     * Listener that is informed when categories have been loaded to the view
     * 
     */
    public interface OnCategoriesLoadedListener
    {
        /**
         * count is the number of categories; pageCount is the number of pages as returned by
         * getCount.
         */
        void onCategoriesLoaded(int count, int pageCount);
    }

    /**
     * Listener that is informed when user has clicked a category
     *
     */
    public interface OnItemClickListener
    {
        void onItemClicked(View view, int index);
    }

    public class Category
    {
        String id;
        int nbrOfChildren;
        int nbrOfProducts;
        String imageUrl;
        String name;
    }

    private class CategoryContentObserver extends ContentObserver
    {
        /** Current category ID, reloaded when content changes */
        protected String mCategoryId = null;

        /**
         * Constructor
         * 
         * @param handler The handler to run {@link #onChange} on
         */
        public CategoryContentObserver(Handler handler)
        {
            super(handler);
        }

        /**
         * Sets the category ID that will be reloaded when the provided URI has changed
         * 
         * @param categoryId Parent category ID
         */
        public void setCategory(String categoryId)
        {
            mCategoryId = categoryId;
        }

        /**
         * Reloads from the local data only, so a change never triggers another network sync.
         */
        @Override
        public void onChange(boolean selfChange)
        {
            super.onChange(selfChange);
            load(mCategoryId, false);
        }
    }

    /** Number of categories on a page */
    private static final int CATEGORIES_ON_PAGE = 6;

    /** Layout inflater for getView */
    protected LayoutInflater mInflater = null;

    /** Cache for category images */
    protected Cache mCache = null;

    /** Application context */
    protected Context mContext = null;

    /** Category view as the first category on the page */
    protected View mParent = null;

    /** Cached categories */
    protected ArrayList<Category> mData = null;

    /** Parent category ID for showing children */
    protected String mCurrentCategoryId = null;

    /** Loader callback */
    protected OnCategoriesLoadedListener mCategoriesLoadedListener = null;

    /** Listener for handling item clicks */
    protected OnItemClickListener mListener = null;

    /** Observer for content resolver */
    private CategoryContentObserver mCategoryObserver = new CategoryContentObserver(new Handler());

    /**
     * Screen width in pixels, read once in the constructor; it picks the page layout in getView.
     */
    private int width;

    /**
     * Constructor
     * 
     * @param context Application context
     * @param cache Cache for category images
     * @param parent Category view as the first category on the page
     */
    public CategoryPageAdapter(Context context, Cache cache, View parent)
    {
        mInflater = LayoutInflater.from(context);
        mData = new ArrayList<Category>();
        mContext = context;
        mCache = cache;
        mParent = parent;
        WindowManager windowManager = (WindowManager)mContext
            .getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        width = display.getWidth();
    }

    /**
     * Sets the listener that informs whe categories have been loaded
     * 
     * @param listener Listener
     */
    void setOnCategoriesLoadedListener(OnCategoriesLoadedListener listener)
    {
        mCategoriesLoadedListener = listener;
    }

    /**
     * Sets a listener to be informed whe user clicks a category
     * 
     * @param listener Listener
     */
    void setOnItemClickListener(OnItemClickListener listener)
    {
        mListener = listener;
    }

    /**
     * Pages, rounded up; for example, 13 categories give 2 full pages plus 1, so 3. With no
     * categories the count is 0.
     */
    @Override
    public int getCount()
    {
        int pages = mData.size() / CATEGORIES_ON_PAGE;
        if ((mData.size() % CATEGORIES_ON_PAGE) != 0) {
            ++pages;
        }
        return pages;
    }

    /**
     * Looks up by category index, not by page position; out of range gives null.
     */
    @Override
    public Object getItem(int index)
    {
        String name = null;
        if ((index < mData.size()) && (index >= 0)) {

            name = mData.get(index).name;
        }
        return name;
    }

    public long getItemId(int index)
    {
        return 0;
    }

    /**
     * Returns the ID of the provided category position
     * 
     * @param index Index of category
     * @return Category ID. Null if not exists
     */
    public String getCategoryId(int index)
    {
        String categoryId = null;
        if ((index < mData.size()) && (index >= 0)) {

            categoryId = mData.get(index).id;
        }
        return categoryId;
    }

    /**
     * Returns current category ID
     * 
     * @return Current category ID
     */
    public String getCategoryId()
    {
        return mCurrentCategoryId;
    }

    /**
     * Checks if category at a position has children
     * 
     * @param index Index of category
     * @return Number of children
     */
    public int getNumberOfChildren(int index)
    {
        int numberOfChildren = 0;

        if ((index < mData.size()) && (index >= 0)) {

            numberOfChildren = mData.get(index).nbrOfChildren;
        }

        return numberOfChildren;
    }

    /**
     * Returns the page number for a category index
     * 
     * @param index Index of category
     * @return Page number for a category; -1 if invalid index
     */
    public int getPageNumber(int index)
    {
        // For example, index 7 falls on page 1 when there are six categories per page.
        int pageNumber = -1;

        if ((index < mData.size()) && (index >= 0)) {

            pageNumber = index / CATEGORIES_ON_PAGE;
        }

        return pageNumber;

    }

    /**
     * Checks if category at a position has products
     * 
     * @param index Index of category
     * @return Number of products
     */
    public int getNumberOfProducts(int index)
    {
        int numberOfProducts = 0;

        if ((index < mData.size()) && (index >= 0)) {

            numberOfProducts = mData.get(index).nbrOfProducts;
        }
        return numberOfProducts;
    }

    /**
     * Loads categories under the provided category
     * 
     * @param categoryId ID of a parent category
     */
    public void load(String categoryId)
    {
        load(categoryId, true);
    }

    /**
     * Loads categories under the provided category
     * 
     * @param categoryId ID of a parent category
     * @param syncFromNetwork Synchronize from network
     */
    protected void load(String categoryId, boolean syncFromNetwork)
    {
        String packageName = mContext.getPackageName();
        ContentResolver resolver = mContext.getContentResolver();
        mCurrentCategoryId = categoryId;
        // Any observer left from an earlier load is removed, so at most one category is watched at
        // a time.
        resolver.unregisterContentObserver(mCategoryObserver);
        mData.clear();

        String selection = "parent_id" + "=?";
        String[] selectionArgs = new String[] { String.valueOf(categoryId) };
        String[] projection = new String[] { "_id",
                                            "parent_id",
                                            "name",
                                            "image_url",
                                            "nbr_of_children",
                                            "nbr_of_products" };
        // syncFromNetwork is passed in the URI; load(String) always asks for a sync.
        Uri uri = Catalog.Categories.getContentUri(packageName, categoryId, syncFromNetwork);
        Cursor cursor = resolver.query(uri, projection, selection, selectionArgs, null);
        cursor.moveToFirst();
        // An empty result registers an observer, so data arriving later reloads this same category
        // without a new sync.
        if (cursor.getCount() > 0) {
            do {
                Category category = new Category();
                category.id = cursor.getString(cursor.getColumnIndex("_id"));
                category.name = cursor.getString(cursor.getColumnIndex("name"));
                category.imageUrl = cursor.getString(cursor
                    .getColumnIndex("image_url"));
                category.nbrOfChildren = cursor.getInt(cursor
                    .getColumnIndex("nbr_of_children"));
                category.nbrOfProducts = cursor.getInt(cursor
                    .getColumnIndex("nbr_of_products"));
                mData.add(category);
            } while (cursor.moveToNext());
        } else {
            mCategoryObserver.setCategory(categoryId);
            resolver.registerContentObserver(uri, false, mCategoryObserver);
        }
        cursor.close();

        if (mCategoriesLoadedListener != null) {
            // The listener is told before notifyDataSetChanged, and it is told even when the list
            // is empty.
            mCategoriesLoadedListener.onCategoriesLoaded(mData.size(), getCount());
        }
        notifyDataSetChanged();
    }

    /**
     * Inflates a view and add values to its objects
     */
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView;
        if (view == null) {
        	// Views of 720 or more pixels wide use the wxga layout; a recycled view keeps the
        	// layout it was first inflated with.
        	if(width >= 720){
        		view = mInflater.inflate(R.layout.category_page_wxga, parent, false);
        	} else{
        		view = mInflater.inflate(R.layout.category_page, parent, false);
        	}        
        }

        // Covers categories from index up to, but not including, limit; for example, page 2 covers
        // 12 to 17.
        int index = position * CATEGORIES_ON_PAGE;
        int limit = index + CATEGORIES_ON_PAGE;

        if (limit > mData.size()) {
            // This works out to mData.size(), so the last page stops at the end of the data.
            limit = index + (mData.size() - index);
        }

        View one = view.findViewById(R.id.category_1);
        View two = view.findViewById(R.id.category_2);
        View three = view.findViewById(R.id.category_3);
        View four = view.findViewById(R.id.category_4);
        View five = view.findViewById(R.id.category_5);
        View six = view.findViewById(R.id.category_6);

        // Slots past the data are cleared, because a recycled view may still show categories from
        // another page.
        if (index < limit) {
            fillView(one, index);
            ++index;
        } else {
            clearView(one);
        }
        if (index < limit) {
            fillView(two, index);
            ++index;
        } else {
            clearView(two);
        }
        if (index < limit) {
            fillView(three, index);
            ++index;
        } else {
            clearView(three);
        }
        if (index < limit) {
            fillView(four, index);
            ++index;
        } else {
            clearView(four);
        }
        if (index < limit) {
            fillView(five, index);
            ++index;
        } else {
            clearView(five);
        }
        if (index < limit) {
            fillView(six, index);
            ++index;
        } else {
            clearView(six);
        }
        return view;
    }

    /**
     * Fills a category view
     * 
     * @param categoryView Category view to fill
     * @param position Position of category in the list
     */
    protected void
        fillView(View categoryView, int position)
    {
        Category category = mData.get(position);

        HttpImageView catImage = (HttpImageView)categoryView.findViewById(R.id.category_image);
        // The tag holds the category's absolute index, which the click listener passes to
        // mListener.
        catImage.setTag(position);
        catImage.setAlpha(255);
        if (TextUtils.isEmpty(category.imageUrl)) {
			catImage.setImageResource(R.drawable.image_category_placeholder);
		} else {
			catImage.setCache(mCache);
			catImage.setImageHttpUri(Uri.parse(category.imageUrl));
		}
        catImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onItemClicked(v, (Integer)v.getTag());
                }
            }
        });

        TextView catTitleText = (TextView)categoryView.findViewById(R.id.category_title_text);
        catTitleText.setText(category.name);
        catTitleText.setVisibility(View.VISIBLE);
    }

    /**
     * Clears a category view
     * 
     * @param categoryView Category view to clear
     */
    protected void clearView(View categoryView)
    {
        HttpImageView catImage = (HttpImageView)categoryView.findViewById(R.id.category_image);
        // Hides the image through alpha, which fillView sets back; an empty slot opens nothing.
        catImage.setAlpha(0);
        catImage.setOnClickListener(null);

        TextView catTitleText = (TextView)categoryView.findViewById(R.id.category_title_text);
        catTitleText.setText("");
        catTitleText.setVisibility(View.GONE);
    }
}
