/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), written for this project
 * from its callers; own code, it draws no map tiles.
 */
package com.google.android.maps;

import android.graphics.drawable.Drawable;

/**
 * An item of an ItemizedOverlay: a point with a title, a snippet and an optional marker.
 */
public class OverlayItem {

	protected final GeoPoint mPoint;
	protected final String mTitle;
	protected final String mSnippet;
	protected Drawable mMarker = null;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		mPoint = point;
		mTitle = title;
		mSnippet = snippet;
	}

	public GeoPoint getPoint() {
		return mPoint;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSnippet() {
		return mSnippet;
	}

	/**
	 * Sets the marker; null means the overlay's default marker is drawn.
	 */
	public void setMarker(Drawable marker) {
		mMarker = marker;
	}

	/**
	 * Returns the item's own marker (null if none) with its drawable state set from the state
	 * mask: 1 pressed, 2 selected, 4 focused.
	 */
	public Drawable getMarker(int stateBitset) {
		if (mMarker != null) {
			int[] states = new int[3];
			int count = 0;
			if ((stateBitset & 1) != 0) states[count++] = android.R.attr.state_pressed;
			if ((stateBitset & 2) != 0) states[count++] = android.R.attr.state_selected;
			if ((stateBitset & 4) != 0) states[count++] = android.R.attr.state_focused;
			int[] stateSet = new int[count];
			System.arraycopy(states, 0, stateSet, 0, count);
			mMarker.setState(stateSet);
		}
		return mMarker;
	}
}
