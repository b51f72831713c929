/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), written for this project
 * from its callers; own code, it draws no map tiles.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/**
 * An overlay of items with markers. Subclasses supply the items through size() and
 * createItem(i) and call populate() after each change; a tap on a marker calls onTap(index).
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	private final Drawable mDefaultMarker;
	private final ArrayList<Item> mItems = new ArrayList<Item>();

	/**
	 * @param defaultMarker drawn for items without a marker of their own; its bounds place it
	 * relative to the item's point
	 */
	public ItemizedOverlay(Drawable defaultMarker) {
		mDefaultMarker = defaultMarker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/**
	 * Reads the items again from createItem(0 .. size() - 1).
	 */
	protected final void populate() {
		mItems.clear();
		int size = size();
		for (int i = 0; i < size; i++) {
			mItems.add(createItem(i));
		}
	}

	/**
	 * Sets the bounds so the drawable's bottom center sits on the item's point.
	 */
	protected static Drawable boundCenterBottom(Drawable balloon) {
		int width = balloon.getIntrinsicWidth();
		int height = balloon.getIntrinsicHeight();
		balloon.setBounds(-width / 2, -height, width - width / 2, 0);
		return balloon;
	}

	/**
	 * Called when the marker of the item at index is tapped.
	 * @return true if the tap was handled
	 */
	protected boolean onTap(int index) {
		return false;
	}

	/**
	 * Finds the topmost item whose marker bounds contain the tapped point and calls onTap(index).
	 */
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		Projection projection = mapView.getProjection();
		Point tap = projection.toPixels(p, null);
		Point itemPoint = new Point();
		for (int i = mItems.size() - 1; i >= 0; i--) {
			Item item = mItems.get(i);
			projection.toPixels(item.getPoint(), itemPoint);
			if (markerOf(item).getBounds().contains(tap.x - itemPoint.x, tap.y - itemPoint.y)) {
				return onTap(i);
			}
		}
		return false;
	}

	/**
	 * Draws each item's marker at its point, in index order; shadows are not drawn.
	 */
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow) {
			return;
		}
		Projection projection = mapView.getProjection();
		Point point = new Point();
		for (Item item : mItems) {
			projection.toPixels(item.getPoint(), point);
			canvas.save();
			canvas.translate(point.x, point.y);
			markerOf(item).draw(canvas);
			canvas.restore();
		}
	}

	private Drawable markerOf(Item item) {
		Drawable marker = item.getMarker(0);
		return marker != null ? marker : mDefaultMarker;
	}
}
