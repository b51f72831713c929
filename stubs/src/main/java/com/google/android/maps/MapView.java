/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), written for this project
 * from its callers; own code, it draws no map tiles.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A map without tiles: a center and a zoom level, a linear projection between microdegrees and
 * pixels, a list of overlays that are drawn and handed touches and taps, and child views placed
 * at GeoPoints by MapView.LayoutParams.
 */
public class MapView extends ViewGroup {

	private static final int MIN_ZOOM = 1;
	private static final int MAX_ZOOM = 21;
	/**
	 * Pixels the whole 360 degrees of longitude take at zoom level 0; each level doubles them.
	 * Latitude uses the same scale.
	 */
	private static final double WORLD_PIXELS = 256;

	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private final MapController mController = new MapController(this);
	private final Projection mProjection = new LinearProjection();
	private final int mTouchSlop;

	private GeoPoint mCenter = new GeoPoint(0, 0);
	private int mZoomLevel = MIN_ZOOM;
	/**
	 * A span asked for before the view had a size; applied once it has one. -1 when none.
	 */
	private int mPendingLatSpanE6 = -1;
	private int mPendingLonSpanE6 = -1;

	private float mDownX = 0;
	private float mDownY = 0;
	private boolean mTapping = false;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public MapController getController() {
		return mController;
	}

	public Projection getProjection() {
		return mProjection;
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public GeoPoint getMapCenter() {
		return mCenter;
	}

	/**
	 * The stand-in has no zoom controls, so there is nothing to show or hide.
	 */
	public void setBuiltInZoomControls(boolean on) {
	}

	/**
	 * The stand-in draws no tiles, so there is no satellite layer to switch.
	 */
	public void setSatellite(boolean on) {
	}

	/**
	 * The stand-in draws no tiles, so there is no traffic layer to switch.
	 */
	public void setTraffic(boolean on) {
	}

	void setMapCenter(GeoPoint center) {
		mCenter = center;
		requestLayout();
		invalidate();
	}

	int setZoomLevel(int zoomLevel) {
		mPendingLatSpanE6 = -1;
		mPendingLonSpanE6 = -1;
		mZoomLevel = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoomLevel));
		requestLayout();
		invalidate();
		return mZoomLevel;
	}

	void zoomToSpan(int latSpanE6, int lonSpanE6) {
		if (getWidth() == 0 || getHeight() == 0) {
			mPendingLatSpanE6 = latSpanE6;
			mPendingLonSpanE6 = lonSpanE6;
			return;
		}
		int zoom = MAX_ZOOM;
		while (zoom > MIN_ZOOM && (getWidth() / scale(zoom) < lonSpanE6 || getHeight() / scale(zoom) < latSpanE6)) {
			zoom--;
		}
		setZoomLevel(zoom);
	}

	/**
	 * Pixels per microdegree at the zoom level.
	 */
	private static double scale(int zoomLevel) {
		return WORLD_PIXELS * (1 << zoomLevel) / 360E6;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (mPendingLatSpanE6 >= 0 && w > 0 && h > 0) {
			zoomToSpan(mPendingLatSpanE6, mPendingLonSpanE6);
		}
	}

	/**
	 * Hands the event to the overlays, top one first; an up close to its down is a tap, handed to
	 * the overlays' onTap until one handles it. Touches are ignored unless the view is clickable.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isClickable()) {
			return false;
		}
		Overlay[] overlays = mOverlays.toArray(new Overlay[mOverlays.size()]);
		for (int i = overlays.length - 1; i >= 0; i--) {
			if (overlays[i].onTouchEvent(event, this)) {
				return true;
			}
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = event.getX();
			mDownY = event.getY();
			mTapping = true;
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(event.getX() - mDownX) > mTouchSlop || Math.abs(event.getY() - mDownY) > mTouchSlop) {
				mTapping = false;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mTapping) {
				mTapping = false;
				GeoPoint point = mProjection.fromPixels((int)event.getX(), (int)event.getY());
				for (int i = overlays.length - 1; i >= 0; i--) {
					if (overlays[i].onTap(point, this)) {
						break;
					}
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			mTapping = false;
			break;
		}
		return true;
	}

	/**
	 * Draws the overlays, shadow pass then normal pass each, below the child views.
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		for (Overlay overlay : mOverlays.toArray(new Overlay[mOverlays.size()])) {
			overlay.draw(canvas, this, true);
			overlay.draw(canvas, this, false);
		}
		super.dispatchDraw(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	/**
	 * Places each child at the pixel of its GeoPoint plus its offset, aligned by its alignment;
	 * children without MapView.LayoutParams sit at the top left.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Point point = new Point();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.GONE) {
				continue;
			}
			int width = child.getMeasuredWidth();
			int height = child.getMeasuredHeight();
			int x = 0;
			int y = 0;
			if (child.getLayoutParams() instanceof LayoutParams) {
				LayoutParams params = (LayoutParams)child.getLayoutParams();
				mProjection.toPixels(params.point, point);
				x = point.x + params.x;
				y = point.y + params.y;
				switch (params.alignment & Gravity.HORIZONTAL_GRAVITY_MASK) {
				case Gravity.CENTER_HORIZONTAL:
					x -= width / 2;
					break;
				case Gravity.RIGHT:
					x -= width;
					break;
				}
				switch (params.alignment & Gravity.VERTICAL_GRAVITY_MASK) {
				case Gravity.CENTER_VERTICAL:
					y -= height / 2;
					break;
				case Gravity.BOTTOM:
					y -= height;
					break;
				}
			}
			child.layout(x, y, x + width, y + height);
		}
	}

	/**
	 * Linear mapping around the map center: x grows with longitude, y with falling latitude.
	 */
	private class LinearProjection implements Projection {

		@Override
		public Point toPixels(GeoPoint in, Point out) {
			if (out == null) {
				out = new Point();
			}
			double scale = scale(mZoomLevel);
			out.x = getWidth() / 2 + (int)Math.round((in.getLongitudeE6() - mCenter.getLongitudeE6()) * scale);
			out.y = getHeight() / 2 - (int)Math.round((in.getLatitudeE6() - mCenter.getLatitudeE6()) * scale);
			return out;
		}

		@Override
		public GeoPoint fromPixels(int x, int y) {
			double scale = scale(mZoomLevel);
			return new GeoPoint(mCenter.getLatitudeE6() - (int)Math.round((y - getHeight() / 2) / scale),
					mCenter.getLongitudeE6() + (int)Math.round((x - getWidth() / 2) / scale));
		}
	}

	/**
	 * Places a child view at a GeoPoint, moved by (x, y) pixels; alignment says which side of
	 * the view sits on that spot (Gravity values; unset means left and top).
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams {

		public static final int BOTTOM = Gravity.BOTTOM;

		public GeoPoint point;
		public int x;
		public int y;
		public int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int x, int y, int alignment) {
			super(width, height);
			this.point = point;
			this.x = x;
			this.y = y;
			this.alignment = alignment;
		}
	}
}
