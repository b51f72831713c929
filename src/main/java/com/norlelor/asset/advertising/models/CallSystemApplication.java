package com.norlelor.asset.advertising.models;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.norlelor.asset.advertising.InternalWebView;

import java.util.Iterator;
import java.util.List;

/** The class is used for handling intents.*/
public class CallSystemApplication {

	/** Google map package name. */
	private static final String GOOGLE_MAP_API_PACKAGE_NAME = "com.google.android.apps.maps";

	/**
	 * Open web browser.
	 * 
	 * @param context
	 *            the context
	 * @param parameter
	 *            the parameter
	 */
	public static void webBrowser(Context context, String parameter) {
		// The string is parsed as given, so it must carry its own scheme; no prefix is added here.
		Uri uri = Uri.parse(parameter);
		Intent it = new Intent(Intent.ACTION_VIEW, uri);
		context.startActivity(it);
	}

	/**
	 * Dial phone.
	 * 
	 * @param context
	 *            the context
	 * @param parameter
	 *            the parameter
	 */
	public static void phone(Context context, String parameter) {
		// Only the number is passed in; the "tel:" scheme is prepended here. ACTION_DIAL opens the
		// dialer with the number filled in and does not place the call.
		Uri uri = Uri.parse("tel:" + parameter);
		Intent it = new Intent(Intent.ACTION_DIAL, uri);
		context.startActivity(it);
	}

	/**
	 * Send SMS.
	 * 
	 * @param context
	 *            the context
	 * @param phoneNumber
	 *            the phone number
	 * @param message
	 *            the message
	 */
	public static void sms(Context context, String phoneNumber, String message) {
		// No data URI is set; the recipient and text travel as the "address" and "sms_body"
		// extras, and the MIME type picks the messaging app.
		Intent it = new Intent(Intent.ACTION_VIEW);
		it.putExtra("address", phoneNumber);
		it.putExtra("sms_body", message);
		it.setType("vnd.android-dir/mms-sms");
		context.startActivity(it);
	}

	/**
	 * Send MMS.
	 * 
	 * @param context
	 *            the context
	 * @param uri
	 *            the uri
	 * @param phoneNumber
	 *            the phone number
	 * @param message
	 *            the message
	 */
	public static void mms(Context context, String uri, String phoneNumber,
			String message) {
		Intent it = new Intent(Intent.ACTION_VIEW);
		it.putExtra("address", phoneNumber);
		it.putExtra("sms_body", message);
		// The attachment extra is added only when a uri is given, so a null uri yields a plain
		// text message intent.
		if (uri != null) {
			it.putExtra(Intent.EXTRA_STREAM, Uri.parse(uri));
		}
		it.setType("vnd.android-dir/mms-sms");
		context.startActivity(it);
	}

	/**
	 * Open android market, and show the detail of particular package.
	 * 
	 * @param context
	 *            the context
	 * @param parameter
	 *            the parameter
	 */
	public static void market(Context context, String parameter) {
		Uri uri = Uri.parse("market://details?id=" + parameter);
		Intent it = new Intent(Intent.ACTION_VIEW, uri);
		context.startActivity(it);
	}

	/**
	 * Open google map to perform the parameter.
	 * 
	 * @param context
	 *            the context
	 * @param parameter
	 *            the parameter
	 */
	public static void geo(Context context, String parameter) {
		// Without the maps package installed, the explicit class name below could not be resolved,
		// so the store page for that package is opened instead.
		if (findTargetAppPackage(context)) {
			// The parameter becomes the destination address, so the maps app opens with directions
			// to it.
			Uri uri = Uri.parse("http://maps.google.com/maps?daddr="
					+ parameter);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.setClassName(GOOGLE_MAP_API_PACKAGE_NAME,
					"com.google.android.maps.MapsActivity");
			context.startActivity(intent);
		} else {
			market(context, GOOGLE_MAP_API_PACKAGE_NAME);
		}
	}

	/**
	 * Open internal web browser to load the parameter by webView.
	 * 
	 * @param context
	 *            the context
	 * @param parameter
	 *            the parameter
	 */
	public static void openInternalWebView(Context context, String parameter) {
		Intent intent = new Intent();
		// Explicit target inside this application; the URL is read by that activity from the
		// PARAM_URL extra.
		intent.setClass(context, InternalWebView.class);
		intent.putExtra(InternalWebView.PARAM_URL, parameter);
		context.startActivity(intent);
	}

	/**
	 * Check to see if the google map app is installed or not.
	 * 
	 * @param context
	 *            the context
	 * @return true, if successful
	 */
	private static boolean findTargetAppPackage(Context context) {
		PackageManager pm = context.getPackageManager();
		String packageName;

		// Probes with the same kind of maps URL that geo() sends, so a match means the maps
		// package can handle it.
		Uri uri = Uri.parse("http://maps.google.com/maps");
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		List<ResolveInfo> availableApps = pm.queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		// Any package other than the maps one is ignored, so another handler for the URL still
		// gives false.
		if (availableApps != null) {
			Iterator<ResolveInfo> iterator = availableApps.iterator();
			while (iterator.hasNext()) {
				ResolveInfo availableApp = iterator.next();
				packageName = availableApp.activityInfo.packageName;
				if (GOOGLE_MAP_API_PACKAGE_NAME.equals(packageName)) {
					return true;
				}
			}
		}
		return false;
	}
}
