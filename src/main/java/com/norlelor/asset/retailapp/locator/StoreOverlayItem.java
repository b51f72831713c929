package com.norlelor.asset.retailapp.locator;

import android.database.Cursor;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

/**
 * Item on the overlay responsible for marking of a store.
 */
public class StoreOverlayItem extends OverlayItem {
	
	protected String mId = null;
	protected String mMarkerUrl = null;
	protected String mStreet1Address = null;
	protected String mStreet2Address = null;
	protected String mPostalCode = null;

	public StoreOverlayItem (Cursor cursor) {
		// Latitude and longitude are read as doubles and truncated to microdegrees: 24.9384
		// becomes 24938400.
		super (new GeoPoint ((int)(cursor.getDouble(cursor.getColumnIndex("latitude")) * 1E6), 
				                                       (int)(cursor.getDouble(cursor.getColumnIndex("longitude")) * 1E6)),
                                                        cursor.getString(cursor.getColumnIndex("name")),
				                                        cursor.getString(cursor.getColumnIndex("city")));
		mId = cursor.getString (cursor.getColumnIndex ("_id"));
		mMarkerUrl = cursor.getString(cursor.getColumnIndex("map_image_url"));
		mStreet1Address = cursor.getString(cursor.getColumnIndex("street1"));
		mStreet2Address = cursor.getString(cursor.getColumnIndex("street2"));
		mPostalCode = cursor.getString(cursor.getColumnIndex("postal_code"));
	}

	/**
	 * Items built with this constructor leave the marker URL, street lines and postal code null.
	 */
	public StoreOverlayItem (GeoPoint point, String id, String name, String city) {
		super (point, name, city);
		mId = id;
	}

	/** Retrieves ID of the store. */
	public String getId() {
	    return mId;
	}
	
	/**Retrieves name of the store.*/
	public String getName() {
	    // The name is stored as the overlay item's title.
	    return mTitle;
	}
	
	/** Retrieves url of the marker of the store.*/
	public String getMarkerUrl() {
	   	 return mMarkerUrl;
	}
	
	/** Retrieves first part of street address of the store.*/
	public String getStreet1Address() {
	   	 return mStreet1Address;
	}
	
	/** Retrieves second part of street address of the store.*/
	public String getStreet2Address() {
	   	return mStreet2Address;
	}
	
	/**Retrieves postal code of the store.*/
	public String getPostalCode() {
	   	 return mPostalCode;
	}
	
	/** Retrieves city of the store.*/
	public String getCity() {
	    // The city is stored as the overlay item's snippet.
	    return mSnippet;
	}		
}
