/*
 * Keeps a map overlay of store markers and a single tap-to-open store popup. Cursor rows become
 * StoreOverlayItem objects: a row whose marker bitmap is already cached goes straight into the
 * drawn list, and any other row waits in a pending list while one download per distinct URL runs.
 * The download callback gives the image to every waiting item with that URL, moves those items
 * into the drawn list and notifies the listener once nothing is pending. A tap on a marker either
 * inflates a popup above it and pans the map so the popup fits, or opens the store screen
 * directly. Every touch hides the popup.
 */
package com.norlelor.asset.retailapp.locator;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.norlelor.asset.retailapp.R;
import com.norlelor.asset.retailapp.utils.Cache;
import com.norlelor.asset.retailapp.utils.ImageDownloader;
import com.norlelor.asset.retailapp.utils.Launcher;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Extends Overlay class to show a popup box with store preview when user clicks on store marker.
 */
public class StoresItemizedOverlay extends ItemizedOverlay<StoreOverlayItem> {
	
	/**
	 * Backs createItem and size, so each change to it is followed by populate().
	 */
	private ArrayList<StoreOverlayItem> mOverlays = new ArrayList<StoreOverlayItem>();
	/**
	 * Items whose marker bitmap was not cached; each stays here until the download callback for
	 * its URL gives it a drawable.
	 */
	private ArrayList<StoreOverlayItem> mPendingOverlays = new ArrayList<StoreOverlayItem>();
	private Context mContext = null;
	private MapView mMapView = null;
	private Cache mCache = null;
	private View mStorePopup = null;
	private boolean mShowPopup = false;
	private OnOverlaysAddedListener mOnOverlaysAddedListener = null;
	
	/**
	 * Static, so the value set by the newest constructor applies to all instances and to the
	 * static sizing helpers; a value of 0 or less turns the height cap off.
	 */
	private static int mMarkerMaximumHeight = 0;
	
	private final float BASE_DENSITY = 1.5f;
	/**
	 * Density relative to 1.5, e.g. density 2.0 gives 1.333 and 1.0 gives 0.667; static like the
	 * height cap.
	 */
	private static float mBaseScaleFactor = 1f;

	public StoresItemizedOverlay(Context context, MapView mapView, Drawable defaultMarker) {
		super(boundCenterBottom(defaultMarker));
		mContext = context;
		mMapView = mapView;
		mCache = Cache.getInstance(context);
		mShowPopup = context.getResources().getBoolean(R.bool.cfg_map_store_popup);
		// Integer.valueOf throws NumberFormatException if the configured string is not an integer.
		mMarkerMaximumHeight = Integer.valueOf(mContext.getString(R.string.cfg_map_marker_maximum_height));
		DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
		mBaseScaleFactor = metrics.density / BASE_DENSITY;
	}

	@Override
	protected StoreOverlayItem createItem(int i) {
		return mOverlays.get(i);
	}

	@Override
	public int size() {
		return mOverlays.size();
	}
	
	public void addOverlay(StoreOverlayItem overlay){
		mOverlays.add(overlay);
		overlay.setMarker(boundCenterBottomAndScale(overlay.getMarker(0)));
		populate();
	}
	
	public void addOverlays(ArrayList<StoreOverlayItem> arrayList){
		for(StoreOverlayItem overlay : arrayList){
			overlay.setMarker(boundCenterBottomAndScale(overlay.getMarker(0)));
			mOverlays.add(overlay);
		}
		populate();
	}
	
	/**
	 * Closes the cursor, so callers must not use it afterwards. Returns true when some rows still
	 * wait on downloads; those rows are added later and the listener reports when they are done.
	 */
	public boolean addOverlays(Cursor cursor){
		Drawable markerDrawable;
		String url;
		ArrayList<String> pendingDownload = new ArrayList<String>();
		boolean hasPendingMarkers = false;
		
		// An empty cursor skips the loop but is still closed and populated.
		cursor.moveToFirst();
		if(cursor.getCount() > 0){
			do{
				
				StoreOverlayItem storeOverlay = new StoreOverlayItem(cursor);
				url = storeOverlay.getMarkerUrl();
				Bitmap bitmap = mCache.getBitmap(url, false);
				
				if(bitmap == null){
					mPendingOverlays.add(storeOverlay);
					// pendingDownload is local, so repeated URLs share one download only within a
					// single call.
					if(!pendingDownload.contains(url)){
						ImageDownloader downloader = new ImageDownloader(mContext);
						
						downloader.setOnDownloadAsyncListener(new ImageDownloader.OnDownloadAsyncListener() {
							
							@Override
							public void onDownloadAsyncReady(String url, Object object, Bitmap result) {
								Drawable drawable;
								
								// A failed download falls back to the default marker, so the
								// waiting items are still shown.
								if(result != null){
									mCache.setBitmap(url, result);
									drawable = new BitmapDrawable(mContext.getResources(), result);
								}else{
									drawable = mContext.getResources().getDrawable(R.drawable.ic_marker_default);
								}
								
								// The return value is not needed because setBounds changes the
								// drawable in place.
								boundCenterBottomAndScale(drawable);
								
								for(Iterator<StoreOverlayItem> it = mPendingOverlays.iterator(); it.hasNext(); ){
									StoreOverlayItem storeOverlayItem = it.next();
									// Takes only items that have no marker yet, so three stores
									// with the same logo URL all receive this one drawable
									// instance.
									if(storeOverlayItem.getMarker(0) == null && storeOverlayItem.getMarkerUrl().equals(url)){
										storeOverlayItem.setMarker(drawable);
										mOverlays.add(storeOverlayItem);
										it.remove();
									}
								}
								
								populate();
								// Fires only when the last pending item has been resolved, not
								// after each download.
								if(mPendingOverlays.isEmpty() && mOnOverlaysAddedListener != null) mOnOverlaysAddedListener.onOverlaysAdded();
							}
						});
						
						downloader.downloadAsync(url, null);
						pendingDownload.add(url);
					}
				}else{
					markerDrawable = new BitmapDrawable(mContext.getResources(), bitmap);
					storeOverlay.setMarker(boundCenterBottomAndScale(markerDrawable));
					mOverlays.add(storeOverlay);
				}

			}while(cursor.moveToNext());
		}
		cursor.close();
		populate();
		
		if(mPendingOverlays.isEmpty() == false) hasPendingMarkers = true;
		
		return hasPendingMarkers;
	}

	public void setOnOverlaysAddedListener(OnOverlaysAddedListener onOverlaysAddedListener){
		mOnOverlaysAddedListener = onOverlaysAddedListener;
	}
	
	/**
	 * After a clear, a late download callback finds nothing pending, still calls populate, and can
	 * fire the listener because the pending list is empty.
	 */
	public void clear(){
		hidePopup();
		mPendingOverlays.clear();
		mOverlays.clear();
		populate();
	}
	
	/**
	 * Searches only the drawn list, so pending stores are skipped; returns null when that list is
	 * empty. Points are in microdegrees, e.g. 59329300 / 1E6 = 59.3293, and distanceTo returns
	 * meters.
	 */
	public StoreOverlayItem getClosest(Location location){
		StoreOverlayItem nearestItem = null;
		float smallestDistance = Float.MAX_VALUE;
		
		for(StoreOverlayItem item : mOverlays){

			Location storeLocation = new Location("");
			storeLocation.setLatitude(item.getPoint().getLatitudeE6()/1E6);
			storeLocation.setLongitude(item.getPoint().getLongitudeE6()/1E6);
			
			float distance = location.distanceTo(storeLocation);
			
			if(distance < smallestDistance){
				smallestDistance = distance;
				nearestItem = item;
			}
		}
		
		return nearestItem;
	}
	
	
	/**
	 * Always returns true, which consumes the tap; items with no marker react to nothing.
	 */
	@Override
	protected boolean onTap(int i) {
	
		StoreOverlayItem overlayItem = mOverlays.get(i);
		if(overlayItem.getMarker(0) != null){
			if(mShowPopup){
				
				// Example: a configured offset of 100 at a scale of 1.333 gives 133 px. The popup
				// moves left by that amount and up by the scaled marker height, and with BOTTOM
				// alignment its bottom edge sits on the top of the marker.
				int popupXoffset = (int)(Integer.valueOf(mContext.getString(R.string.cfg_map_store_popup_offset)) * mBaseScaleFactor);
				
				MapView.LayoutParams params = new MapView.LayoutParams(
					     ViewGroup.LayoutParams.WRAP_CONTENT,
					     ViewGroup.LayoutParams.WRAP_CONTENT,
					     overlayItem.getPoint(),
					     -popupXoffset,
					     -getMarkerScaledHeight(overlayItem.getMarker(2)),
					     MapView.LayoutParams.BOTTOM
					);
				showPopup(overlayItem, params);
				moveToShowPopup(overlayItem);
			}else{
				Launcher.showStore(mContext, overlayItem.getId());
			}
		}
		
		return true;
	}
	
	/**
	 * Runs only when a popup exists. The work is posted to the popup view so it executes after
	 * layout, when the popup's width, left and top are known.
	 */
	protected void moveToShowPopup(final StoreOverlayItem storeOverlayItem){
		
		if(mStorePopup != null){

			class ChangeMapCenter implements Runnable{
				
				StoreOverlayItem mStore = null; 
				
				ChangeMapCenter(StoreOverlayItem storeOverlayItem){
					mStore = storeOverlayItem;
				}
				
				public void run() {
					if(mStorePopup != null){
						int popupWidth = mStorePopup.getWidth();
						int popupX = mStorePopup.getLeft();
						int popupY = mStorePopup.getTop();
						int mapWidth = mMapView.getWidth();
						int mapHeight = mMapView.getHeight();
						
						Point markerLocation = mMapView.getProjection().toPixels(mStore.getPoint(), null);
						int markerWidth = getMarkerScaledWidth(mStore.getMarker(2));
						int markerX = markerLocation.x - markerWidth/2;
	
						Point mapCenter = mMapView.getProjection().toPixels(mMapView.getMapCenter(), null);
						
						// If the popup or the marker sticks out past the left edge, the center
						// shifts left by the more negative of the two, e.g. popupX -40 and markerX
						// 10 move it 40 px left. Otherwise, a right-edge overflow shifts it right
						// by the overflow.
						if(popupX < 0 || markerX < 0){
							if(popupX < markerX){
								mapCenter.x += popupX;
							}else{
								mapCenter.x += markerX;
							}
						}else{
							if(popupX + popupWidth > mapWidth){
								mapCenter.x += popupX + popupWidth - mapWidth;
							}
						}
						
						// A popup above the top pans the map up; otherwise a marker below the
						// bottom pans it down by the excess.
						if(popupY < 0){
							mapCenter.y += popupY;
						}else if(markerLocation.y > mapHeight){
							mapCenter.y += markerLocation.y - mapHeight;
						}
						
						mMapView.getController().animateTo(mMapView.getProjection().fromPixels(mapCenter.x, mapCenter.y));
					}
				}
				
			}
			
			mStorePopup.post(new ChangeMapCenter(storeOverlayItem));
		}
	}
	
	/**
	 * Any touch event hides the popup before default handling.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		
		hidePopup();

		return super.onTouchEvent(e, mapView);
	}
	
	/**
	 * Removes any current popup first, so there is at most one. The parent is passed only to
	 * resolve layout attributes; the view is attached to the MapView with the given anchored
	 * params.
	 */
	protected void showPopup(final StoreOverlayItem overlayItem, MapView.LayoutParams params){
		
		hidePopup();
		
		LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		mStorePopup = layoutInflater.inflate(R.layout.store_popup, (ViewGroup)mMapView.getParent(), false);
		
		// The store id is stored as the tag and read back, cast to String, by the click listener.
		mStorePopup.setTag(overlayItem.getId());
		
		fillPopup(overlayItem);
		
		mStorePopup.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Launcher.showStore(mContext, (String)mStorePopup.getTag());
			}
		});
	
		mMapView.addView(mStorePopup, params);
	}
	
	/**
	 * Setting the field to null also makes a ChangeMapCenter task that is still queued do nothing.
	 */
	protected void hidePopup(){
		if(mStorePopup != null){
			mMapView.removeView(mStorePopup);
			mStorePopup = null;
		}
	}
	
	/**
	 * Needs mStorePopup to be already inflated; showPopup calls this before adding the view.
	 */
	protected void fillPopup(StoreOverlayItem overlayItem){
		String name = overlayItem.getName();
		String streetAddress1 = overlayItem.getStreet1Address();
		
		TextView nameView = (TextView)mStorePopup.findViewById(R.id.store_name);
		TextView streetAddress1View = (TextView)mStorePopup.findViewById(R.id.store_street_address_1);
		TextView streetAddress2View = (TextView)mStorePopup.findViewById(R.id.store_street_address_2);
		TextView postalCodeView = (TextView)mStorePopup.findViewById(R.id.store_postal_code);
		TextView cityView = (TextView)mStorePopup.findViewById(R.id.store_city);
		
		nameView.setText(name);
		
		// A null or empty first address line hides its view instead of showing a blank line.
		if(streetAddress1 == null || streetAddress1.length() == 0){
			streetAddress1View.setVisibility(View.GONE);
		}else{
			streetAddress1View.setText(streetAddress1);
			streetAddress1View.setVisibility(View.VISIBLE);
		}
		// Second address line, city and postal code are not shown in the popup.
		streetAddress2View.setVisibility(View.GONE);
		cityView.setVisibility(View.GONE);
		postalCodeView.setVisibility(View.GONE);
	}
	
	/**
	 * Passes shadow as false on every pass, so marker shadows are never drawn.
	 */
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		super.draw(canvas, mapView, false);
	}
	
	/**
	 * Example: a 40x80 marker with a maximum of 60 and a base scale of 1.333 gives a factor of
	 * 1.0, so the bounds are left -20, right 20, top -80, bottom 0. The width is halved with
	 * integer division before scaling, and the bottom at 0 pins the marker's bottom center to the
	 * point.
	 */
	private static Drawable boundCenterBottomAndScale(Drawable drawable){
		float scaleFactor = mBaseScaleFactor;
		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();
		
		if(height > mMarkerMaximumHeight && mMarkerMaximumHeight > 0){
			scaleFactor *= (float)mMarkerMaximumHeight/height;
		}

		int left = - (int)((width/2) * scaleFactor);
		int right = (int)((width/2) * scaleFactor);
		int top = - (int)(height * scaleFactor);
		int bottom = 0; // by default bound to the center-bottom
		
		drawable.setBounds(left, top, right, bottom);
		return drawable;
	}
	
	/**
	 * Uses the same cap-then-density math as boundCenterBottomAndScale, e.g. 40 becomes 30 under
	 * the cap and 40 at 1.333. The compound multiply truncates to int before the density step.
	 */
	private static int getMarkerScaledWidth(Drawable drawable){
		int width = drawable.getIntrinsicWidth();
		
		if(drawable.getIntrinsicHeight() > mMarkerMaximumHeight && mMarkerMaximumHeight > 0){
			float scaleFactor = (float)mMarkerMaximumHeight/drawable.getIntrinsicHeight();
			width *= scaleFactor;
		}
		
		return (int)(width * mBaseScaleFactor);
	}
	
	/**
	 * Same as the width helper applied to height, e.g. 80 becomes 60 under the cap and 80 at
	 * 1.333.
	 */
	private static int getMarkerScaledHeight(Drawable drawable){
		int height = drawable.getIntrinsicHeight();
		
		if(drawable.getIntrinsicHeight() > mMarkerMaximumHeight && mMarkerMaximumHeight > 0){
			float scaleFactor = (float)mMarkerMaximumHeight/drawable.getIntrinsicHeight();
			height *= scaleFactor;
		}
		
		return (int)(height * mBaseScaleFactor);
	}
	
	/**
	 * Raised when all pending store overlays have received their markers
	 * and have been added.
	 */
	public interface OnOverlaysAddedListener{
		public void onOverlaysAdded();
	}
}
