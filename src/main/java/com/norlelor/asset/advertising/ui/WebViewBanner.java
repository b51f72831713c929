package com.norlelor.asset.advertising.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.webkit.WebView;

/**
 * A simple extended WebView used for banners.
 */
public class WebViewBanner extends WebView {

    private PointF start = new PointF();
    private PointF end = new PointF();

    public WebViewBanner(Context context) {
        super(context);
        setBackgroundColor(Color.TRANSPARENT);
        setHorizontalScrollBarEnabled(false);
    }

    /**
     * Fires a click when the finger lifts within the touch slop of where it went down; any longer
     * drag is left to WebView scrolling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            start.set(event.getX(), event.getY());
            break;
        case MotionEvent.ACTION_UP:
            end.set(event.getX(), event.getY());
            final float dx = start.x - end.x;
            final float dy = start.y - end.y;
            // Example: down at (10, 10) and up at (13, 12) gives about 3.6, which counts as a
            // click.
            final float distance = FloatMath.sqrt(dx * dx + dy * dy);
            // If the drag distance is below the touch slop, treat the move action as click
            // event.
            if (distance < ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                super.performClick();
            }
            break;
        }
        // The event still goes to WebView in every case, so the page gets the touch as well as the
        // click.
        return super.onTouchEvent(event);
    }
}
