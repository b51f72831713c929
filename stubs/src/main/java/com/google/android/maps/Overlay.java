/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), written for this project
 * from its callers; own code, it draws no map tiles.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

/**
 * Something drawn on top of a MapView; the MapView hands it draws, touches and taps.
 */
public abstract class Overlay {

	/**
	 * Draws the overlay; called twice per frame, first with shadow true, then false. Draws
	 * nothing by default.
	 */
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/**
	 * Called for every touch event on the map, top overlay first.
	 * @return true to consume the event
	 */
	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		return false;
	}

	/**
	 * Called when the map is tapped at point p, top overlay first.
	 * @return true if the tap was handled
	 */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
