/*
 * Adds a sliding-menu home screen on top of the shared main logic. The options menu is inflated
 * once into the SlidingMenu, and its item clicks are sent to the inherited launchers. After the
 * location sync completes, a timer opens the menu after a delay unless it is already open. Any key
 * release, back press or destruction cancels that timer. Back presses and touches close an open
 * menu first, and destruction also clears the SettingAct preferences.
 */
package com.norlelor.asset.retailapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;

import com.norlelor.asset.retailapp.ui.SlidingMenu;
import com.norlelor.asset.retailapp.utils.ActivityManagerUtil;
import com.norlelor.asset.retailapp.utils.TNSUtils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Main activity.
 * 
 */
public class CoverMainAct extends BaseMainAct implements MenuItem.OnMenuItemClickListener {
    /**
     * Delay in milliseconds before the menu opens by itself after the sync finishes.
     */
    private static final int MENU_AUTO_OPEN_DELAY = 3000;
    private static final String TAG = "CoverMainAct";
    private SlidingMenu mMenu = null;
    private Menu mOptionsMenu = null;
    /**
     * A java.util.Timer cannot be used again once cancelled, so the first key release or back
     * press ends auto-opening for this activity.
     */
    private Timer mTimer = new Timer();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cover_main);
        ActivityManagerUtil.addCurrentActivity(this);

        mActionBar.setTitleImage(R.drawable.image_logo);
        mMenu = (SlidingMenu) findViewById(R.id.sliding_menu);
        mMenu.setOnMenuItemClickListener(this);
        TNSUtils tnsUtils = TNSUtils.getInstance(this);
        tnsUtils.initializeNotification();

        if (tnsUtils.isNetworkAvailable()) {
            // Register notification
            tnsUtils.registerTNS(getResources().getBoolean(R.bool.cfg_tns_register));
        }

        // Asks for the options menu so that onCreateOptionsMenu runs and fills the sliding menu.
        openOptionsMenu();

        /*
         * Display metrics
         */
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        Log.d(TAG, "Display " + metrics.widthPixels + "x" + metrics.heightPixels + "@"
                + metrics.density);
        Log.d(TAG, "Display " + metrics.xdpi + "x" + metrics.ydpi + "@" + metrics.densityDpi);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mTimer.cancel();
        ActivityManagerUtil.removeCurrentActivity(this);
        ActivityManagerUtil.clearList();
        SharedPreferences pref = getSharedPreferences("SettingAct", Context.MODE_PRIVATE);
        // Clears every value in the SettingAct preferences file when this screen is destroyed.
        pref.edit().clear().commit();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates and hands the menu to the SlidingMenu only once; returning false keeps the
        // system options panel from showing, so the sliding menu stands in for it.
        if (mOptionsMenu == null) {
            MenuInflater menuInflater = getMenuInflater();
            menuInflater.inflate(R.menu.main_menu, menu);
            mMenu.setMenu(menu);
            mOptionsMenu = menu;
        }
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        mTimer.cancel();
        // The hardware menu key toggles the sliding menu instead of the system panel.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (!mMenu.isOpened()) {
                mMenu.open();
            } else {
                mMenu.close();
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        mTimer.cancel();
        // Back first closes an open menu; only with the menu closed does it reach the base
        // handler, which clears the catalog data and leaves.
        if (mMenu.isOpened()) {
            mMenu.close();
        } else {
            // Exit only when menu is not opened.
            super.onBackPressed();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mMenu.isOpened()) {
            mMenu.close();
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onLocationsLoaded(boolean result) {
        // Example: a sync that finishes with the menu closed and the timer never cancelled opens
        // the menu 3000 ms later.
        if (!mMenu.isOpened()) {
            try {
                // schedule throws IllegalStateException once the timer is cancelled, which the
                // catch absorbs.
                mTimer.schedule(new OpenMenuTask(), MENU_AUTO_OPEN_DELAY);
            } catch (Exception e) {
                // timer may already be cancelled.
            }
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
        case R.id.menu_special_offers:
            launchSpecialOffers(null);
            result = true;
            break;

        case R.id.menu_product_catalog:
            launchProductCatalog(null);
            result = true;
            break;

        case R.id.menu_shopping_list:
            launchShoppingList(null);
            result = true;
            break;

        case R.id.menu_store_locator:
            launchStoreLocator(null);
            result = true;
            break;

        case R.id.menu_feedback:
            launchFeedback(null);
            result = true;
            break;

        case R.id.menu_setting:
            launchSettingView(null);
            result = true;
            break;

        case R.id.menu_store_list:
            launchStoreList(null);
            result = true;
            break;
        case R.id.menu_profiling:
            launchProfile(null);
            result = true;
            break;

        default:
            break;
        }
        return result;
    }

    private class OpenMenuTask extends TimerTask {
        /**
         * Created when the task is built in onLocationsLoaded, which is called from the broadcast
         * receiver on the main thread, so posts run on the UI thread.
         */
        private Handler mHandler = new Handler();

        @Override
        public void run() {
            // TimerTask.run executes on the timer's own thread, so opening the menu is posted to
            // the UI thread instead.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked again because the user may have opened the menu during the delay.
                    if (!mMenu.isOpened()) {
                        mMenu.open();
                    }
                }
            });
        }
    }
}
