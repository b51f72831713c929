/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), written for this project
 * from its callers; own code, it draws no map tiles.
 */
package com.google.android.maps;

import android.graphics.Point;

/**
 * Converts between GeoPoints and screen pixels of a MapView.
 */
public interface Projection {

	/**
	 * Screen pixel of the point; fills and returns out, or a new Point when out is null.
	 */
	Point toPixels(GeoPoint in, Point out);

	/**
	 * GeoPoint under the screen pixel (x, y).
	 */
	GeoPoint fromPixels(int x, int y);
}
