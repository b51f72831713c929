/*
 * Shows a horizontal row of indicator images in which the current position uses the selected image
 * and every other position uses the default image. setSpotCount rebuilds the row and resets the
 * position to 0, and setPosition swaps the images of the old and new positions. Both image
 * resources should be set before setSpotCount, because they are applied only when images are built
 * or moved.
 */
package com.norlelor.asset.retailapp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class SpotView extends LinearLayout {

	protected Context mContext;
	protected int mCount = 0;
	protected int mPosition = 0;
	/**
	 * Holds the indicator views in order so setPosition can reach them by index.
	 */
	protected List<ImageView> mImageList = new ArrayList<ImageView>();
	
	protected int mSelected = 0;
	protected int mDefault = 0;
	
    public SpotView(Context context) {
        super(context);
        
        mContext = context;
    }

    public SpotView(Context context, AttributeSet attrs) {
    	super(context, attrs);
         
    	mContext = context;
    }
        
    private void initUI() {
    	// Removes the old indicators, so repeated calls rebuild the row instead of appending to
    	// it.
    	removeAllViews();
    	setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
    	setGravity(Gravity.CENTER);
    	
    	mImageList.clear();
    	for(int i = 0; i < mCount; i++) {
    		ImageView v = new ImageView(mContext);
    		
    		mImageList.add(v);
    		
    		v.setScaleType(ImageView.ScaleType.FIT_XY);
    		// The first indicator starts out selected, which matches mPosition being reset to 0.
    		if(i == 0) v.setImageResource(mSelected);
    		else v.setImageResource(mDefault);
    		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    		lp.gravity = Gravity.CENTER_HORIZONTAL;
    		lp.setMargins(2, 0, 2, 0);
    		addView(v, lp);    
    	}
    }
    
    public void setSpotCount(int i) {
    	// A negative count is ignored; a count of 0 builds an empty row.
    	if(i < 0) return;    	
    	mCount = i;
    	mPosition = 0;
    	initUI();
    }

    public void setPosition(int i) {
    	// Out-of-range indexes are ignored: with 3 spots only 0 to 2 pass, and with 0 spots every
    	// index fails because mCount - 1 is -1.
    	if((i > (mCount - 1)) || (i < 0)) return;
    	// Only the old and new images change; all other indicators are left as they are.
    	mImageList.get(mPosition).setImageResource(mDefault);
    	mPosition = i;
    	mImageList.get(mPosition).setImageResource(mSelected);
    }
    
    public int getPosition() {
    	return mPosition;
    }
    
    /**
     * Existing spots keep their image; the new id is used only by later rebuilds or moves.
     */
    public void setSelectedImageResource(int resId) {
    	mSelected = resId;
    }
        
    public void setDefaultImageResource(int resId) {
    	mDefault = resId;
    }
}
