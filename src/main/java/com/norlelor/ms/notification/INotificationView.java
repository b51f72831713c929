package com.norlelor.ms.notification;

import android.content.Context;

/**
 * Lets the app supply its own status bar notification for a library notification.
 */
public abstract interface INotificationView {
	
	/**
	 * Builds the status bar notification for the given notification.
	 *
	 * @param context - context
	 * @param notification - required TNS notification
	 */
	public abstract  android.app.Notification getNotification(Context context, Notification notification); 
}
