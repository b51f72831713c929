package com.norlelor.asset.retailapp.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.norlelor.asset.retailapp.R;

public class ExpandableTextView extends TextView {
	
	@SuppressWarnings("unused")
	private static final String TAG = "ExpandableTextView";
	
	private boolean mExpanded = false;
	private boolean mFirstDraw = true;
	private int mMaxlines;
	/**
	 * Drawable resources used as the bottom indicator, shown for collapsed (more) and expanded
	 * (less) text.
	 */
	private int mMore = R.drawable.ic_arrow_down;
	private int mLess = R.drawable.ic_arrow_up;

	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public ExpandableTextView(final Context context) {
		super(context);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleExpand();
			}
		});
	}
	
    /**
     * Constructor
     * 
     * @param context
     * @param attrs
     */
	public ExpandableTextView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleExpand();
			}
		});
	}
	
    /**
     * Constructor
     * 
     * @param context
     * @param attrs
     * @param defStyle
     */
	public ExpandableTextView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleExpand();
			}
		});
	}
	
	/**
	 * Overridden to keep max line count as instance variable.
	 * 
	 * @param maxlines
	 */
	@Override
	public void setMaxLines(final int maxlines) {
		super.setMaxLines(maxlines);
		// The collapsed limit is remembered because toggleExpand overwrites the real limit through
		// super.setMaxLines.
		mMaxlines = maxlines;
	}
	
	/**
	 * Returns true if text is expanded, false if not.
	 * 
	 * @return true if text is expanded
	 */
	public boolean isExpanded() {
		return mExpanded;
	}
	
	/**
	 * Toggles text expansion state when triggered by a click.
	 */
	public void toggleExpand() {
		// Toggling does nothing unless the text is longer than the collapsed limit. Line count is
		// only known after layout.
		if (mMaxlines > 0 && getLineCount() > mMaxlines) {
			if (!mExpanded) {
				setLessIcon();
				// Calling super here leaves mMaxlines unchanged, so collapsing can restore it.
				super.setMaxLines(getLineCount());
				mExpanded = true;
			} else {
				setMoreIcon();
				super.setMaxLines(mMaxlines);
				mExpanded = false;
			}
		}
	}
	
	/**
	 * Overriden to enable recalculation of required expand/collapse action when text is changed. 
	 *
	 * @param text
	 * @param type
	 */
	@Override
	public void setText(CharSequence text, TextView.BufferType type) {
		super.setText(text, type);
		// Forces draw to re-evaluate the icon and collapse state for the new text.
		mFirstDraw = true;
	}
	
	/**
	 * Overridden to enable automatic detection of required expand/collapse (implemented in draw since 
	 * this is the first time we know the number of lines TextView has internally).
	 * 
	 * @param canvas
	 */
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		
		// This check runs once per text change, after the first draw, because that is when the
		// line count is first known. Setting icons or max lines here causes another layout pass.
		if (mFirstDraw) {
			if (mMaxlines > 0) {
				if (getLineCount() > mMaxlines) {
					setMoreIcon();
					super.setMaxLines(mMaxlines);
					mExpanded = false;
				} else {
					setNoIcon();
					mExpanded = false;
				}
			}
			mFirstDraw = false;
		}
	}
	
	/**
	 * Sets drawable to indicate that more text is available.
	 */
	private void setMoreIcon() {
		Drawable bottom = getContext().getResources().getDrawable(mMore);
		setCompoundDrawablesWithIntrinsicBounds(null, null, null, bottom);
	}
	
	/**
	 * Sets drawable to indicate that the text can be collapsed.
	 */
	private void setLessIcon() {
		Drawable bottom = getContext().getResources().getDrawable(mLess);
		setCompoundDrawablesWithIntrinsicBounds(null, null, null, bottom);
	}
	
	/**
	 * Removes any drawables.
	 */
	private void setNoIcon() {
		setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
	}
}
