/*
 * Runs each incoming intent on the IntentService worker thread and dispatches it by action string
 * to handlers for registration, message fetching, opened notifications, profile updates, replies,
 * channel listing and channel subscription. Outcomes go back to the host app as explicit
 * broadcasts, one per receiver class in receiverNames, which onCreate fills from the package's
 * declared receivers that extend NotificationReceiver. Server calls share one lazily built
 * ServerRequestHandler configured from the NotificationManager singleton's preferences, which also
 * holds the registration id and GUID. Most handlers report failure by broadcasting a
 * NotificationReceiver.Error instead of throwing.
 */
package com.norlelor.ms.notification;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.norlelor.ms.notification.util.Logger;
import com.norlelor.ms.notification.util.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <code>NotificationService</code> is class responsible for handling all 
 * events related to library - registration stuff, accepting messages 
 * and creating Notification object, sending ACK messages, reply sending,
 * receiving data from Google server, channel handling, update data service.
 */

public class NotificationService extends IntentService {

	static final String ACTION_SEND_REPLY = "com.norlelor.ms.notification.ACTION_SEND_REPLY";

	static final String C2DM_RETRY = "com.google.android.c2dm.intent.RETRY";
	static final String C2DM_INTENT = "com.google.android.c2dm.intent.RECEIVE";
	static final String C2DM_REGISTRATION_CALLBACK_INTENT = "com.google.android.c2dm.intent.REGISTRATION";
	static final String C2DM_UNREGISTERED = "unregistered";
	static final String C2DM_ERROR = "error";
	static final String C2DM_REGISTRATION_ID = "registration_id";
	static final String C2DM_DATA_APP_DEV_ID_KEY = "appDevId";
	static final String C2DM_DATA_PAYLOAD_KEY = "payload";

	static final String UPDATE_ACTION = "com.norlelor.ms.notification.UPDATE_ACTION";

	static final String NOTIFICATION_OPENED_ACTION = "com.norlelor.ms.notification.NOTIFICATION_OPENED_ACTION";
	
	public static final String NOTIFICATION_IMAGE_PATH = "notifImg.png";
	
	static final String INTENT_BUNDLE_REPLY_TEXT = "com.norlelor.ms.notification.INTENT_BUNDLE_REPLY_TEXT";
	static final String INTENT_BUNDLE_REPLY_DATA = "com.norlelor.ms.notification.INTENT_BUNDLE_REPLY_DATA";
	static final String INTENT_BUNDLE_REPLY_NOTIFICATION_ID = "com.norlelor.ms.notification.INTENT_BUNDLE_REPLY_NOTIFICATION_ID";

	static final String CHANNELS_GET_ACTION = "com.norlelor.ms.notification.CHANNELS_GET_ACTION";
	
	static final String CHANNEL_SUBSCRIPTION_SET_ACTION = "com.norlelor.ms.notification.CHANNEL_SUBSCRIBTION_SET_ACTION";

	/**
	 * Single fixed id, so each status-bar notification shown replaces the previous one, and
	 * broadcastNotificationOpened cancels by this same id.
	 */
	static final int STATUS_BAR_NOTIFICATION_ID = 100;

	/**
	 * Milliseconds slept between acknowledgement attempts in handleFetchMessages.
	 */
	private static final int CONNECTION_RETRY_TIMEOUT = 50;
	
	/**
	 * Acknowledgement attempts per message; only connection errors lead to another attempt.
	 */
	private static final int MAX_ATTEMPTS = 3;
	
	
	/**
	 * Set in onCreate; every handler reads it, so intents are handled only after onCreate has run.
	 */
	private NotificationManager manager;
	private URLRESTBuilder urlBuilder;
	/**
	 * Created on first use by getServerHelper; access it through that method rather than directly.
	 */
	private ServerRequestHandler serverHelper;
	
	/**
	 * Array of classes names of broadcast receivers subclassing <code>NotificationReceiver</code>.
	 */
	String[] receiverNames;


	public NotificationService() {
		super("NotificationService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored.
		if (intent != null) {
			String action = intent.getAction();
			Logger.d("Handling event " + action);
			if (C2DM_REGISTRATION_CALLBACK_INTENT.equals(action)) {
				// Any registration callback, whether success, error or unregistered, ends the
				// pending register/unregister, so the flag is cleared before handling.
				manager.setRegisterUnregisterInProgress(false);
				handleRegistrationIntent(this.getApplicationContext(), intent);
			} else if (C2DM_INTENT.equals(action)) {
				handleReceivedData(this.getApplicationContext(), intent);
			} else if (C2DM_RETRY.equals(action)) {
				// Retry requests are ignored
			} else if (NOTIFICATION_OPENED_ACTION.equals(action)) {
				broadcastNotificationOpened(this.getApplicationContext(), intent);
			} else if (UPDATE_ACTION.equals(action)) {
				handleUpdate();
			} else if (ACTION_SEND_REPLY.equals(action)) {
				//Send reply to server, should be blocking
				handleReplySending(this.getApplicationContext(), intent);
			} else if (CHANNELS_GET_ACTION.equals(action)) {
				handleChannelsGet(this.getApplicationContext());
			} else if (CHANNEL_SUBSCRIPTION_SET_ACTION.equals(action)) {
				// Both extras must be present or nothing happens; a missing id defaults to -1,
				// which handleChannelSubscription also ignores.
				if (intent.hasExtra("subscribed") && intent.hasExtra("id")) {
					boolean subscribed = intent.getBooleanExtra("subscribed", false);
					int id = intent.getIntExtra("id", -1);
					handleChannelSubscription(id, subscribed);
				}
			}
		}
	}

	@Override
	public void onCreate () {
		super.onCreate();
		manager = NotificationManager.getInstance();
		try {
			// GET_RECEIVERS is needed for PackageInfo.receivers to be filled; any failure leaves
			// an empty array, so broadcasts reach no one but the send loops still run.
			receiverNames = getSuitableReceiverNames(getApplication().getPackageManager().getPackageInfo(getApplication().getPackageName(), PackageManager.GET_RECEIVERS));
		} catch (Exception e) {
			e.printStackTrace();
			receiverNames = new String[0];
		}
	}

	/**
	 * Loads each declared receiver class by name and keeps those assignable to
	 * NotificationReceiver; names whose class cannot be loaded are skipped. info.receivers is null
	 * when the manifest declares no receivers, and the resulting exception is caught in onCreate,
	 * which then uses an empty list.
	 */
	String[] getSuitableReceiverNames(PackageInfo info) {
		ActivityInfo[] receivers = info.receivers;
		ArrayList<String> arr = new ArrayList<String>();
		for (final ActivityInfo ai : receivers) {
			try {
				if (NotificationReceiver.class.isAssignableFrom(Class.forName(ai.name))) {
					arr.add(ai.name);
				}
			} catch (ClassNotFoundException e) {
				continue;
			}
		}
		return arr.toArray(new String[arr.size()]);
	}

	/**
	 * Precedence is unregistered, then error, then registration_id; an intent carrying none of
	 * these extras does nothing.
	 */
	void handleRegistrationIntent(Context context, Intent intent) {
		String registrationId = intent.getStringExtra(C2DM_REGISTRATION_ID);
		String error = intent.getStringExtra(C2DM_ERROR);
		String unregistered = intent.getStringExtra(C2DM_UNREGISTERED);

		if (unregistered != null) {
			handleUnregistration(context);
		} else if (error != null) {
			broadcastError(context, new NotificationReceiver.Error("C2DM_ERROR", error));
		} else if (registrationId != null) {
			handleRegistration(context, registrationId);
		}
	}

	/**
	 * Stores the id first. If the manager already counts as registered, an update is pushed and
	 * registered is broadcast on 200, otherwise the device is unregistered. Otherwise a
	 * registration JSON is posted and the response must carry a guid: for example 200 with a JSON
	 * body holding guid saves it and broadcasts registered, while any other code or a 200 without
	 * a JSON body broadcasts NOTIF_SERVER_REG_ERROR.
	 */
	void handleRegistration(Context context, String registrationId) {
		if (registrationId != null) {
			try {
				manager.setRegistrationId(registrationId);
				if (manager.isRegistered()) {
					int respCode = handleUpdate();
					if (respCode == 200) {
						broadcastRegister(context);
					} else {
						handleUnregistration(context);
					}
				} else {
					JSONObject registerJson = getJSONHelper().createRegistrationJSONObject(manager.getPreferences());
					
					ResponsePackage response = getServerHelper().register(registerJson);
					
					if (response.getResponseCode() == 200) {
						JSONObject json = response.getResponseStringAsJSON();
						if (json != null) {	
							// JSONObject.getString throws JSONException when the key is absent,
							// which the catch below turns into an UNKNOWN_ERROR broadcast.
							String guid = json.getString("guid");
							if (guid != null) {
								manager.getPreferences().setGuid(guid);
								broadcastRegister(context);
								return;
							}
						}
					} 
					// Reached for non-200 responses and for a 200 whose body did not parse as
					// JSON.
					broadcastError(context, response.createErrorMessage("NOTIF_SERVER_REG_ERROR")); 
				}
			} catch (Exception e) {
				Logger.e(e.getMessage(), e);
				broadcastError(context, new NotificationReceiver.Error("NOTIF_SERVER_REG_ERROR",
						"UNKNOWN_ERROR", e.getMessage()));
			}
		} else {
			broadcastError(context, new NotificationReceiver.Error("NOTIF_SERVER_REG_ERROR", "UNKNOWN_ERROR"));
		}
	}

	/**
	 * The finally block clears the local registration id and GUID and broadcasts unregistered even
	 * when the server call fails or throws; a server failure is only logged, and a thrown
	 * exception still propagates after the cleanup.
	 */
	void handleUnregistration(Context context) {
		try {
			ResponsePackage code = getServerHelper().unregister();
			//If something went wrong
			if (code.getResponseCode() != 200) {
				Logger.e("Unregistration on Notification server failed.");
			} 
		} finally {
			manager.setRegistrationId(null);
			manager.getPreferences().setGuid(null);
			broadcastUnregister(context);
		}
	}

	/**
	 * The push only signals that messages exist; the messages themselves are pulled from the
	 * server in handleFetchMessages. The appDevId extra must equal the stored registration id, and
	 * a push without it is dropped without a log line.
	 */
	void handleReceivedData(Context context, Intent intent) {		
		String notificationAppDevId  = intent.getStringExtra(C2DM_DATA_APP_DEV_ID_KEY);
		if(notificationAppDevId != null) {			
			boolean isSameDevAppId = notificationAppDevId.equals(NotificationManager.getInstance().getRegistrationId());
			if(!isSameDevAppId) {
				Logger.w("Notification with appDevId " + notificationAppDevId + " was received, and is not same as ours. Notification will be consumed.");
			} else {
				boolean inSilentTime = false;
				boolean isSilentEnabled = manager.getPreferences().getSilentModeEnabled(false);
				if (isSilentEnabled) {
					// Each array is read as an hour and a minute, and Utils.includesInTime for the
					// current local hour and minute against these pairs decides whether the push
					// is dropped.
					int[] from = manager.getPreferences().getSilentTimeFrom();
					int[] to = manager.getPreferences().getSilentTimeTo();
					Calendar cal = Calendar.getInstance();
					inSilentTime = Utils.includesInTime(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), from[0], from[1], to[0], to[1]);
				}
				if (inSilentTime) {
					Logger.w("Device has silent mode enabled locally. Notification will be consumed.");
				} else {
					handleFetchMessages(context);
				}
			}
		}
	}
	
	/**
	 * A fresh, stateless helper per call.
	 */
	JSONHelper getJSONHelper() {
		return new JSONHelper();
	}

	void broadcastUnregister(Context context) {
		Intent intent = new Intent();
		intent.putExtra(NotificationReceiver.TYPE, NotificationReceiver.TYPE_UNREGISTERED);
		// One Intent is reused, with its target class switched before each send, so every send is
		// an explicit broadcast to a single receiver class.
		for (String receiver : receiverNames) {
			intent.setClassName(context, receiver);
			context.sendBroadcast(intent);
		}
	}

	void broadcastRegister(Context context) {
		Intent intent = new Intent();
		intent.putExtra(NotificationReceiver.TYPE, NotificationReceiver.TYPE_REGISTERED);
		for (String receiver : receiverNames) {
			intent.setClassName(context, receiver);
			context.sendBroadcast(intent);
		}
	}
	void broadcastNotification(Context context, Notification notification) {
		Log.i("NotificationLibrary", "broadcasting notification:" + notification.getText());
		Intent intent = new Intent();
		intent.putExtra(NotificationReceiver.TYPE, NotificationReceiver.TYPE_NOTIFICATION);
		intent.putExtra(NotificationReceiver.NOT_OBJECT, notification);
		// The status-bar notification is shown once, before the receivers are told, and only when
		// the manager allows it.
		if (NotificationManager.getInstance().getShowNotification()) {
			showNotification(notification);
		}
		for (String receiver : receiverNames) {
			intent.setClassName(context, receiver);
			context.sendBroadcast(intent);
		}
	}

	void broadcastError(Context context, NotificationReceiver.Error error) {
		Intent intent = new Intent();
		intent.putExtra(NotificationReceiver.TYPE, NotificationReceiver.TYPE_ERROR);
		intent.putExtra(NotificationReceiver.NOT_OBJECT, error);
		for (String receiver : receiverNames) {
			intent.setClassName(context, receiver);
			context.sendBroadcast(intent);
		}
	}

	void broadcastReplySent(Context context, String notificationId) {
		Intent intent = new Intent();
		intent.putExtra(NotificationReceiver.TYPE, NotificationReceiver.TYPE_REPLY_SENT);
		intent.putExtra(NotificationReceiver.NOTIFICATION_ID, notificationId);
		for (String receiver : receiverNames) {
			intent.setClassName(context, receiver);
			context.sendBroadcast(intent);
		}
	}

	/**
	 * Nothing is shown when there is no builder or the builder returns null.
	 */
	private void showNotification(Notification notification) {
		NotificationBuilder nb = NotificationManager.getInstance()
				.getNotificationBuilder();
		if(nb != null){
		android.app.Notification n = nb.getNotification(
				this.getApplicationContext(), notification);
		if (n != null) {
			android.app.NotificationManager manager = (android.app.NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			manager.notify(STATUS_BAR_NOTIFICATION_ID, n);
		}
		}
	}

	void broadcastNotificationOpened(Context context, Intent i) {
		Intent intent = new Intent();
		intent.putExtra(NotificationReceiver.TYPE, NotificationReceiver.TYPE_NOTIFICATION_OPENED);
		// The selected notification id is forwarded unchanged, null included.
		String notifId = i.getStringExtra("BUNDLE_KEY_SELECTED_NOTIFICATION_ID");
		intent.putExtra("BUNDLE_KEY_SELECTED_NOTIFICATION_ID", notifId);

		//Cancel the notification in status bar
		android.app.NotificationManager manager = (android.app.NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels whatever sits under the fixed id, regardless of which notification was opened.
		manager.cancel(STATUS_BAR_NOTIFICATION_ID);

		for (String receiver : receiverNames) {
			intent.setClassName(context, receiver);
			context.sendBroadcast(intent);
		}
	}
	
	/**
	 * Fetches pending messages, then acknowledges each one; a message is stored and broadcast only
	 * after its ack returns 200. Trace: attempts goes 0 to 1, a connection error sleeps 50 ms,
	 * then 2, again, then 3, where a connection error hits attempts == MAX_ATTEMPTS and an error
	 * is broadcast. Any other non-200 code or an exception stops that message at once, and the
	 * loop moves on to the next.
	 */
	private void handleFetchMessages(Context context) {
		List<Notification> list;
		try {
			ResponsePackage notificationsResponse = getServerHelper().getNotifications();
			if (notificationsResponse.getResponseCode() != 200) {
				broadcastError(this.getApplicationContext(), notificationsResponse.createErrorMessage("FETCH_MESSAGES_FAILED"));
			} else {
				String responseString = notificationsResponse.getResponseString();
				list = NotificationsJsonParser.parseResponse(responseString);
				// An empty or unparseable-to-null list ends here with no broadcast.
				if (list == null || list.isEmpty()) {
					return;
				}
				Logger.i("received notifications from get, count:" + list.size());
				for (Notification msg : list) {
					int attempts = 0;
					while (attempts++ < MAX_ATTEMPTS) {
						try {
							ResponsePackage code = getServerHelper().sendAck(msg.getId());
							if (code.getResponseCode() == 200) {
								// addNotificationData returns false for a message id already
								// stored, yet the message is still stored with the provider and
								// broadcast below.
								manager.getNotificationsDataProvider().addNotificationData(msg.getNotificationData());
								if (manager.getNotificationProvider() != null) {
									manager.getNotificationProvider().storeNotification(msg);
								}
								broadcastNotification(context, msg);
								break;
							} else if (code.getResponseCode() != ResponsePackage.CONNECTION_ERROR || attempts == MAX_ATTEMPTS) {
								NotificationReceiver.Error errorMsg = code.createErrorMessage("FETCH_MESSAGES_FAILED");
								// The message id is prefixed so receivers can tell which message
								// failed.
								errorMsg.setDescription("messageID: " + msg.getId() + " [" + errorMsg.getDescription() + "]");
								//If server responded with error, or never responded in all attempts, we can't do much
								broadcastError(this.getApplicationContext(), errorMsg);
								break;
							}
						} catch (Exception e) {
							broadcastError(this.getApplicationContext(), new NotificationReceiver.Error("FETCH_MESSAGES_FAILED", 
									"UNKNOWN_ERROR", e.getMessage()));
							break;
						}
						//If server didn't responded properly we will retry
						try {
							Thread.sleep(CONNECTION_RETRY_TIMEOUT);
						} catch (Exception e) {}
					}
				}
			}
		} catch (JSONException e) {
			// Only parsing of the list lands here; failures for single messages are caught inside
			// the loop.
			Logger.e(e.getMessage(), e);
			broadcastError(this.getApplicationContext(), new NotificationReceiver.Error("FETCH_MESSAGES_FAILED",
					"UNKNOWN_ERROR", e.getMessage()));
		}
	}

	/**
	 * Success is silent; only a non-200 response is broadcast. An id of -1 means the extra was
	 * missing and no request is made.
	 */
	private void handleChannelSubscription(int id, boolean subscribed) {

		if (id != -1) {
			ResponsePackage response = getServerHelper().setChannelSubscription(id, subscribed);
		
			if (response.getResponseCode() == 200) {
			} else {
				broadcastError(this.getApplicationContext(), response.createErrorMessage("CHANNEL_SET_FAILED")); 
			}
		}
	}
	
	/**
	 * A body that fails to parse gives GENERAL_ERROR; any other exception gives UNKNOWN_ERROR.
	 */
	private void handleChannelsGet(Context context) {
		try {
			ResponsePackage channelsResponse = getServerHelper().getChannels();
			if (channelsResponse.getResponseCode() == 200) {
				ArrayList<SubscriptionChannel> channelsList;
				try {
					channelsList = ChannelsJsonParser.parseResponse(channelsResponse.getResponseString());
				} catch (JSONException e) {
					broadcastError(this.getApplicationContext(), new NotificationReceiver.Error("CHANNELS_GET_FAILED", "GENERAL_ERROR"));
					return;
				}
				broadcastChannelsList(context, channelsList);
			} else {
				broadcastError(this.getApplicationContext(), channelsResponse.createErrorMessage("CHANNELS_GET_FAILED"));
			}
		} catch (Exception e) {
			broadcastError(this.getApplicationContext(), new NotificationReceiver.Error("CHANNELS_GET_FAILED",
					"UNKNOWN_ERROR", e.getMessage()));
		}
	}
	
	void broadcastChannelsList(Context context, ArrayList<SubscriptionChannel> channelList) {
		Intent intent = new Intent();
		intent.putExtra(NotificationReceiver.TYPE, NotificationReceiver.TYPE_CHANNELS);
		// The whole list travels as one parcelable list extra.
		intent.putParcelableArrayListExtra(NotificationReceiver.SUBSCRIPTION_OBJECT, channelList);
		for (String receiver : receiverNames) {
			intent.setClassName(context, receiver);
			context.sendBroadcast(intent);
		}
	}
	
	/**
	 * Returns the raw response code so handleRegistration can choose between registered and
	 * unregistering; on failure it also broadcasts an error, so that path sends both an error and
	 * an unregistered broadcast. The error code string is sent exactly as spelled here.
	 */
	private int handleUpdate() {
		JSONObject jsonObject = JSONHelper.createUpdateJson(manager.getPreferences());

		ResponsePackage code = getServerHelper().update(jsonObject);
		if (code.getResponseCode() == 200) {
			Logger.d("Update successful");
		} else {
			broadcastError(this.getApplicationContext(), code.createErrorMessage("UPDTAE_FAILED"));
			Logger.d("Update failed");
		}
		return code.getResponseCode();
	}
	
	/**
	 * Looks up the stored notification by message id and refuses a missing id, an unknown id, a
	 * missing reply URL or notification id, and an already sent reply, each with an error whose
	 * data is the message id. Otherwise it posts the reply JSON to the notification's own reply
	 * URL; on 200 it marks the reply sent in storage and broadcasts reply sent.
	 */
	private void handleReplySending(Context context, Intent intent) {
		if (intent != null) {
			String messageId = intent
					.getStringExtra(INTENT_BUNDLE_REPLY_NOTIFICATION_ID);
			String text = intent.getStringExtra(INTENT_BUNDLE_REPLY_TEXT);
			String jsonDataAsString = intent.getStringExtra(INTENT_BUNDLE_REPLY_DATA);
			
			if (messageId == null || "".equals(messageId)) {
				broadcastError(this.getApplicationContext(), new NotificationReceiver.Error("REPLY_SENDING_FAILED", "GENERAL_ERROR"));
				return;
			}
			
			//from saved messages
			NotificationReceiver.Error err = new NotificationReceiver.Error("REPLY_SENDING_FAILED", "GENERAL_ERROR");
			err.setData(messageId);
			NotificationData nd = NotificationManager.getInstance().getNotificationsDataProvider().getNotifications().get(messageId);
			
			if (nd == null) {
				err.setDescription("Notification with specified id doesn't exist.");
				broadcastError(this.getApplicationContext(), err);
			} else {
				String replyUrl = nd.getReplyUrl();
				String notificationId = nd.getNotificationId();
				if (replyUrl == null || notificationId == null) {
					err.setDescription("Reply URL is empty.");
					broadcastError(this.getApplicationContext(), err);
				} else if (nd.isReplySent()) {
					err.setDescription("Reply has already been sent.");
					broadcastError(this.getApplicationContext(), err);
				} else {
					try {
						JSONObject json = JSONHelper.createResponseJson(manager.getPreferences(), notificationId, text, jsonDataAsString);
						// Posts to the absolute reply URL directly instead of going through the
						// shared server helper, so no URL builder or preferences are passed.
						HTTPHelper httpHelper = new HTTPHelper(null, null);
						ResponsePackage response = httpHelper.postWithCode(replyUrl, json.toString());
						if (response.getResponseCode() == 200) {
							NotificationManager.getInstance().getNotificationsDataProvider().markSent(messageId);
							broadcastReplySent(context, messageId);
							return;
						} else {
							broadcastError(this.getApplicationContext(), response.createErrorMessage("REPLY_SENDING_FAILED"));
						}
					} catch (Exception e) {
						broadcastError(this.getApplicationContext(), new NotificationReceiver.Error("REPLY_SENDING_FAILED", "UNKNOWN_ERROR", e.getMessage()));
					}
				}
			}
		}
	}
	
    /**
     * Synchronized lazy creation, so one handler is built per service instance; if HttpsHelper
     * cannot be constructed, an HTTPHelper with the same builder and preferences is used.
     */
    private final synchronized ServerRequestHandler getServerHelper() {
    	if (serverHelper == null) {
    		try {
				serverHelper = new HttpsHelper(getUrlBuilder(), manager.getPreferences());
			} catch (Exception e) { //HTTPS helper could not be created, fall back to HTTP
				serverHelper = new HTTPHelper(getUrlBuilder(), manager.getPreferences());
			}
    	}
		return serverHelper;
    }
	    
      
    /**
     * Not synchronized itself; it is only called from getServerHelper, which holds the lock.
     */
    private final URLRESTBuilder getUrlBuilder() {
    	if (urlBuilder == null) {
    		urlBuilder = new URLRESTBuilder(manager.getPreferences());
    	}
    	return urlBuilder;
    }
    
}
