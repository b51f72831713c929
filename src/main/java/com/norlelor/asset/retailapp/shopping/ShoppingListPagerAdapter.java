/*
 * Pages a ViewPager over a cursor of shopping lists. Each page is inflated with the list's name
 * and an empty inner ListView using ShoppingListAdapter. Live page views are kept in a
 * position-keyed map so callers can reach a page by index and so getItemPosition can tell current
 * pages from stale ones. changeCursor takes ownership of the new cursor, closes the old one and
 * forces every page to be rebuilt.
 */
package com.norlelor.asset.retailapp.shopping;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.norlelor.asset.retailapp.R;

import java.util.HashMap;

public class ShoppingListPagerAdapter extends PagerAdapter {

    @SuppressWarnings("unused")
    private static final String TAG = "ShoppingListPagerAdapter";
	
	/**
	 * Maps page position to its inflated view; filled in instantiateItem and emptied in
	 * destroyItem and changeCursor.
	 */
	private HashMap<Integer, Object> mObjects = new HashMap<Integer, Object>(); 
	
	private Cursor mCursor = null;
	
	public ShoppingListPagerAdapter(Cursor lists) {
		mCursor = lists;
	}
	
	/**
	 * Clearing the map before notifyDataSetChanged makes getItemPosition return POSITION_NONE for
	 * every old page, so ViewPager destroys and recreates them all.
	 */
	public void changeCursor(Cursor lists) {
		if (mCursor != null) {
			mCursor.close();
		}
		mCursor = lists;
		mObjects.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		int count = 0;
		if (mCursor != null) {
			count = mCursor.getCount();
		}
		
		return count;
	}	
	
	@Override
	public int getItemPosition(Object object) {
		int position = POSITION_NONE;
		if (mObjects.containsValue(object)) {
			position = POSITION_UNCHANGED;
		}
		return position;
	}


	/**
	 * Returns null when the page at that position has not been instantiated or was already
	 * destroyed.
	 */
	public View getView(int position) {
		View view = null;
		if (mObjects.size() > 0) {
			view = (View) mObjects.get(position);
		}
		return view;
	}

	public String getListId(int position) {
		String id = null;
		if (mCursor != null) {
			// Moves the shared cursor, so whatever cursor position a caller relied on is lost
			// after this call.
			mCursor.moveToPosition(position);
			id = mCursor.getString(mCursor.getColumnIndex(Shopping.Lists.ID));
		}
		
		return id;
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		String title = null;
		
		// Assumes a cursor is set; ViewPager only asks for pages when getCount is above zero.
		mCursor.moveToPosition(position);
		
		LayoutInflater inflater = (LayoutInflater)container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.shopping_list, null);
		TextView textTitle = (TextView) view.findViewById(R.id.list_title);
		title = mCursor.getString(mCursor.getColumnIndex(Shopping.Lists.NAME));
		textTitle.setText(title);
		ListView list = (ListView) view.findViewById(R.id.list);
		
		// The inner list starts with no cursor, so its rows appear only once some caller swaps a
		// cursor into this adapter.
		list.setAdapter(new ShoppingListAdapter(container.getContext(), null));
		
		container.addView(view, 0);
		
		mObjects.put(position, view);
		
		return view;
	}
	
	 @Override
	 public void destroyItem(View container, int position, Object object) {
		 ((ViewPager) container).removeView((View) object);
		 // Removal is by position key, matching the key used in instantiateItem.
		 mObjects.remove(position);
	 }

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
