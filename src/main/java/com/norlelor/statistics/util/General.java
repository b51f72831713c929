/*
 * Builds identification strings for HTTP requests: the telephony device ID, and a user agent that
 * joins the app name, the installed package version and the Android release with a mobile or
 * tablet label. The label is chosen from the physical screen diagonal, which is computed from the
 * display's pixel counts and dpi.
 */
package com.norlelor.statistics.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

public class General {
	
	/* ATTRIBUTES */
	
	private final static String MOBILE_TYPE = "mobile";
	private final static String TABLET_TYPE = "tablet";
	
	//Authentication modes
	public final static String AuthenticationMode_BASIC = "BASIC_ACCESS";
	public final static String AuthenticationMode_NONE = "NONE"; 
	
	/**
	 * Diagonal threshold in inches; screens at or above it count as tablets.
	 */
	private final static int DEVICE_SIZE = 6;
	
	
	/* METHODS */

	/**
	 * Get device identification no.
	 */
	public static String getUdid(Context context){
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}
	
	/**
	 * Get correct user agent for http requests.
	 */
	public static String getUserAgent(Context context, String app_name){
		
		String userAgent = app_name;
		
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			userAgent += "/" + info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// When the package cannot be looked up, the version falls back to "1.0".
			userAgent += "/1.0";
		}
		
		// The result looks like "App/2.3 (Android; 13; mobile)".
		userAgent +=  " (Android; " + Build.VERSION.RELEASE + "; " + getDeviceType(context)  + ")";
		
		return userAgent;
	}
	
	private static String getDeviceType(Context context){
		
		String result = MOBILE_TYPE;
		//get metrics
		DisplayMetrics metrics = context.getApplicationContext().getResources().getDisplayMetrics();

		//resolution
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;
		
		//dpi
		float xdpi = metrics.xdpi;
		float ydpi = metrics.ydpi;
		
		//calculate real size
		double realWidth = width/xdpi;
		double realHeight = height/ydpi;
	
		//calculate diagonal of screen
		double diagonal = Math.sqrt(realWidth*realWidth+realHeight*realHeight);
		
		// Adding 0.1 before truncating lets a 5.95-inch screen reach 6 and count as a tablet. At
		// 1080x1920 pixels and 480 dpi, the sides are 2.25 and 4.0 inches, so the diagonal is
		// about 4.59 and truncates to 4, which gives mobile.
		int roundDiagonal = (int) (diagonal + 0.1);
		
		if(roundDiagonal >= DEVICE_SIZE) {
			result = TABLET_TYPE;
		}
		
		//return result
		return result;
	}
	
	
	
}
