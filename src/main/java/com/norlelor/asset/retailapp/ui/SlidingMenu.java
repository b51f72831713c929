/*
 * Wraps a SlidingDrawer inflated from a layout into a reusable view that shows a menu's titles as
 * tappable rows. The constructor reads styled attributes and passes each through a setter, then
 * wires open, close and touch listeners around one shared Timer. Opening starts an optional
 * auto-close timer, while closing or touching the scrolling content cancels it. setMenu builds the
 * rows from a Menu, and taps go to the listener set through setOnMenuItemClickListener.
 */
package com.norlelor.asset.retailapp.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.norlelor.asset.retailapp.R;

import java.util.Timer;
import java.util.TimerTask;

public class SlidingMenu extends RelativeLayout {

	private static final String TAG = "SlidingMenu";

	protected SlidingDrawer mDrawer = null;
	protected Timer mTimer = null;
	protected Button mHandle = null;
	/**
	 * Auto-close delay in milliseconds, handed to Timer.schedule; 0 turns the auto-close off.
	 */
	protected long mCloseDelay = 0;
	/**
	 * The handle text and background resource ids are kept so that hideHandle(false) can put them
	 * back after the drawer closes.
	 */
	protected int mHandleText = 0;
	protected int mHandleBackground = 0;
	protected int mContentBackground = 0;
	/**
	 * Item styling is read only when setMenu builds rows, so changing it later does not restyle
	 * rows already added.
	 */
	protected int mItemBackground = 0;
	protected LinearLayout mContent = null;
	protected MenuItem.OnMenuItemClickListener mListener = null;
	protected float mItemTextSize = 0;
	protected int mItemTextColor = 0;
	/**
	 * Screen density, used to turn the fixed 33dp row height into pixels.
	 */
	private float mDensity;

	public SlidingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this view as root attaches the layout's drawer and handle as children,
		// which the findViewById lookups below rely on.
		inflater.inflate(R.layout.sliding_menu, this);

		DisplayMetrics dm = getResources().getDisplayMetrics();
		mDensity = dm.density;

		mDrawer = (SlidingDrawer) findViewById(R.id.drawer);
		mHandle = (Button) findViewById(R.id.handle);
		// Absent attributes fall back to 0 or black; a 0 resource id given to
		// setBackgroundResource leaves no background.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingMenu);

		setHandleText(a.getResourceId(R.styleable.SlidingMenu_menuHandleText, 0));
		setHandleTextSize(a.getDimensionPixelSize(R.styleable.SlidingMenu_menuHandleTextSize, 0));
		setHandleTextColor(a.getColor(R.styleable.SlidingMenu_menuHandleTextColor, Color.BLACK));
		setHandleBackgroundResource(a.getResourceId(R.styleable.SlidingMenu_menuHandleBackground, 0));
		setContentBackgroundResource(a.getResourceId(R.styleable.SlidingMenu_menuContentBackground, 0));
		setCloseDelay(a.getInt(R.styleable.SlidingMenu_menuCloseDelay, 0));
		setItemTextSize(a.getDimensionPixelSize(R.styleable.SlidingMenu_menuItemTextSize, 0));
		setItemTextColor(a.getColor(R.styleable.SlidingMenu_menuItemTextColor, Color.BLACK));
		setItemBackgroundResource(a.getResourceId(R.styleable.SlidingMenu_menuItemBackground, 0));

		mDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {

			@Override
			public void onDrawerOpened() {
				// While the drawer is open, the handle keeps its place but shows no background or
				// text.
				hideHandle(true);
				
				// The cast requires the drawer content to be a ScrollView; resetting it to the top
				// makes each opening start at the first row.
				ScrollView scroller = (ScrollView) mDrawer.getContent();
				scroller.scrollTo(0, 0);

				if(mCloseDelay != 0) {
					// A new Timer is made on each opening because a cancelled Timer cannot
					// schedule again.
					mTimer = new Timer();
					mTimer.schedule(new CloseTimerTask(), mCloseDelay);
				}
			}
		});

		mDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {

			@Override
			public void onDrawerClosed() {
				hideHandle(false);
				// Both a manual close and a timer close end here, and this stops any pending
				// auto-close.
				if(mTimer != null) {
					mTimer.cancel();
					mTimer = null;
				}
			}
		});

		mContent = (LinearLayout) findViewById(R.id.content_menu);

		// Any touch on the menu content cancels the automatic close
		ScrollView scroller = (ScrollView) mDrawer.getContent();
		scroller.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(mTimer != null) {
					mTimer.cancel();
					mTimer = null;
				}
				// Returning false leaves the event to the ScrollView, so scrolling still works
				// after the timer is cancelled.
				return false;
			}
		});

	}

	public void setCloseDelay(long delay) {
		mCloseDelay = delay;
	}

	public boolean isOpened() {
		return mDrawer.isOpened();
	}

	public void open() {
		mDrawer.animateOpen();
	}

	public void close() {
		mDrawer.animateClose();
	}

	/**
	 * true blanks the handle; false restores the stored background and text.
	 */
	private void hideHandle(boolean value) {
		if(value) {
			mHandle.setBackgroundColor(Color.TRANSPARENT);
			mHandle.setText("");
		}
		else {
			mHandle.setBackgroundResource(mHandleBackground);
			mHandle.setText(mHandleText);
		}
	}

	public void setHandleBackgroundResource(int resid) {
		mHandleBackground = resid;
		mHandle.setBackgroundResource(mHandleBackground);
	}

	public void setHandleText(int resid) {
		mHandleText = resid;
		mHandle.setText(mHandleText);
	}

	public void setContentBackgroundResource(int resid) {
		mContentBackground = resid;
		mDrawer.getContent().setBackgroundResource(mContentBackground);
	}

	public void setHandleTextSize(float size) {
		mHandle.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}

	public void setHandleTextColor(int color) {
		mHandle.setTextColor(color);
	}

	public void setItemTextSize(float size) {
		mItemTextSize = size;
	}

	public void setItemTextColor(int color) {
		mItemTextColor = color;
	}

	public void setItemBackgroundResource(int resid) {
		Log.d(TAG, "setItemBackgroundResource " + resid);
		mItemBackground = resid;
	}

	/**
	 * Appends one row per item that has a non-empty title, so calling this again adds rows after
	 * the existing ones.
	 */
	public void setMenu(Menu menu) {
		int nbrOfItems = menu.size();
		for(int i = 0; i < nbrOfItems; i++) {
			MenuItem menuItem = menu.getItem(i);
			// Items with an empty title get neither a row nor a divider.
			if(!menuItem.getTitle().equals("")) {
				TextView item = new TextView(getContext());
				// The size was stored in pixels by getDimensionPixelSize, hence COMPLEX_UNIT_PX.
				item.setTextSize(TypedValue.COMPLEX_UNIT_PX, mItemTextSize);
				item.setTextColor(mItemTextColor);
				item.setGravity(Gravity.CENTER);
				item.setText(menuItem.getTitle());
				// Row height is 33dp in pixels; at density 2.0 that is 66 px.
				item.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, (int)(33*mDensity)));
				item.setBackgroundResource(mItemBackground);
				// The MenuItem is stored in the view's tag so the click handler can recover which
				// item was tapped.
				item.setTag(menuItem);
				item.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						MenuItem menuItem = (MenuItem) v.getTag();
						// The tapped item goes to the listener only when one is set; nothing else
						// happens on a click.
						if(mListener != null && mListener.onMenuItemClick(menuItem) == true) {
						}
					}
				});
				mContent.addView(item);

				// A divider follows each row except at the last menu index; the 5 margins are raw
				// pixels.
				if(i < nbrOfItems - 1) {
					ImageView divider = new ImageView(getContext());
					divider.setImageResource(R.drawable.divider_line_menu);
					LinearLayout.LayoutParams layoutParams =  new LinearLayout.LayoutParams(
		                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
					layoutParams.setMargins(0, 5, 0, 5);
					divider.setLayoutParams(layoutParams);
		            mContent.addView(divider);
				}
			}
		}
	}

	public void setOnMenuItemClickListener(MenuItem.OnMenuItemClickListener listener) {
		mListener = listener;
	}

	private class CloseTimerTask extends TimerTask {

		@Override
		public void run() {
			// TimerTask runs on the timer's background thread, so the close is posted to the
			// view's UI thread.
			post(new Runnable() {

				@Override
				public void run() {
					mDrawer.animateClose();
				}
			});
		}

	}
}
