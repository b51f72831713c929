package com.norlelor.asset.retailapp.ui;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * ViewPager supporting touch events to pass to a child component. Generic component not depending on
 * any application specific component.
 */
public class InterceptViewPager extends ViewPager {
    
    private int mChildId = 0;
    private Rect mChildHitRect = new Rect();
    
    /**
     * Constructor.
     * 
     * @param context
     * @param attrs
     */
    public InterceptViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Overridden to make sure touch events are passed to child component.
     * 
     * @param event
     */
    @Override
    public boolean onInterceptTouchEvent(final MotionEvent event) {
        if (mChildId > 0) {
            // This assumes child index equals the current item, which holds only while the adapter
            // keeps every page attached in order.
            View view  = getChildAt(getCurrentItem());
            if (view != null) {
                final View scroll = view.findViewById(mChildId);
                if (scroll != null) {
                    // An empty rect means the child's bounds are not yet known. They are measured
                    // on a later frame, and until then events are intercepted normally.
                    if (mChildHitRect.bottom != mChildHitRect.top) {
                        // The rect is in the child's parent coordinates, and only hits within it
                        // are passed through to the child.
                        if (mChildHitRect.contains((int)event.getX(), (int)event.getY())) {
                            return false; // do not intercept, let the child component handle the event
                        }
                    } else {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                if (scroll != null) {
                                    Rect rect = new Rect();
                                    scroll.getHitRect(rect);
                                    if (!rect.isEmpty()) {
                                        // The rect is cached once and never cleared, so it goes
                                        // stale if the child moves or resizes.
                                        mChildHitRect.set(rect);
                                    }
                                }
                            }
                        });                    
                    }
                }                
            }
        }
        return super.onInterceptTouchEvent(event);
    }
    
    /**
     * Registers a child component that can handle touch events. 
     * 
     * @param id child view ID
     */
    public void setChildId(int id) {
        mChildId = id;
    }

}
