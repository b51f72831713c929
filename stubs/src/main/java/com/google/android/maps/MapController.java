/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), written for this project
 * from its callers; own code, it draws no map tiles.
 */
package com.google.android.maps;

/**
 * Moves and zooms its MapView.
 */
public class MapController {

	private final MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	/**
	 * Moves the map to the point; the stand-in does not animate, the center changes at once.
	 */
	public void animateTo(GeoPoint point) {
		mMapView.setMapCenter(point);
	}

	public void setCenter(GeoPoint point) {
		mMapView.setMapCenter(point);
	}

	/**
	 * Sets the zoom level, kept within MapView's minimum and maximum.
	 * @return the new zoom level
	 */
	public int setZoom(int zoomLevel) {
		return mMapView.setZoomLevel(zoomLevel);
	}

	/**
	 * Zooms in as far as the map still shows the given spans (microdegrees) around its center.
	 */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		mMapView.zoomToSpan(latSpanE6, lonSpanE6);
	}
}
