/*
 * Shows a profile screen with three tabs, each swapping one of three pre-inflated pages into a
 * single container. onCreate loads the layout and four colors, then calls initUI. initUI inflates
 * the pages, shows the first one and wires each tab button to replace the container's content and
 * recolor all three buttons. The color fields must be set before initUI runs, because the click
 * handlers read them.
 */
package com.norlelor.asset.retailapp;

import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.norlelor.asset.retailapp.ui.BaseActivity;

public class ProfileAct extends BaseActivity
{
    private Button mTab1, mTab2, mTab3;
    private View mView1, mView2, mView3;
    private LinearLayout mContents;
    private LinearLayout.LayoutParams mParam;
    private LayoutInflater mInflater;
    /**
     * Read once in onCreate; the selected tab gets this background with mBlack text, and the
     * others get mNormalColor with mWhite text.
     */
    private int mSelectColor;
    private int mNormalColor;
    private int mWhite;
    private int mBlack;

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
	super.onCreate( savedInstanceState );
	// Must come before setContentView, because Android rejects window feature requests once
	// content has been added.
	requestWindowFeature( Window.FEATURE_NO_TITLE );
	setContentView( R.layout.profile );
	getWindow().setFormat( PixelFormat.RGBA_8888 );
	mSelectColor = getResources().getColor( R.color.tab_selected );
	mNormalColor = getResources().getColor( R.color.tab_normal );
	mWhite = getResources().getColor( R.color.white_text );
	mBlack = getResources().getColor( R.color.black_text );
	initUI();
    }

    private void initUI()
    {
	// MATCH_PARENT on both sides, so the shown page fills the container.
	mParam = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT );
	mInflater = LayoutInflater.from( ProfileAct.this );
	// Each page is inflated once with no parent and reused, so switching tabs keeps a page's view
	// state instead of rebuilding it; its layout comes from mParam when added.
	mView1 = mInflater.inflate( R.layout.personal, null );
	mView2 = mInflater.inflate( R.layout.bonus, null );
	mView3 = mInflater.inflate( R.layout.settings, null );
	mContents = (LinearLayout) findViewById( R.id.pro_contents );
	mContents.removeAllViews();
	mContents.addView( mView1, mParam );
	mTab1 = (Button) findViewById( R.id.pro_tabBtn1 );
	mTab2 = (Button) findViewById( R.id.pro_tabBtn2 );
	mTab3 = (Button) findViewById( R.id.pro_tabBtn3 );
	mTab1.setOnClickListener( new View.OnClickListener()
	{
	    public void onClick( View v )
	    {
		// Clearing first detaches the current page, since a view can have only one parent;
		// re-adding a page still attached would throw.
		mContents.removeAllViews();
		mContents.addView( mView1, mParam );
		// All three buttons are recolored on every click, so the previous selection is reset
		// whichever tab was active.
		mTab1.setBackgroundColor( mSelectColor );
		mTab1.setTextColor( mBlack );
		mTab2.setBackgroundColor( mNormalColor );
		mTab2.setTextColor( mWhite );
		mTab3.setBackgroundColor( mNormalColor );
		mTab3.setTextColor( mWhite );
	    }
	} );

	mTab2.setOnClickListener( new View.OnClickListener()
	{
	    public void onClick( View v )
	    {
		mContents.removeAllViews();
		mContents.addView( mView2, mParam );
		mTab1.setBackgroundColor( mNormalColor );
		mTab1.setTextColor( mWhite );
		mTab2.setBackgroundColor( mSelectColor );
		mTab2.setTextColor( mBlack );
		mTab3.setBackgroundColor( mNormalColor );
		mTab3.setTextColor( mWhite );
	    }
	} );

	mTab3.setOnClickListener( new View.OnClickListener()
	{
	    public void onClick( View v )
	    {
		mContents.removeAllViews();
		mContents.addView( mView3, mParam );
		mTab1.setBackgroundColor( mNormalColor );
		mTab1.setTextColor( mWhite );
		mTab2.setBackgroundColor( mNormalColor );
		mTab2.setTextColor( mWhite );
		mTab3.setBackgroundColor( mSelectColor );
		mTab3.setTextColor( mBlack );
	    }
	} );
    }
}
