package com.norlelor.asset.advertising.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * A horizontal pager for banners. Pages sit side by side, one page wide each; the view follows
 * the finger and, on release, settles on the next page (swipe left), the previous page (swipe
 * right) or, for a touch that hardly moved, reports a click.
 */
public class PageSwipeView extends ViewGroup {

    /** Time in milliseconds to settle on a page after the finger is lifted. */
    private static final int SNAP_DURATION = 300;

    private Scroller mScroller;
    private int mTouchSlop;
    private int mCurrentPage = 0;
    private int mBannerWidth = LayoutParams.FILL_PARENT;
    private int mBannerHeight = LayoutParams.FILL_PARENT;
    private float mDownX;
    private int mDownScrollX;

    public interface OnPageChangeListener {
        public void onPageChange(int newPage);

        public void onPageClick();
    }

    private OnPageChangeListener mOnPageChangeListener = null;

    public PageSwipeView(Context context) {
        super(context);
        mScroller = new Scroller(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Page width in pixels; FILL_PARENT (or any value below 1) makes each page as wide as the
     * space the parent gives.
     */
    public void setBannerWidth(int width) {
        mBannerWidth = width;
        requestLayout();
    }

    /**
     * Page height in pixels; FILL_PARENT (or any value below 1) lets the pages take their own
     * height within the space the parent gives.
     */
    public void setBannerHeight(int height) {
        mBannerHeight = height;
        requestLayout();
    }

    public void setOnPageChangeListener(OnPageChangeListener l) {
        mOnPageChangeListener = l;
    }

    /**
     * The index is the page's position, counted from the left.
     */
    public void addPage(View pageView, int index) {
        addView(pageView, index);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = mBannerWidth > 0 ? mBannerWidth : MeasureSpec.getSize(widthMeasureSpec);
        int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int childHeightSpec = mBannerHeight > 0
                ? MeasureSpec.makeMeasureSpec(mBannerHeight, MeasureSpec.EXACTLY) : heightMeasureSpec;
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(childWidthSpec, childHeightSpec);
            height = Math.max(height, child.getMeasuredHeight());
        }
        setMeasuredDimension(width,
                mBannerHeight > 0 ? mBannerHeight : resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int pageWidth = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(i * pageWidth, 0, (i + 1) * pageWidth, child.getMeasuredHeight());
        }
        // Keeps the current page in place when the size changes.
        if (mScroller.isFinished()) {
            scrollTo(mCurrentPage * pageWidth, 0);
        }
    }

    /**
     * Takes the touch from a page (such as a web banner) once the finger moves sideways.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mDownX = event.getX();
            mDownScrollX = getScrollX();
            break;
        case MotionEvent.ACTION_MOVE:
            return Math.abs(event.getX() - mDownX) > mTouchSlop;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            if (!mScroller.isFinished()) {
                mScroller.abortAnimation();
            }
            mDownX = event.getX();
            mDownScrollX = getScrollX();
            break;
        case MotionEvent.ACTION_MOVE:
            // The content follows the finger, but not past the first or the last page.
            int scrollX = mDownScrollX + (int) (mDownX - event.getX());
            scrollTo(Math.max(0, Math.min(scrollX, (getChildCount() - 1) * getWidth())), 0);
            break;
        case MotionEvent.ACTION_UP:
            float deltaX = mDownX - event.getX();
            if (Math.abs(deltaX) <= mTouchSlop) {
                snapToPage(mCurrentPage);
                if (null != mOnPageChangeListener) {
                    mOnPageChangeListener.onPageClick();
                }
            } else {
                snapToPage(deltaX > 0 ? mCurrentPage + 1 : mCurrentPage - 1);
            }
            break;
        case MotionEvent.ACTION_CANCEL:
            snapToPage(mCurrentPage);
            break;
        }
        return true;
    }

    /**
     * Scrolls to the page, kept within the first and the last page, and reports it when it
     * differs from the current one.
     */
    private void snapToPage(int page) {
        page = Math.max(0, Math.min(page, getChildCount() - 1));
        mScroller.startScroll(getScrollX(), 0, page * getWidth() - getScrollX(), 0, SNAP_DURATION);
        invalidate();
        if (page != mCurrentPage) {
            mCurrentPage = page;
            if (null != mOnPageChangeListener) {
                mOnPageChangeListener.onPageChange(page);
            }
        }
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), 0);
            postInvalidate();
        }
    }
}
