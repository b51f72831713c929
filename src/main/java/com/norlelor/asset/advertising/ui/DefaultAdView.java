/*
 * Shows one banner at a time from its child views and animates each switch with a transition
 * picked by the view-mode string given at construction. Banners are added with addAdView and
 * chosen with setCurrentView, which sets the animation pair just before changing the shown child.
 */
package com.norlelor.asset.advertising.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ViewAnimator;

import com.norlelor.asset.advertising.models.TranslateAnimationFactory;

public class DefaultAdView extends ViewAnimator{
    
    private int mCurrentId = 0;
    
    private String mViewMode;
    
    private static final String VIEW_MODE_TIMERED_FADE_IN_OUT = "TIMERED_FADE_IN_OUT";
    
    private static final String VIEW_MODE_TIMERED_SWIPEABLE = "TIMERED_SWIPEABLE";
    
    private static final String VIEW_MODE_TIMERED_FLIPPABLE = "TIMERED_FLIPPABLE";
  
    
    /**
     * The mode must not be null, because set2dAnimation calls equals on it at the first switch.
     */
    public DefaultAdView(Context context, String viewMode) {
        super(context);      
        mViewMode = viewMode;
    }
    
    public void addAdView(View bannerView,int index){
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        addView(bannerView, index, lp);
    }
    
    /**
     * Asking for the index already shown does nothing, so no animation plays; mCurrentId starts at
     * 0, matching the child a ViewAnimator shows first.
     */
    public void setCurrentView(int id){
        if( id != mCurrentId ){
            // Animations are set before setDisplayedChild because the switch uses whatever in/out
            // animations are set at that moment.
            set2dAnimation();
            setDisplayedChild(id);
            mCurrentId = id;
        }
       
    }

    private void set2dAnimation() {
        if(mViewMode.equals(VIEW_MODE_TIMERED_FADE_IN_OUT)){           
            setInAnimation(TranslateAnimationFactory.fadeIn());
            setOutAnimation(TranslateAnimationFactory.fadeOut());
        }
        else if(mViewMode.equals(VIEW_MODE_TIMERED_SWIPEABLE)){
            setInAnimation(TranslateAnimationFactory.pushLeftIn());
            setOutAnimation(TranslateAnimationFactory.pushLeftOut());
        }
        else if( mViewMode.equals(VIEW_MODE_TIMERED_FLIPPABLE)){
            setInAnimation(TranslateAnimationFactory.hyperspaceIn());
            setOutAnimation(TranslateAnimationFactory.hyperspaceOut());
        }else{
            setInAnimation(TranslateAnimationFactory.fadeIn());
            setOutAnimation(TranslateAnimationFactory.fadeOut());
        }
    } 
    
}
