package com.norlelor.asset.retailapp.ui;

import android.os.Bundle;
import android.view.View;

import com.google.android.maps.MapActivity;
import com.norlelor.asset.retailapp.R;
import com.norlelor.asset.retailapp.ServerConfig;
import com.norlelor.asset.retailapp.utils.Cache;
import com.norlelor.statistics.module.Statistics;
import com.norlelor.statistics.util.General;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;

/**
 * Map activity version of the base class with the same statistics and action bar wiring; the
 * statistics server URL comes from the setting cfg_base_url_pr.
 */
public abstract class BaseMapActivity extends MapActivity {
	//***********************************************
	// Data member
	//***********************************************
	/**
	 * Cache object
	 */
	protected Cache mCache = null;
	/**
	 * Stats object
	 */
	protected Statistics mStatistics = null;
	/**
	 * Action bar of this activity
	 */
	protected ActionBar mActionBar = null;
	
	//***********************************************
	// Method
	//***********************************************
	/**
	 * Initiate cache and statistics of activity
	 */
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);
		mCache = Cache.getInstance(getApplicationContext());
		
		//add code for stats
		mStatistics = Statistics.getInstance();
		mStatistics.setContext(getApplicationContext());
		// 1800 seconds is a 30 minute session.
		mStatistics.setDefaultSessionTime(1800);
		mStatistics.setAuthenticationMode("BASIC_ACCESS");
		mStatistics.setUDID(General.getUdid(this));
		mStatistics.setUserAgentInformation(General.getUserAgent(this, this.getString(R.string.app_name)));
		mStatistics.setUsername(ServerConfig.getUsername(this.getString(R.string.cfg_username)));
		mStatistics.setPassword(ServerConfig.getPassword(this.getString(R.string.cfg_password)));
		// Fails with NumberFormatException if cfg_cid is not numeric.
		mStatistics.setCID(Integer.parseInt(this.getString(R.string.cfg_cid)));
		// Reads the setting itself, as no BaseActivity may have run yet in this process.
		mStatistics.setServerAddress(getString(R.string.cfg_base_url_pr));
		mStatistics.setForegroundFlag(true);
		//end
		
	}
	@Override
	protected void onResume() { 
		// Only a resume after onPause begins a new tracked session.
		super.onResume();
		
		//add code for stats
		if(mStatistics.getForegroundFlag() == true) {
		} else {
			// code to reset the sessiontime

			mStatistics.setForegroundFlag(true);
			
			// Session tracking does network work, so it runs on a separate thread; errors are only
			// printed.
			Thread thread = new Thread(new Runnable(){
			    @Override
			    public void run() {
					try {
						mStatistics.startSessionTracking();
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
			    }
			});

			thread.start();			
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		//add code for stats
		mStatistics.setForegroundFlag(false);
		//end
		
	}
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// The layout must contain an ActionBar with id action_bar, otherwise mActionBar is null.
		mActionBar = (ActionBar) findViewById(R.id.action_bar);
	}

	//***********************************************
	// Event handler
	//***********************************************
	/**
	 * Action more button onclicked event handler
	 * 
	 * @param view the View object be clicked
	 */
	public void onActionMoreClicked( View view ) {
		if ( mActionBar.getActionMoreEnabled() ) {
			openOptionsMenu();
		}
	}
	
	/**
	 * Action 1 button onclicked event handler
	 * 
	 * @param view the View object be clicked
	 */
	public void onAction1Clicked( View view ) {
		
	}
	
	/**
	 * Action 2 button onclicked event handler
	 * 
	 * @param view the View object be clicked
	 */
	public void onAction2Clicked( View view ) {}
}
