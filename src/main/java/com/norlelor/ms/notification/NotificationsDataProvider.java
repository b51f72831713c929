/*
 * Keeps NotificationData in a map keyed by message id, loaded from NotificationsDatabase when
 * constructed, and writes each change to the database first. Single adds, removals and sent-marks
 * touch the map only if the database call succeeds. Callers get the live map, and no method
 * synchronizes.
 */
package com.norlelor.ms.notification;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * <code>NotificationsDataProvider</code> is class responsible for data storing.
 * And executing operations on it.
 */
class NotificationsDataProvider {
	
	private final NotificationsDatabase notifDb;
	Map<String, NotificationData> notifsMap;
	
	NotificationsDataProvider(NotificationsDatabase notifDb) {
		this.notifDb = notifDb;
		fillWithData();
	}
	
	/**
	 * Loads stored notifications; not thread safe.
	 */
	private final void fillWithData() {
		notifsMap = notifDb.getNotifications();
		if (notifsMap == null) {
			notifsMap = new HashMap<String, NotificationData>();
		}
	}
 
	/**
	 * Returns false for an id already in the map or a failed insert.
	 */
	boolean addNotificationData(final NotificationData n) {
		boolean result = false;
		if (!notifsMap.containsKey(n.getMessageId())) {
			if(notifDb.addNotificationData(n)) {
				notifsMap.put(n.getMessageId(), n);
				result = true;
			}
		}
		return result;
	}
	
	Map<String, NotificationData> getNotifications() {
		return notifsMap;
	}
	
	
	void removeNotification(String id) {
		if(notifDb.removeNotification(id)) {
			notifsMap.remove(id);
		}
	}
	
	void markSent(String id) {
		NotificationData nd = notifsMap.get(id);
		if (nd != null) {
			// persist an updated copy, then mark the cached entry
			NotificationData copy = new NotificationData(id, nd.getNotificationId());
			copy.setReplySent(true);
			copy.setReplyUrl(nd.getReplyUrl());
			if (notifDb.update(copy)) {
				Log.d("NotifDataProvider", "Marking notification as sent success");
				nd.setReplySent(true);
			} else {
				Log.d("NotifDataProvider", "Marking notification as sent failed");
			}
		}
	}
	
	/**
	 * Entries leave the map whatever the database returns.
	 */
	void removeAll() {
		Iterator<String> i = notifsMap.keySet().iterator();
		while (i.hasNext()) {
			String id = i.next();
			notifDb.removeNotification(id);
			i.remove();
		}
	}

	void destroy() {
		if (notifDb != null) {
			notifDb.destroy();
		}
	}

}
