/*
 * Shows store locations on a map and follows the user's position. onCreate reads the location type
 * and a center point from the intent and positions the map. onResume builds the store and
 * my-location overlays, starts an asynchronous store query, registers a content observer on the
 * locations URI and asks each enabled provider for fixes; onPause undoes those steps. When the
 * locations data changes, the observer tears the overlays down and rebuilds them. While mFirstFind
 * holds, a store load or a user-type fix centers on the user and zooms to include the closest
 * store.
 */
package com.norlelor.asset.retailapp.locator;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.norlelor.asset.retailapp.R;
import com.norlelor.asset.retailapp.providers.locations.Locations;
import com.norlelor.asset.retailapp.ui.BaseMapActivity;
import com.norlelor.asset.retailapp.ui.QueryTask;
import com.norlelor.asset.retailapp.utils.ActivityManagerUtil;
import com.norlelor.asset.retailapp.utils.NetworkUtils;

/**
 * Activity with Google Map, which shows all store locations.
 */
public class MapViewAct extends BaseMapActivity implements LocationListener{

	protected MapView      mMapView       = null;
	protected MapController mController    = null;
	protected LocationManager mLocationManager = null;
	protected MyLocationOverlay mMyLocationOverlay = null;
	/**
	 * Created in reserve and nulled in release, so it exists only between a resume and the
	 * following pause.
	 */
	protected StoresItemizedOverlay mStoresOverlay = null;
	/**
	 * Kept so release can cancel a store query that is still running.
	 */
	protected StoresQueryTask mQueryTask          = null;
		
	/**
	 * Latest fix from onLocationChanged; release clears it, so each resume waits for a new fix.
	 */
	private Location mLocation			  = null;		
	/**
	 * True until the user touches the map or a fix leads to a zoom that found a closest store;
	 * while true, store loads and user-type fixes move the map.
	 */
	private boolean mFirstFind            = true;
	/**
	 * Filled from string resources in onCreate before any toast uses them.
	 */
	private  static String NO_SERVER      = "";
	private  static String NO_LOCATION    = "";
	private static final String TAG = "MapViewAct";

	private String mLocationType;
	private GeoPoint mCenterPoint;
	public static final String LATITUDE = "latitude";
	public static final String LONGITUDE = "longitude";
	public static final String LOCATION_TYPE = "location_type";
	public static final String LOCATION_STORE = "store";
	public static final String LOCATION_USER= "user";

	/**
	 * Minimum time between location updates, in milliseconds, passed to requestLocationUpdates.
	 */
	private static final int GPS_SENSITIVE_TIME = 10000;	//10s
	/**
	 * Minimum movement between location updates, in meters.
	 */
	private static final int GPS_SENSITIVE_DISTANCE = 100;	//100m
	
	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);
		requestWindowFeature (Window.FEATURE_NO_TITLE);
		
		setContentView (R.layout.mapsview);
		ActivityManagerUtil.addCurrentActivity (this);

		mActionBar.setTitleImage	(R.drawable.image_logo);
		mActionBar.setAction1       (R.drawable.ic_find_me);
		
		NO_SERVER = getString (R.string.no_server);
		NO_LOCATION = getString (R.string.no_location);
		
		mFirstFind = true;
		
		mMapView = (MapView)super.findViewById (R.id.mapview);
		mMapView.setBuiltInZoomControls (false);
		mMapView.setClickable (true);
		// Any touch ends the automatic first-find zooming, and the action icon reverts to
		// unpressed once the map center no longer sits exactly on the user's fix, compared in
		// microdegrees. Returning false lets the map still handle the gesture.
		mMapView.setOnTouchListener (new View.OnTouchListener() {
			@Override
			public boolean onTouch (View v, MotionEvent event) { 
				if (mLocation != null) {
					GeoPoint mapCenter = mMapView.getMapCenter();
					// Degrees become integer microdegrees, truncated: 52.1234567 becomes 52123456.
					int userLatitude  = (int)(mLocation.getLatitude() * 1E6);
					int userLongitude = (int)(mLocation.getLongitude() * 1E6);
					if ((mapCenter.getLatitudeE6()  != userLatitude) ||
						(mapCenter.getLongitudeE6() != userLongitude)) {
						mActionBar.setAction1 (R.drawable.ic_find_me);
					}
				}
				mFirstFind = false;				
				return false;  
			}
		});
		
		mController = mMapView.getController();
		mLocationManager = (LocationManager)getSystemService (LOCATION_SERVICE);
		// A missing location manager only warns here; onResume, onPause and onDestroy check for
		// null before using it.
		if (mLocationManager == null) {
			Toast.makeText (this, NO_SERVER, Toast.LENGTH_SHORT).show();
			Log.e (TAG, "creating location manager failed");
		}
		// initMap and onLocationChanged call equals on this value, so the launching intent must
		// supply LOCATION_TYPE.
		mLocationType = getIntent().getStringExtra (LOCATION_TYPE);
		
		double latitude = getIntent().getDoubleExtra (LATITUDE, 0);
		double longitude = getIntent().getDoubleExtra (LONGITUDE, 0);
		// Missing coordinates default to 0, giving a center at GeoPoint(0, 0).
		mCenterPoint = new GeoPoint ((int)(latitude * 1E6), (int)(longitude * 1E6));

		initMap();	
		if(!NetworkUtils.isNetworkAvailable(this)){
			String notification = getString(R.string.local_data);
			Toast.makeText(this, notification, Toast.LENGTH_SHORT).show();
		}
	}

	
	/**
	 * Opens user location.
	 */
	@Override
	public void onAction1Clicked (View view) {		
		// mLocation is null until a fix arrives after each resume, so until then the button only
		// shows a message.
		if (mLocation == null) {
			Toast.makeText (this, NO_LOCATION, Toast.LENGTH_SHORT).show();
		} else {
			mController.setCenter (new GeoPoint((int)(mLocation.getLatitude() * 1E6),
											    (int)(mLocation.getLongitude() * 1E6)));
			// The pressed icon marks the map as centered on the user until a touch moves it away.
			mActionBar.setAction1 (R.drawable.ic_find_me_pressed);
		}
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mLocationManager != null) {
			mLocationManager = null;
		}
		ActivityManagerUtil.removeCurrentActivity (this);
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		// reserve runs before the observer is registered, so the overlays exist before any change
		// can call release.
		reserve();
		// notifyForDescendants is false: only changes at the locations URI itself rebuild the
		// overlays.
		getContentResolver().registerContentObserver(Locations.getContentUri(getPackageName()), false, mStoreObserver);
		mMapView.invalidate();
		// Each enabled provider gets the same 10 s and 100 m thresholds; with neither enabled no
		// fixes come and mLocation stays null.
		if (mLocationManager != null) {
			if (mLocationManager.isProviderEnabled (LocationManager.GPS_PROVIDER)) {
				mLocationManager.requestLocationUpdates (LocationManager.GPS_PROVIDER, GPS_SENSITIVE_TIME, GPS_SENSITIVE_DISTANCE, this);
			}
			if (mLocationManager.isProviderEnabled (LocationManager.NETWORK_PROVIDER)) {
				mLocationManager.requestLocationUpdates (LocationManager.NETWORK_PROVIDER, GPS_SENSITIVE_TIME, GPS_SENSITIVE_DISTANCE, this);
				
			}
		}
	}
		
	@Override
	protected void onPause() {
		super.onPause();
		if (mLocationManager != null) {
			mLocationManager.removeUpdates (this);
		}
		// Unregistered before release so no change notification rebuilds the overlays while
		// paused.
		getContentResolver().unregisterContentObserver(mStoreObserver);
		release();
	}
	
	private void initMap(){
		int zoomLevel;

		mMapView.setSatellite (false);
		mMapView.setTraffic (false);
		// User-type screens center on the latest fix when one is known; otherwise, and for
		// store-type screens, the map centers on the intent's point.
		if(mLocation != null && mLocationType.equals(LOCATION_USER)){
			mController.animateTo (new GeoPoint((int)(mLocation.getLatitude() * 1E6),
					(int)(mLocation.getLongitude() * 1E6)));
		}else{
			mController.animateTo(mCenterPoint);
		}

        // Zoom levels come from string resources and must parse as integers; the user view uses
        // cfg_map_zoom_level_all, a single store cfg_map_zoom_level_one.
        if (mLocationType.equals(LOCATION_USER)) {
            zoomLevel = Integer.parseInt(getResources().getString(R.string.cfg_map_zoom_level_all));
        }
        else {
            zoomLevel = Integer.parseInt(getResources().getString(R.string.cfg_map_zoom_level_one));
        }
        Log.i(TAG, "initMap zoomLevel=" + zoomLevel);
		mController.setZoom(zoomLevel);
	}
	
	protected void release() {
		// release dereferences both overlays without null checks, so it relies on reserve having
		// run; onResume pairs with onPause and the observer calls release then reserve, keeping
		// that order.
		mMyLocationOverlay.disableMyLocation();
		if(mQueryTask != null){
			mQueryTask.cancel(true);			
		}
		mMapView.getOverlays().clear();
		mStoresOverlay.clear();
		mStoresOverlay = null;
		mMyLocationOverlay = null;
		mLocation = null;
	}

	protected void reserve() {
		Drawable marker = getResources().getDrawable(R.drawable.ic_marker_default);
		mStoresOverlay = new StoresItemizedOverlay (this, mMapView, marker);
		// Runs when the overlay reports added items; while the first find is pending it zooms to
		// the closest store, then redraws.
		mStoresOverlay.setOnOverlaysAddedListener(new StoresItemizedOverlay.OnOverlaysAddedListener() {
			@Override
			public void onOverlaysAdded() {
				if(mFirstFind){
					zoomToClosest (mLocation);
				}
				mMapView.invalidate();
			}
		});
		// These are the columns that StoreOverlayItem's cursor constructor reads.
		String[] columns = { "_id", "map_image_url", "longitude", "latitude",
				"name", "street1", "street2", "postal_code", "city" };
		mQueryTask = new StoresQueryTask (getContentResolver());
		mQueryTask.execute (Locations.getContentUri(getPackageName()), columns, null, null, null);
		// A new my-location overlay is made on each resume, since release discards the old one.
		mMyLocationOverlay = new MyLocationOverlay (this, mMapView);
		mMyLocationOverlay.enableMyLocation();
		mMapView.getOverlays().add(mMyLocationOverlay);
		}


	/**
	 * Asynchronously loads stores into the overlay and moves the map to user location.
	 */
	private class StoresQueryTask extends QueryTask {
		/** Constructor. */
		public StoresQueryTask (ContentResolver contentResolver) {
			super (contentResolver);
		}
		
		@SuppressWarnings ("deprecation")
		@Override
		protected void onPostExecute (Cursor cursor) {
			// zoomToClosest runs here only when addOverlays returns false; either way the overlay
			// is then attached and the map redrawn.
			if(!mStoresOverlay.addOverlays(cursor)){
				if(mFirstFind){
					zoomToClosest (mLocation);
				}
			}
			mMapView.getOverlays().add(mStoresOverlay);
			mMapView.invalidate();
		}
	}	
	
	@Override
	public void onLocationChanged (Location location) {
		// Null fixes are ignored and leave the previous fix in place.
		if (location != null) {
			mLocation = location;
			// Fixes move the map only on user-type screens before the first find completes;
			// mFirstFind clears only when a closest store exists, so fixes that arrive before the
			// stores load keep retrying.
			if (mLocationType.equals(LOCATION_USER) && mFirstFind) {
				int userLatitude  = (int)(mLocation.getLatitude()  * 1E6);
				int userLongitude = (int)(mLocation.getLongitude() * 1E6);				
				mController.animateTo (new GeoPoint(userLatitude, userLongitude));
				mActionBar.setAction1 (R.drawable.ic_find_me_pressed);
				if(zoomToClosest (mLocation)){
					mFirstFind = false;					
				}
			}
		}
	}
	
	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {

	}
	
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}
		
	/**
	 * Centers the map on the user location and zooms so that the closest store is visible.
	 * @return true if a closest store was found.
	 */
	protected boolean zoomToClosest (Location location) {
		// Callers pass mLocation, whose coordinates are read below; a null location returns false
		// without moving the map.
		boolean result = false;
		if (location != null) {
			int userLatitude  = (int)(mLocation.getLatitude()  * 1E6);
			int userLongitude = (int)(mLocation.getLongitude() * 1E6);				
			mController.animateTo (new GeoPoint(userLatitude, userLongitude));
			if (mStoresOverlay != null) {
				StoreOverlayItem closest = mStoresOverlay.getClosest(location);
				if (closest != null) {
					int storeLatitude  = closest.getPoint().getLatitudeE6();
					int storeLongitude = closest.getPoint().getLongitudeE6();
					int maxLatitude  = Math.max (storeLatitude , userLatitude);
					int minLatitude  = Math.min (storeLatitude , userLatitude);
					int maxLongitude = Math.max (storeLongitude, userLongitude);
					int minLongitude = Math.min (storeLongitude, userLongitude);
					// The map is centered on the user, not on the midpoint, so the store can lie a
					// full difference from center and each span is doubled: user latitude 52000000
					// and store latitude 52010000 give a span of 20000 microdegrees.
					mController.zoomToSpan (Math.abs(maxLatitude  - minLatitude ) * 2,
							                Math.abs(maxLongitude - minLongitude) * 2);				
					result = true;
				}
			}
		}
		return result;
	}
	
	/** 
	 * Required to be Overriden. 
	 * Tells whether route direction is displayed or not.
	 */
	@Override
	protected boolean isRouteDisplayed() {
		// No route is drawn, so the map library is told false.
		return false;
	}
	
	private StoreContentObserver mStoreObserver = new StoreContentObserver (new Handler());
	
	private class StoreContentObserver extends ContentObserver {
		
		public StoreContentObserver (Handler handler) {
		    super (handler);
		}

		@Override
		public void onChange (boolean selfChange) {
			super.onChange(selfChange);
			release();
			reserve();
		}
	}

}
