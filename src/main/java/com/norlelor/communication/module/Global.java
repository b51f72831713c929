/*
 * Static helpers that build identification values for requests: the telephony device ID, and a
 * user-agent string made of app name, installed version, Android release and a tablet-or-mobile
 * label taken from the screen diagonal in inches.
 */
package com.norlelor.communication.module;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

public class Global {

	private static final String TABLET_TYPE = "tablet";
	private static final String MOBILE_TYPE = "mobile";
    public static final String AuthenticationMode_BASIC = "BASIC_ACCESS";
    public static final String AuthenticationMode_NONE = "NONE";
	/**
	 * Diagonal in whole inches at or above which the device counts as a tablet.
	 */
	private static final int DEVICE_SIZE = 6;
	
	
	// ************************************************************************************
	// * it will return unique device id (IMEI no. for GSM Phones)
	// ************************************************************************************
	public static String getUdid(Context context) {
		
		TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tManager.getDeviceId();
	}
	
	// ************************************************************************************
	// * it will return the user agent string
	// * Format: app/version (Android; platform-version; deviceType)
	// ************************************************************************************
	public static String getUserAgent(Context context, String app_name) {
		
		String userAgent = app_name;
		
		// Fallback used when the package lookup fails.
		String installedVersion = "1.0";
	    try {
			installedVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	    userAgent += "/" + installedVersion;
	    // Example: app "Retail", version "2.3", release "9" and a tablet give "Retail/2.3
	    // (Android; 9; tablet)".
	    userAgent += " (Android; "+ Build.VERSION.RELEASE +"; " + getDeviceType(context) + ")";
	    
		return userAgent;
	}
	
	// ************************************************************************************
	// * it will return the device type, whether the device is tablet or mobile
	// ************************************************************************************
	private static String getDeviceType(Context context){
		DisplayMetrics dm = context.getApplicationContext().getResources().getDisplayMetrics();

		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;
		float xdpi = dm.xdpi;
		float ydpi = dm.ydpi;

		// Pixels divided by dots per inch give each side in inches.
		double x = screenWidth / xdpi;
		double y = screenHeight / ydpi;
		double z = Math.sqrt(x * x + y * y);

		// Adding 0.1 before truncating raises diagonals within 0.1 of the next whole inch: 5.95
		// becomes 6 (tablet), while 5.85 stays 5 (mobile).
		int size = (int) (0.1 + z);

		if (size >= DEVICE_SIZE) 
			return TABLET_TYPE;
		else 
			return MOBILE_TYPE;

	}


}
