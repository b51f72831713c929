/*
 * Binds store rows from the locations provider cursor to list items that show the name, an
 * optional banded distance and a favourite star. Clicking the star reads the store's current
 * favourite value from the provider by _id, writes the opposite and updates the icon directly.
 * Each bound row view is tagged with its cursor position, which StoreListAct reads in its context
 * menu to find the row.
 */
package com.norlelor.asset.retailapp.stores;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlelor.asset.retailapp.R;
import com.norlelor.asset.retailapp.providers.locations.Locations;

public class StoreListAdapter extends CursorAdapter implements Filterable {

	private static final String TAG = StoreListAdapter.class.getSimpleName();		
	/**
	 * Formats for the three distance bands that bindView chooses from.
	 */
	private static final String DISTANCE_BIGGER_THAN_FORMAT = "> %s km";
	private static final String DISTANCE_LESS_THAN_FORMAT = "< %s km";

	private LayoutInflater mInflater = null;
	private Context mContext = null;
	private boolean mShowDistance = true;
	
	public StoreListAdapter(final Context context, Cursor c, boolean showDistance) {
		super(context, c);
		mInflater = LayoutInflater.from(context);
		mContext = context;
		// StoreListAct passes false here, matching its alphabetical default sort.
		mShowDistance = showDistance;
	}

	/**
	 * Determine if the distance from store should be included in listview.
	 * @param showDistance
	 */
	public void setShowDistance(boolean showDistance) {
		mShowDistance = showDistance;
	}
	
	/**
	 * Return flag to determine if the distance from store should be included in listview.
	 * @return showDistance flag
	 */
	public boolean getShowDistance() {
		return mShowDistance;
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return mInflater.inflate(R.layout.store_list_item, parent, false);

	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		final int position = cursor.getPosition();
		view.setTag(position);
		String id = cursor.getString(cursor.getColumnIndex("_id")); 
		// Populate row data
		TextView txt = (TextView)view.findViewById(R.id.storelist_item_txt);
		txt.setText(cursor.getString(cursor.getColumnIndex("name")));
		// Add distance from store if required
		TextView distanceTxt = (TextView)view.findViewById(R.id.storelist_item_distance);
		// Distance arrives in metres and is rounded to whole kilometres before banding: 9,400 m
		// gives 9 and "< 10 km", 9,600 m gives 10 and "< 50 km", and 49,600 m or more gives 50 and
		// "> 50 km".
		if (mShowDistance) {
			// Round the distance from store from any metres to km
			int distance = (int) Math.round(cursor.getDouble(cursor.getColumnIndex("distance")) / 1000);
			// Display distance range
			String distanceStr = String.format(DISTANCE_BIGGER_THAN_FORMAT, 50);
			if (distance < 10) {
				distanceStr = String.format(DISTANCE_LESS_THAN_FORMAT, 10);
			} else if (distance < 50) {
				distanceStr = String.format(DISTANCE_LESS_THAN_FORMAT, 50);
			}
			distanceTxt.setText(distanceStr);
		} else {
			// Clear the distance range if present in view
			distanceTxt.setText("");
		}
		// Populate favourite status
		ImageView fav = (ImageView)view.findViewById(R.id.storelist_item_fav);
		boolean value = (cursor.getInt(cursor.getColumnIndex("favourite")) == 1);
		if (value) {
			fav.setImageResource(R.drawable.ic_favorite_star);
		} else {
			fav.setImageResource(R.drawable.ic_favorite_star_disable);
		}
		// The star carries the store id, so its listener acts on whichever store this recycled
		// view is now bound to.
		fav.setTag(id);
		fav.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String id = (String) v.getTag();
				// The stored value is read because this click does not refresh the bound cursor,
				// so the cursor's value would be out of date after one toggle.
				boolean isFav = isFavourite(id);
				if (isFav) {
					setFavourite(id, false);
					((ImageView) v).setImageResource(R.drawable.ic_favorite_star_disable);
				} else {
					setFavourite(id, true);
					((ImageView) v).setImageResource(R.drawable.ic_favorite_star);
				}
			}
		});
	}

	
	/**
	 * Returns true only when exactly one row matches the id and its favourite value is 1; no match
	 * or duplicate ids give false. The cursor is closed before returning.
	 */
	protected boolean isFavourite(final String id) {
		boolean result = false;
    	// Retrieve information about store favourite status
    	String[] projection = { 
    		"_id", 
			"favourite"
		};
    	Cursor cursor = mContext.getContentResolver().query(
    			Locations.getContentUri(mContext.getPackageName()), 
    			projection, 
    			"_id='" + id + "'", 
    			null, 
    			null
    	);
    	if (cursor.getCount() == 1) { 
    		cursor.moveToFirst();
    		int value = cursor.getInt(cursor.getColumnIndex("favourite"));
    		if (value == 1) {
    			result = true;
    		}
    	}
    	cursor.close();
    	return result;
	}
	
	/**
	 * Writes 1 or 0 to favourite for the row with that id; no cursor, including the list's, is
	 * requeried here.
	 */
	protected void setFavourite(final String id, final boolean value) {
		// Update database with favourite value
    	ContentValues cv = new ContentValues();
		cv.put("favourite", value ? 1 : 0);
		mContext.getContentResolver().update(
				Locations.getContentUri(mContext.getPackageName()), 
				cv, 
				"_id='" + id + "'", 
				null
		);
	}
}
