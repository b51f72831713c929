/*
 * Turns a server response holding a JSON array of message objects into Notification instances, one
 * per element that parses. Each element is read field by field, and textual "null" values become
 * real nulls. A Notification.Builder collects the fields together with a NotificationData that
 * pairs the message id with the notification id. Elements that fail are logged and skipped, so the
 * returned list can be shorter than the array.
 */
package com.norlelor.ms.notification;

import com.norlelor.ms.notification.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsJsonParser {
    
    private static final String APP_DATA = "app-data";
    private static final String MESSAGE_ID = "id";
    private static final String MESSAGE_TXT = "text";
    private static final String NOTIFICATION_ID = "notification-id";
    private static final String PHONE_NUMBER = "number";
    private static final String REPLY_TO = "reply-url";

	public static List<Notification> parseResponse(String json) throws JSONException {
		// A malformed top-level array throws JSONException to the caller, unlike the per-element
		// errors caught below.
		JSONArray jsonArray = new JSONArray(json);
        int len = jsonArray.length();
        List<Notification> list = new ArrayList<Notification>(len);
        for (int i = 0; i < len; i++) {
        	try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // optString returns an empty string for a missing key, so absent id, text,
                // notification-id or reply-url become "" rather than null.
                String msgId = jsonObject.optString(MESSAGE_ID);
                String msgTxt = jsonObject.optString(MESSAGE_TXT);
                String notifId = jsonObject.optString(NOTIFICATION_ID);
                String replyUrl = jsonObject.optString(REPLY_TO);
                //in case they are returned as "null"
                if (replyUrl != null && "null".equals(replyUrl)) {
                    replyUrl = null;
                }
                // Unlike the optString calls, getString throws when app-data is missing, which
                // drops this element through the JSONException branch.
                String appData = jsonObject.getString(APP_DATA);
                //in case they are returned as "null"
                if (appData != null && "null".equals(appData)) {
                    appData = null;
                }
                Notification.Builder notification = new Notification.Builder();
                notification.id = msgId;
                notification.text = msgTxt;
                notification.receivedTime = System.currentTimeMillis();
                // Expiry is set equal to the receipt time; nothing here reads it from the payload.
                notification.expiresTime = notification.receivedTime;
        		notification.appDataString = appData;
        		notification.notificationData = new NotificationData(msgId, notifId);
        		notification.notificationData.setReplyUrl(replyUrl);
                list.add(notification.build());
            } catch (NumberFormatException e) {
                Logger.e("Expiration date number format incorrect", e);
            } catch (JSONException e) {
                Logger.e("Error while parsing message internal json data");
            } catch (IllegalArgumentException e) {
                Logger.e("Error while creating message object.", e);
            }
		}
        return list;
	}
}
