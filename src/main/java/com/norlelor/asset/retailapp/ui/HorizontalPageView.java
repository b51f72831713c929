package com.norlelor.asset.retailapp.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * Simple custom ScrollView implementation supporting horizontal scrolling of fixed width pages.
 */
public class HorizontalPageView extends HorizontalScrollView {

    @SuppressWarnings("unused")
    private static final String TAG = "HorizontalPageView";
    
    /**
     * Fling speed, in pixels per second as set by computeCurrentVelocity(1000), above which a page
     * change happens whatever the drag distance.
     */
    private static final int SNAP_VELOCITY = 100;
    
    private BaseAdapter mAdapter = null;
    private VelocityTracker mVelocityTracker = null;
    private LinearLayout mPages = null;
    private int mCurrentPosition = 0;
    private float mDownX = 0;
    private OnItemSelectedListener mOnItemSelectedListener = null;
    private PageDataSetObserver mDataSetObserver = new PageDataSetObserver();
    
    /**
     * Interface to indicate that new page has been selected.
     */
    public static interface OnItemSelectedListener {
        void onItemSelected(HorizontalPageView parent, View child, int position);
    }
    
    /**
     * Constructor.
     * 
     * @param context
     */
    public HorizontalPageView(final Context context) {
        super(context);
        init();
    }
    
    /**
     * Constructor
     * 
     * @param context
     * @param attrs
     */
    public HorizontalPageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    /**
     * Sets the adapter for the view. Adapter does not support child type or resource id parameters.
     * 
     * @param adapter
     */
    public void setAdapter(BaseAdapter adapter) {
        if (adapter != null) {
            registerAdapter(adapter);
            bindDataToLayout();
        }
    }
    
    /**
     * Sets selection and position to given pages.
     * 
     * @param position
     */
    public void setSelection(final int position) {
        if (position >= 0) {
            mCurrentPosition = position;
            post(new Runnable() {
                public void run() {
                    // Posted so that getWidth returns the laid-out width; each page is assumed to
                    // be exactly one view width wide.
                    scrollTo(mCurrentPosition * getWidth(), 0);
                }
            });
        }
    }
    
    /**
     * Returns selected page.
     * 
     * @return selected page position
     */
    public int getSelectedItemPosition() {
        return mCurrentPosition;
    }
    
    /**
     * Sets new on item selected listener.
     * 
     * @param listener
     */
    public void setOnItemSelectedListener(final OnItemSelectedListener listener) {
        mOnItemSelectedListener = listener;
    }
    
	/**
	 * Initializes view.
	 */
	private void init() {
	    removeAllViews();
	    setOnTouchListener(mTouchListener);
	    mPages = new LinearLayout(getContext());
	    mPages.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	    addView(mPages);
	}
	
	/**
	 * Unregistering the old adapter stops it from rebuilding the pages after it has been replaced.
	 */
	private void registerAdapter(BaseAdapter adapter) {
	    if (mAdapter != null) {
	        mAdapter.unregisterDataSetObserver(mDataSetObserver);
	    }
	    mAdapter = adapter;
	    mAdapter.registerDataSetObserver(mDataSetObserver);
	}
	
	private void bindDataToLayout() {
	    // Every bind or data change resets the selection and the scroll to the first page, so the
	    // restore branch below only runs if setSelection changes it before the posted rebuild
	    // executes.
	    mCurrentPosition = 0;
	    scrollTo(0, 0);
	    post(new Runnable() {
            public void run() {
                int pageCount = mAdapter.getCount();

                // Pages are rebuilt from scratch with no view recycling. getView always receives a
                // null convertView.
                mPages.removeAllViews();
                
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                for (int i = 0; i < pageCount; i++) {
                    View v = mAdapter.getView(i, null, HorizontalPageView.this);
                    mPages.addView(v, params);
                }
                
                if (mCurrentPosition != 0) {
                    setSelection(mCurrentPosition);
                }
            }
        });
	}
	
	/**
	 * Takes the start of each gesture here, as a page that handles clicks consumes the down event
	 * before the touch listener sees it.
	 */
	@Override
	public boolean onInterceptTouchEvent(final MotionEvent event) {
	    if (event.getAction() == MotionEvent.ACTION_DOWN) {
	        mDownX = event.getX();
	    }
	    return super.onInterceptTouchEvent(event);
	}
	
	private class PageDataSetObserver extends DataSetObserver {
	    @Override
	    public void onChanged() {
	        bindDataToLayout();
	    }
	}
	
	private OnTouchListener mTouchListener = new OnTouchListener() {
	    @Override
	    public boolean onTouch(final View v, final MotionEvent event) {
            final int action = event.getAction();
            
            // The tracker is created on demand and recycled at gesture end, so each gesture has
            // its own velocity history.
            if (mVelocityTracker == null) {
                mVelocityTracker = VelocityTracker.obtain();
            }
            mVelocityTracker.addMovement(event);
            
            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    mDownX = event.getX();
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    break;
                }
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    boolean selectionChanged = false;
                    int pageWidth = getWidth();
                    ViewConfiguration viewConfig = ViewConfiguration.get(getContext());
                    mVelocityTracker.computeCurrentVelocity(1000, viewConfig.getScaledMaximumFlingVelocity());
                    int xSpeed = (int) mVelocityTracker.getXVelocity();
                    float dx = event.getX() - mDownX;
                    int scrollDx = (int) (dx - mCurrentPosition * pageWidth); 
                    // snap to the neighbouring page on a fast fling or a drag over a third of the width
                    if ((xSpeed > SNAP_VELOCITY || dx > pageWidth / 3) && mCurrentPosition > 0) {
                        mCurrentPosition--;
                        selectionChanged = true;
                    } else if ((xSpeed < -SNAP_VELOCITY || dx < -pageWidth / 3)
                                    && mCurrentPosition < mPages.getChildCount() - 1) {
                        mCurrentPosition++;
                        selectionChanged = true;
                    }
                    // Scrolling snaps back even when the page is unchanged, because
                    // HorizontalScrollView's own scrolling still moves content during the drag.
                    smoothScrollTo(mCurrentPosition * pageWidth, 0);
                    if (selectionChanged && mOnItemSelectedListener != null) {
                        mOnItemSelectedListener.onItemSelected(HorizontalPageView.this, mPages.getChildAt(mCurrentPosition), mCurrentPosition);
                    }
                    if (mVelocityTracker != null) {
                        mVelocityTracker.recycle();
                        mVelocityTracker = null;
                    }
                    break;
                default:
                    break;
            }
            // Consuming every event stops the default fling handling, so only the snapping logic
            // above moves between pages.
            return true;
        }
	};
}
