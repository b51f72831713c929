/*
 * Builds the JSON bodies for registration, update and reply requests from stored preferences and
 * device information. Registration and update both embed a "device-description" object holding the
 * platform, versions, device model, time zone and an optional quiet-time window. Registration
 * identifies the app by app id and user id, while the update identifies it by the stored guid.
 * Empty strings are dropped through putValueOrNull, so those keys are left out rather than sent
 * empty.
 */
package com.norlelor.ms.notification;

import android.os.Build;

import com.norlelor.ms.notification.util.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONHelper {

	private static final String TIME_FORMAT = "HH:mm";
	
	/**
	 * Keys of the reply object assembled by createResponseJson.
	 */
	static final String REPLY_NOTIFICATION_ID = "notification-id";
	static final String REPLY_MESSAGE = "message";
	static final String REPLY_APP_DATA = "app-data";
	static final String REPLY_TEXT = "text";
	
	/**
	 * Returns null if any JSONException occurs, for example custom data that is not valid JSON
	 * object text.
	 */
	public JSONObject createRegistrationJSONObject(Preferences prefs) {
		JSONObject root = new JSONObject();
		JSONObject devDscr = new JSONObject();
		try {
			root.put("app-id", prefs.getAppId());
			root.put("user-id", prefs.getUserId());
			root.put("app-dev-id", prefs.getAppDevId());
			putValueOrNull(root, "email", prefs.getEmailAddress());
			putValueOrNull(root, "phone-number", prefs.getPhoneNumber());
			// device description
			putValueOrNull(devDscr, "platform", "android");
			putValueOrNull(devDscr, "platform-version", android.os.Build.VERSION.RELEASE);
			putValueOrNull(devDscr, "library-version", "2.1.1");
			putValueOrNull(devDscr, "extra-info", "device-manufacturer:" + Build.MANUFACTURER + ",device-name:" + Build.MODEL);
			// custom data
			String customData = prefs.getCustomData();
			// Custom data is stored as text and must parse as a JSON object to be embedded.
			if (customData != null) {
				root.put("custom-data", new JSONObject(customData));
			}
			// time zone
			putValueOrNull(devDscr, "time-zone", TimeZone.getDefault().getID());
			// silent mode
			if (prefs.getSilentModeEnabled(false)) {
				JSONObject silentTime = new JSONObject();
				SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT);
				int[] time;
				Date date;
				time = prefs.getSilentTimeFrom();
				date = new Date(0, 0, 0, time[0], time[1]);
				silentTime.put("start", sdf.format(date));
				time = prefs.getSilentTimeTo();
				date = new Date(0, 0, 0, time[0], time[1]);
				silentTime.put("end", sdf.format(date));
				devDscr.put("quiet-time", silentTime);
			}
			root.put("device-description", devDscr);
		} catch (JSONException e) {
			root = null;
		}
		return root;
	}
	
	/**
	 * Unlike registration, a JSONException here is logged, and the object is returned with
	 * whatever fields were set before the failure.
	 */
	public static JSONObject createUpdateJson(Preferences prefs) {
		JSONObject root = new JSONObject();
		JSONObject devDscr = new JSONObject();
		try {
			root.put("guid", prefs.getString("guid"));
			root.put("app-dev-id",prefs.getAppDevId());
			putValueOrNull(root, "email", prefs.getEmailAddress());
			putValueOrNull(root, "phone-number", prefs.getPhoneNumber());
			putValueOrNull(devDscr, "platform", "android");
			putValueOrNull(devDscr, "platform-version", android.os.Build.VERSION.RELEASE);
			putValueOrNull(devDscr, "library-version", "2.1.1");
			putValueOrNull(devDscr, "extra-info", "device-manufacturer:"+Build.MANUFACTURER+",device-name:"+Build.MODEL);
			putValueOrNull(devDscr, "time-zone", TimeZone.getDefault().getID());
			if (prefs.getSilentModeEnabled(false)) {
				JSONObject silentTime = new JSONObject();
				SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT);
				int[] time;
				Date date;
				time = prefs.getSilentTimeFrom();
				date = new Date(0, 0, 0, time[0], time[1]);
				silentTime.put("start", sdf.format(date));
				time = prefs.getSilentTimeTo();
				date = new Date(0, 0, 0, time[0], time[1]);
				silentTime.put("end", sdf.format(date));
				devDscr.put("quiet-time", silentTime);
			}
			root.put("device-description", devDscr);
		} catch (JSONException e) {
			Logger.e(e.getMessage(), e);
		}
		return root;
	}
	
	/**
	 * Maps "" to null. org.json put with a null value removes the key, so an empty or null value
	 * leaves the field out. A null json is ignored.
	 */
	private static final void putValueOrNull(JSONObject json, String key, String value) throws JSONException{
		if(json != null){
			json.put(key, "".equals(value) ? null : value);
		}
	}
	
	/**
	 * Failures on the top-level fields propagate to the caller. A malformed app-data string is
	 * only logged, and the message is sent without app-data.
	 */
	public static JSONObject createResponseJson(Preferences prefs, String notificationId, String text, String jsonString) throws JSONException{
		JSONObject obj = new JSONObject();
		obj.put(REPLY_NOTIFICATION_ID, notificationId);
		obj.put("user-id", prefs.getUserId());
		JSONObject messageJson = new JSONObject();
		messageJson.put(REPLY_TEXT, text);
		try {
            if(jsonString == null) {
                // A null value removes the key, so the message then carries text only.
                messageJson.put(REPLY_APP_DATA, null);
            } else {
                messageJson.put(REPLY_APP_DATA, new JSONObject(jsonString));
            }
            
		} catch(JSONException ex) {
			Logger.e(ex.getMessage(), ex);
		}
		obj.put(REPLY_MESSAGE, messageJson);
		return obj;
	}
}
