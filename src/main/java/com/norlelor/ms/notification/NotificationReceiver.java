/*
 * Base broadcast receiver that turns an intent's integer event type into one call on an abstract
 * callback that subclasses implement. onReceive reads the type from the TYPE extra. It then takes
 * the payload from the extra that matches that type: NOT_OBJECT for notifications and errors,
 * NOTIFICATION_ID for sent replies, a literal key for opened notifications, and
 * SUBSCRIPTION_OBJECT for channels. The nested Error class carries a type, a genre, a description
 * and optional data to onError.
 */
package com.norlelor.ms.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norlelor.ms.notification.util.Logger;

import java.io.Serializable;
import java.util.ArrayList;

/** Abstract class that receive callbacks for single notification server request */
public abstract class NotificationReceiver extends BroadcastReceiver {
	/**
	 * Event codes the sender puts in the TYPE extra. onReceive has one switch case per code, and
	 * any other value only logs a warning.
	 */
	final static int TYPE_REGISTERED = 1;
	final static int TYPE_NOTIFICATION = 2;
	final static int TYPE_UNREGISTERED = 3;
	final static int TYPE_ERROR = 4;
	final static int TYPE_NOTIFICATION_OPENED = 5;
	final static int TYPE_REPLY_SENT = 6;
	final static int TYPE_CHANNELS = 7;
	/**
	 * The same NOT_OBJECT key holds a parcelable Notification for TYPE_NOTIFICATION and a
	 * serialized Error for TYPE_ERROR, so the type code decides how it is read.
	 */
	final static String NOT_OBJECT = "com.norlelor.ms.notification.Obj";
	final static String NOTIFICATION_ID = "com.norlelor.ms.notification.NOTIFICATION_ID";
	final static String SUBSCRIPTION_OBJECT = "com.norlelor.ms.SubscriptionChannel.Obj";
	final static String TYPE = "com.norlelor.ms.notificaiton.EV_TYPE_INT";
	final static String MESSAGES_LIST = "com.norlelor.ms.notification.MESSAGES_LIST";

	/**
	 * Error is Serializable so that it can be stored with putExtra and read back with
	 * getSerializableExtra in onReceive. serialVersionUID pins the serialized form.
	 */
	public static class Error implements Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * These are the error strings the C2DM registration service reports; errors built from
		 * them use ERROR_TYPE_C2DM as their type.
		 */
		public final static String C2DM_TOO_MANY_REGISTRATIONS = "TOO_MANY_REGISTRATIONS";

		public final static String C2DM_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";

		public final static String C2DM_ACCOUNT_MISSING = "ACCOUNT_MISSING";

		public final static String C2DM_AUTHENTICATION_FAILED = "AUTHENTICATION_FAILED";

		public final static String C2DM_INVALID_SENDER = "INVALID_SENDER";

		public final static String C2DM_PHONE_REGISTRATION_ERROR = "PHONE_REGISTRATION_ERROR";

		/**
		 * type and genre are final and set once, while desc and data can still be changed after
		 * construction.
		 */
		private final String genre;
		private final String type;
		private String desc;
		private Serializable data;

		/**
		 * The package-private constructor leaves the description null; setDescription can fill it
		 * in later.
		 */
		Error(String type, String genre) {
			this.type = type;
			this.genre = genre;
			this.desc = null;
		}

		public Error(String type, String genre, String description) {
			this.type = type;
			this.desc = description;
			this.genre = genre;
		}

		public String getType() {
			return this.type;
		}

		/** Returns the description */
		public String getDescription() {
			return this.desc;
		}

		/** returns the genre of the error */
		public String getGenre() {
			return this.genre;
		}

		/** setter for description */
		public void setDescription(String description) {
			this.desc = description;
		}

		public Serializable getData() {
			return data;
		}

		public void setData(Serializable data) {
			this.data = data;
		}

		/**
		 * The ERROR_GENRE_* values classify the cause of an error, and the ERROR_TYPE_* values
		 * name the operation that failed.
		 */
		public static final String ERROR_GENRE_UNKNOWN = "UNKNOWN_ERROR";
		public static final String ERROR_GENRE_GENERAL = "GENERAL_ERROR";
		public static final String ERROR_GENRE_CONNECTION = "CONNECTION_ERROR";
		public static final String ERROR_TYPE_C2DM = "C2DM_ERROR";

		public static final String ERROR_TYPE_REGISTER_FAILED = "NOTIF_SERVER_REG_ERROR";
		public static final String ERROR_TYPE_UNREGISTER_FAILED = "GENERAL_ERROR_UNREGISTER_FAILED";
		public static final String ERROR_TYPE_RESOURCE_MISSING = "ERROR_RESOURCE_MISSING";
		public static final String ERROR_TYPE_SETTINGS_ERROR = "ERROR_SETTINGS_ERROR";
		public static final String ERROR_TYPE_UPDATE_FAILED = "UPDTAE_FAILED";
		public static final String ERROR_TYPE_CHANNELS_GET_FAILED = "CHANNELS_GET_FAILED";
		public static final String ERROR_TYPE_FETCH_MESSAGES_FAILED = "FETCH_MESSAGES_FAILED";
		public static final String ERROR_TYPE_REPLY_SENDING_FAILED = "REPLY_SENDING_FAILED";
		public static final String ERROR_TYPE_CHANNEL_SET_FAILED = "CHANNEL_SET_FAILED";

		@Override
		public String toString() {
			return "type : " + getType() + ", genre: " + getGenre() + ", description: " + getDescription() + ", data : " + getData();
		}
	}

	public NotificationReceiver() {
	}

	/**
	 * onReceive is final so subclasses cannot change the dispatch and react only through the
	 * abstract callbacks.
	 */
	@Override
	public final void onReceive(Context context, Intent intent) {
		// If the TYPE extra is missing, this yields 0, which matches no case and falls to the
		// warning in default.
		int type = intent.getIntExtra(TYPE, 0);

		switch (type) {
		case TYPE_NOTIFICATION:
			Notification notification = intent.getParcelableExtra(NOT_OBJECT);
			notificationReceived(context, notification);
			break;
		case TYPE_REGISTERED:
			onRegistered(context);
			break;
		case TYPE_UNREGISTERED:
			onUnregistered(context);
			break;
		case TYPE_ERROR:
			// The cast assumes the sender stored an Error; any other Serializable under this key
			// makes it throw ClassCastException.
			Error error = (Error) intent.getSerializableExtra(NOT_OBJECT);
			onError(context, error);
			break;
		case TYPE_NOTIFICATION_OPENED:
			// The opened notification's id is read from this literal key, not from NOTIFICATION_ID
			// as in the reply-sent case.
			String notificationOpenedId = intent.getStringExtra("BUNDLE_KEY_SELECTED_NOTIFICATION_ID");
			onNotificationsOpened(context, notificationOpenedId);
			break;
		case TYPE_REPLY_SENT:
			String replyNotificationId = intent.getStringExtra(NOTIFICATION_ID);
			onReplyNotificationSent(context, replyNotificationId);
			break;
		// The braces keep the list and array local to this case. The list is copied into an array
		// of exactly its size, so three channels give a length-3 array passed to channelsReceived.
		case TYPE_CHANNELS: {
			ArrayList<SubscriptionChannel> sChannelsList = intent.getParcelableArrayListExtra(SUBSCRIPTION_OBJECT);
			SubscriptionChannel[] arr = new SubscriptionChannel[sChannelsList.size()];
			sChannelsList.toArray(arr);
			channelsReceived(context, arr);
		}

			// This break sits outside the braces but still ends the TYPE_CHANNELS case, so control
			// never falls into default.
			break;
		default:
			Logger.w("NotificationReceiver.onReceive():unknown type " + type);
		}
	}

	/**
	 * Called when error occured while performing action. If @<code>IllegalStateException</code>
	 * is thrown we dont recieve any onError() callback
	 */
	public abstract void onError(Context context, Error error);

	/** Called when notification has been opened in @<code>NotificationActivity</code> */
	public abstract void onNotificationsOpened(Context context, String notificationId);

	/** Called when reply to notification has been sent */
	public abstract void onReplyNotificationSent(Context context, String notificationId);

	/**
	 * Called when application has been registered. User has to check whether
	 * application has been registered
	 * (@<code>NotificationManager.getInstance().isRegistered()</code>).
	 * */
	public abstract void onRegistered(Context context);

	/**
	 * Called when application has been un-registered. User has to check whether
	 * application has been un-registered
	 * (@<code>!NotificationManager.getInstance().isRegistered()</code>).
	 * */
	public abstract void onUnregistered(Context context);

	/**
	 * Called when notification has beed received.
	 * 
	 * @see NotificationManager#reply
	 * @see Notification
	 * */
	public abstract void notificationReceived(Context context, Notification notification);

	/**
	 * Called when aviable channels has been fetched
	 * 
	 * @see NotificationManager#requestChannels
	 * */
	public abstract void channelsReceived(Context context, SubscriptionChannel[] channels);
}
