package com.norlelor.asset.advertising.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ViewAnimator;

import com.norlelor.asset.advertising.models.TranslateAnimationFactory;

/**
 * Shows banner images one at a time and flips to the next one (swipe left) or the previous one
 * (swipe right) with the hyperspace animation; a touch that hardly moves is a click on the shown
 * page. Flipping stops at the first and the last page.
 */
public class PageFlipView extends ViewAnimator {

    private int mTouchSlop;
    private float mDownX;

    public interface OnPageFlipListener {
        public void onPageClick(int pageIndex);

        /**
         * @param oldPage the page shown before the flip
         * @param newPage the page shown after the flip
         */
        public void onPageChanged(int oldPage, int newPage);
    }

    private OnPageFlipListener mPageFlipListener = null;

    public PageFlipView(Context context) {
        super(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setPageFlipListener(OnPageFlipListener l) {
        mPageFlipListener = l;
    }

    /**
     * Adds a page after the last one; a null bitmap gives an empty page.
     */
    public void addPage(Bitmap bitmap) {
        ImageView pageView = new ImageView(getContext());
        pageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        pageView.setImageBitmap(bitmap);
        addView(pageView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
                FrameLayout.LayoutParams.FILL_PARENT));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mDownX = event.getX();
            break;
        case MotionEvent.ACTION_UP:
            float deltaX = mDownX - event.getX();
            if (Math.abs(deltaX) <= mTouchSlop) {
                if (null != mPageFlipListener) {
                    mPageFlipListener.onPageClick(getDisplayedChild());
                }
            } else {
                flipToPage(deltaX > 0 ? getDisplayedChild() + 1 : getDisplayedChild() - 1);
            }
            break;
        }
        return true;
    }

    private void flipToPage(int page) {
        if (page < 0 || page >= getChildCount()) {
            return;
        }
        int oldPage = getDisplayedChild();
        // Animations are set before switching, since ViewAnimator uses the in and out animations
        // current at the time of setDisplayedChild.
        setInAnimation(TranslateAnimationFactory.hyperspaceIn());
        setOutAnimation(TranslateAnimationFactory.hyperspaceOut());
        setDisplayedChild(page);
        if (null != mPageFlipListener) {
            mPageFlipListener.onPageChanged(oldPage, page);
        }
    }
}
