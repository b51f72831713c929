/*
 * Builds a vertically scrolling column of tagged banner views and styled text labels. Clicks on a
 * banner are turned into its stored index and passed to one optional listener. Items appear in the
 * order they are added.
 */
package com.norlelor.asset.advertising.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * A vertical scroll view for showing banners and labels.
 */
public class VerticalListView extends ScrollView {

    private LinearLayout mViewContainer;
    /**
     * Shared by every banner so that one listener serves all of them; the index comes from the
     * view's tag rather than from its position in the column.
     */
    private OnClickListener mClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (null != mOnBannerClickListener) {
                // The tag is the boxed int stored by addAdView, so the index reported is the one
                // the caller chose, not the child's position.
                mOnBannerClickListener.onBannerClick((Integer) v.getTag());
            }
        }
    };

    public interface OnVerticalBannerClickListener {
        public void onBannerClick(int index);
    }

    public interface OnVerticalBannerLongClickListener {
        public void onBannerLongClick(int index);
    }

    /**
     * While null, banner clicks are ignored.
     */
    private OnVerticalBannerClickListener mOnBannerClickListener = null;

    public VerticalListView(Context context) {
        super(context);
        mViewContainer = new LinearLayout(context);
        mViewContainer.setOrientation(LinearLayout.VERTICAL);
        // Only this constructor hides the scroll bars; the XML constructor leaves them as the
        // attributes set them.
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        // A ScrollView holds a single direct child, so every banner and label goes into this
        // LinearLayout instead.
        addView(mViewContainer);
    }

    public VerticalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mViewContainer = new LinearLayout(context);
        mViewContainer.setOrientation(LinearLayout.VERTICAL);
        addView(mViewContainer);
    }

    public void addAdView(View bannerView, int bannerIndex) {
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The 5-pixel bottom padding spaces banners apart; it replaces any padding the view
        // already had.
        bannerView.setPadding(0, 0, 0, 5);
        bannerView.setTag(bannerIndex);
        mViewContainer.addView(bannerView, lp);
        bannerView.setOnClickListener(mClickListener);
    }

    public void setVerticalBannerClickListener(OnVerticalBannerClickListener l) {
        mOnBannerClickListener = l;
    }

    /**
     * Labels get no tag and no click listener, so only banners report clicks.
     */
    public void addLabelView(TextView textView, int fontColor) {
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textView.setPadding(0, 10, 0, 10);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(fontColor);
        textView.setTypeface(null, Typeface.BOLD);
        // With a plain float the size is taken in scaled pixels, so 22 follows the user's font
        // scale.
        textView.setTextSize(22);
        textView.setVisibility(VISIBLE);
        mViewContainer.addView(textView, lp);
    }
}
