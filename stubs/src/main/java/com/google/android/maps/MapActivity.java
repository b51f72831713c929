/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), written for this project
 * from its callers; own code, it draws no map tiles.
 */
package com.google.android.maps;

import android.app.Activity;

/**
 * Base class of activities that show a MapView.
 */
public abstract class MapActivity extends Activity {

	/**
	 * Tells whether the activity is displaying route information.
	 */
	protected abstract boolean isRouteDisplayed();
}
