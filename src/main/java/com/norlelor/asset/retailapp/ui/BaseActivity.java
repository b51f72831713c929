package com.norlelor.asset.retailapp.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.norlelor.asset.retailapp.R;
import com.norlelor.asset.retailapp.ServerConfig;
import com.norlelor.asset.retailapp.utils.Cache;
import com.norlelor.statistics.module.Statistics;
import com.norlelor.statistics.util.General;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;

/**
 * Base for plain activities: fills the shared server URLs, wires cache and statistics, and tracks
 * the action bar after setContentView.
 */
public abstract class BaseActivity extends Activity {
	//***********************************************
	// Data member
	//***********************************************
	/**
	 * Application base URL
	 * 
	 * */
	public static String BASE_URL = "";
	/**
	 * feedback URL
	 */
	public static String FEEDBACK_URL = "";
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
	 * Initiate server addresses, cache and statistics of activity
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before the statistics setup because BASE_URL is passed to setServerAddress
		// below.
		initialServerAddress();
		mCache = Cache.getInstance(getApplicationContext());
		
		
		//add code for stats
		mStatistics = Statistics.getInstance();
		mStatistics.setContext(getApplicationContext());
		// Session time in seconds: 1800 is 30 minutes.
		mStatistics.setDefaultSessionTime(1800);
		mStatistics.setAuthenticationMode("BASIC_ACCESS");
		mStatistics.setUDID(General.getUdid(this));
		mStatistics.setUserAgentInformation(General.getUserAgent(this, this.getString(R.string.app_name)));
		
		mStatistics.setUsername(ServerConfig.getUsername(this.getString(R.string.cfg_username)));
		mStatistics.setPassword(ServerConfig.getPassword(this.getString(R.string.cfg_password)));
		// Throws NumberFormatException if the cfg_cid string is not a whole number.
		mStatistics.setCID(Integer.parseInt(this.getString(R.string.cfg_cid)));
		mStatistics.setServerAddress(BASE_URL);
		mStatistics.setForegroundFlag(true);
		//end
		
	}
	@Override
	protected void onResume() { 
		// The foreground flag is cleared in onPause, so a resume after a pause starts a new
		// tracking session while the first resume after onCreate does not.
		super.onResume();
		
		//add code for stats
		if(mStatistics.getForegroundFlag() == true) {
		} else {
			// code to reset the sessiontime

			mStatistics.setForegroundFlag(true);
			
			// Session tracking does network IO, so it runs on its own thread instead of the UI
			// thread; failures are only printed.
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
		// Layouts must include a view with id action_bar of type ActionBar, or the click handlers
		// below fail on a null bar.
		mActionBar = (ActionBar) findViewById(R.id.action_bar);
	}
	
	//***********************************************
	// Event handler
	//***********************************************
	/**
	 * Action more button clicked event handler
	 * 
	 * @param v the View object be clicked
	 */
	public void onActionMoreClicked(View v) {
		if (mActionBar.getActionMoreEnabled()) {
			openOptionsMenu();
		}
	}
	
	/**
	 * Action 1 button clicked event handler
	 * 
	 * @param v the View object be clicked
	 */
	public void onAction1Clicked(View v) {}
	
	/**
	 * Action 2 button clicked event handler
	 * 
	 * @param v the View object be clicked
	 */
	public void onAction2Clicked(View v) {}
	
	private void initialServerAddress(){
		BASE_URL =  getString(R.string.cfg_base_url_pr);
		FEEDBACK_URL = getString(R.string.cfg_feedback_url_pr);
	}
}
