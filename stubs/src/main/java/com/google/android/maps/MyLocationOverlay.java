/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), written for this project
 * from its callers; own code, it draws no map tiles.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Shows the user's position as a dot. While enabled it listens to the LocationManager's GPS and
 * network providers and draws the last fix.
 */
public class MyLocationOverlay extends Overlay implements LocationListener {

	private static final float DOT_RADIUS_DP = 6;

	private final MapView mMapView;
	private final LocationManager mLocationManager;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float mDotRadius;
	private Location mLocation = null;

	public MyLocationOverlay(Context context, MapView mapView) {
		mMapView = mapView;
		mLocationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		mPaint.setColor(Color.BLUE);
		mDotRadius = DOT_RADIUS_DP * context.getResources().getDisplayMetrics().density;
	}

	/**
	 * Starts listening to the enabled providers.
	 * @return true if any provider is enabled
	 */
	public boolean enableMyLocation() {
		boolean enabled = false;
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			if (mLocationManager.isProviderEnabled(provider)) {
				mLocationManager.requestLocationUpdates(provider, 0, 0, this);
				enabled = true;
			}
		}
		return enabled;
	}

	public void disableMyLocation() {
		mLocationManager.removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location location) {
		mLocation = location;
		mMapView.invalidate();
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

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow || mLocation == null) {
			return;
		}
		GeoPoint point = new GeoPoint((int)(mLocation.getLatitude() * 1E6), (int)(mLocation.getLongitude() * 1E6));
		Point pixel = mapView.getProjection().toPixels(point, null);
		canvas.drawCircle(pixel.x, pixel.y, mDotRadius, mPaint);
	}
}
