package com.norlelor.ms.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives broadcasts and passes them to a service, which starts immediately.
 */
public class Receiver extends BroadcastReceiver {
	
	/**
	 * Forwards the received intent to the notification service.
	 * @see com.norlelor.ms.notification.NotificationService
	 */
	@Override
	public final void onReceive(final Context context, final Intent intent) {
		intent.setClass(context, NotificationService.class);
		context.startService(intent);
	}
}
