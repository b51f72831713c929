package com.norlelor.asset.retailapp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norlelor.asset.retailapp.R;

/**
 * ActionBar view to create custom action bar
 */
public class ActionBar extends RelativeLayout {
	//***********************************************
	// Data member
	//***********************************************
	/**
	 * The title text
	 */
	protected TextView mTitle = null;
	/**
	 * ImageView to show a image instead of title
	 */
	protected ImageView mTitleImage = null;
	/**
	 * Icon ImageView
	 */
	protected ImageView mIcon = null;
	/**
	 * ImageView of action 1
	 */
	protected ImageView mAction1 = null;
	/**
	 * ImageView of action 2
	 */
	protected ImageView mAction2 = null;
	/**
	 * Action more ImageView
	 */
	protected ImageView mActionMore = null;
	
	//***********************************************
	// Constructor
	//***********************************************
	/**
	 * Constructor, initial basic layout for action bar
	 * 
	 * @param context the context UI to show on
	 * @param attrs the xml attribute set
	 */
	public ActionBar(Context context, AttributeSet attrs) {
		// Inflates the bar layout into this view itself, so every find below needs action_bar to
		// contain those ids.
		super(context, attrs);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.action_bar, this);
		
		mTitle = (TextView) findViewById(R.id.action_bar_view_title);
		mTitleImage = (ImageView) findViewById(R.id.action_bar_view_image);
		mIcon = (ImageView) findViewById(R.id.action_bar_view_icon);
		// The icon is set here whatever the XML says; setIcon replaces it.
		mIcon.setImageResource(R.drawable.icon);
		mAction1 = (ImageView) findViewById(R.id.action_bar_action_1);
		mAction2 = (ImageView) findViewById(R.id.action_bar_action_2);
		mActionMore = (ImageView) findViewById(R.id.action_bar_action_more);
	}
	
	//***********************************************
	// Method
	//***********************************************
	/**
	 * Set the text of title TextView in action bar
	 * 
	 * @param title the text of title TextView
	 */
	public void setTitle(CharSequence title) {
		// Shows the text title and hides the image, as setTitle(int) does.
		mTitle.setText(title);
		mTitle.setVisibility(VISIBLE);
		mTitleImage.setVisibility(View.GONE);
	}
	
	/**
	 * Set the string shown in title TextView
	 * 
	 * @param resId the id presents the string shown in title TextView
	 */
	public void setTitle(int resId) {
		// Shows the text title and hides the image, the reverse of setTitleImage.
		mTitle.setText(resId);
		mTitle.setVisibility(VISIBLE);
		mTitleImage.setVisibility(View.GONE);
	}
	
	public void setTitleImage(int resId) {
		// Title text and title image are kept mutually exclusive; this shows the image and hides
		// the text.
		mTitleImage.setImageResource(resId);
		mTitleImage.setVisibility(View.VISIBLE);
		mTitle.setVisibility(View.GONE);
	}
	
	/**
	 * Get the displaying text of title shown in TextView
	 * 
	 * @return the displaying text of title shown in TextView
	 */
	public CharSequence getTitle() {
		return mTitle.getText();
	}
	
	/**
	 * Set icon of ImageView
	 * @param resId the resource id of icon image
	 */
	public void setIcon(int resId) {
		mIcon.setImageResource(resId);
		mIcon.setVisibility(VISIBLE);
	}
	
	/**
	 * Set icon of action 1
	 * @param resId the resource id of icon image
	 */
	public void setAction1(int resId) {
		mAction1.setImageResource(resId);
		mAction1.setVisibility(VISIBLE);
	}
	
	/**
	 * Set icon of action 2
	 * @param resId the resource id of icon image
	 */
	public void setAction2(int resId) {
		mAction2.setImageResource(resId);
		mAction2.setVisibility(VISIBLE);
	}
	
	/**
	 * Set icon of action more
	 * @param resId the resource id of icon image
	 */
	public void setActionMore(int resId) {
		mActionMore.setImageResource(resId);
		mActionMore.setVisibility(VISIBLE);
	}
	
	/**
	 * Set action 1 enabled or not
	 * @param b true means enable it
	 */
	public void setAction1Enabled(boolean b) {
		// Enabled state and visibility move together: a disabled action is also removed from
		// layout with GONE, not just greyed out.
		mAction1.setEnabled(b);
		if (b) {
			mAction1.setVisibility(VISIBLE);
		}
		else {
			mAction1.setVisibility(GONE);
		}
	}
	
	/**
	 * Set action 2 enabled or not
	 * @param b true means enable it
	 */
	public void setAction2Enabled(boolean b) {
		mAction2.setEnabled(b);
		if (b) {
			mAction2.setVisibility(VISIBLE);
		}
		else {
			mAction2.setVisibility(GONE);
		}
	}
	
	/**
	 * Set action more enabled or not
	 * @param b true means enable it
	 */
	public void setActionMoreEnabled(boolean b) {
		// The enabled flag is what BaseActivity checks before opening the options menu, so
		// disabling here also blocks the menu.
		mActionMore.setEnabled(b);
		if (b) {
			mActionMore.setVisibility(VISIBLE);
		}
		else {
			mActionMore.setVisibility(GONE);
		}
	}
	
	/**
	 * Get action more enabled state
	 * @return true if enable
	 */
	public boolean getActionMoreEnabled() {
		// Reports only the enabled flag, not visibility, though the setter keeps both in step.
		return mActionMore.isEnabled();
	}
}
