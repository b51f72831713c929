package com.norlelor.ms.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.util.FloatMath;

import com.norlelor.ms.notification.util.ImageUtils;
import com.norlelor.ms.notification.util.Logger;

import java.io.IOException;

import org.json.JSONObject;

/** Notification manager is root of push notification service. It's the actual Notification Manager public interface*/
public class NotificationManager {
	static final String EXTRA_APPLICATION_PENDING_INTENT = "app";
	static final String EXTRA_SENDER = "sender";
	static final String REQUEST_REGISTRATION_INTENT = "com.google.android.c2dm.intent.REGISTER";
	static final String REQUEST_UNREGISTRATION_INTENT = "com.google.android.c2dm.intent.UNREGISTER";
	/** Package of the Google service that answers the C2DM requests. */
	static final String GSF_PACKAGE = "com.google.android.gsf";

	static final String PROP_REGISTER_UNREGISTER_IN_PROGRESS = "regUnregInProgress";
	static final String PROP_CHANNELS_GET_IN_PROGRESS = "channelsGetInProgress";

	private static final String PRODUCTION_SERVER = "!$!)w)L&l#xWa&i#9W)btMnb09$S#bvN'm)LvR$X)Zp#R)nL5R#X&a%sl'mYv1)m(c$l1$W#d#z)5#2&b&j9y&L6'MHc&0R&H(a";
	private static final String PRODUCTION_SERVER_SSL_AUTH = "vU)GbpJ2)b&t1ycu%R&3$LzQDN(6&0&2&b)j5y%b#0VW$a(05Se)0lGbp(J&2btJ%X(ZtV3#cu$92%Yu(U#m&c1N(WZ'z(9y'L6'M$Hc0R&H$a";
	private static final String SANDBOX_SERVER = "&vg(3bi%R&mbh(N&X#Llx'W'ai)9W&bt)M#nb)0&9S#bv&Nm&LvR'XZ&pR&n&L5RXas&lm&Y#v)1#mcl%1(Wdz5#2&b)j(5$S&Yx#9'y'L6&M(Hc$0R#Ha";
	private static final String SANDBOX_SERVER_SSL_AUTH = "&!!wLlx(Wai9'Wbt$M#n%b0$9)yM0$Q&DO'6$0#2b)j5)yb0&VWa&05'S#e$0$lGbp'J&2$b(tJ%XZt(V(3&cu9'2)Y%uUm'c&1N&WZz9&yL'6'MH'c0R&H)a";

	public static final int UNDEFINED = -1;
	private static NotificationManager instance;

	public static final int PRESERVE_NOTIFICATION_IMAGE = -1;

	private Preferences preferences;

	private boolean showNotification = true;

	private Context baseContext;

	private NotificationBuilder notificationBuilder;

	private NotificationsDataProvider notifDataProvider;

	private boolean forcePreferencesRefresh;

	private INotificationProvider notificationProvider;

	private final int NOTIFICATION_IMAGE_HEIGHT_MDPI = 50;
	private final String NOTIFICATION_IMAGES_FOLDER_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
	private final String NOTIFICATION_IMAGE_EXTENSION = "png";
	
	
	
	public INotificationProvider getNotificationProvider() {
		return notificationProvider;
	}
	
	public void setNotificationProvider(INotificationProvider notifProvider){
		notificationProvider = notifProvider;
	}
	
	/** Obtain notificationProvider backed by internal database */
	public INotificationProvider getDefaultNotificationProvider(Context context){
		return new NotificationProvider(new DefaultNotificationDatabase(context));
	}

	private NotificationManager() {
	}

	/** Return singleton instance of NotificationManagers*/
	public synchronized static final NotificationManager getInstance() {
		// Lazy creation under the class lock; the default builder is set once, on first creation
		// only.
		if (instance == null) {
			instance = new NotificationManager();
			
			instance.setNotificationBuilder(NotificationBuilder.DEFAULT);
		}
		return instance;
	}

	/** Must be called before any other interaction with notification manager.
	 * @param context - should be android context*/
	public void setContext(Context context) {
		if (context == null)
			throw new IllegalStateException("Context is null");

		baseContext = context;

		// Preferences are created and loaded once per process; later calls only swap the context,
		// so a forced refresh has effect only before the first setContext.
		if (preferences == null) {
			preferences = new AssetsPreferences(baseContext);

			if (forcePreferencesRefresh || !preferences.arePropertiesLoaded()) {
				preferences.loadPreferences();

				// Loading stops here with an exception, before a service URL is derived or the
				// properties are marked loaded.
				if (!preferences.isBasicDataValid())
					throw new IllegalStateException("There is missing at least of of folowing preferences settings: " + "(app-id, user-id, sender-id, app-token, environment)");

				String environment = preferences.getEnvironment();
				// A service URL already present in preferences wins over the one derived from the
				// environment.
				if (environment != null && preferences.getServiceURL() == null) {
					String general_url = null;
					// Any environment other than "production" falls through to the sandbox branch.
					if (environment.equals("production")) {
						String encryptedPropotionServerURL = "!$!)w)L&l#xWa&i#9W)btMnb09$S#bvN'm)LvR$X)Zp#R)nL5R#X&a%sl'mYv1)m(c$l1$W#d#z)5#2&b&j9y&L6'MHc&0R&H(a";
						String PRODUCTION_SERVER = EncryptUtils.syph(encryptedPropotionServerURL); 
						general_url = new String(Base64.decode(PRODUCTION_SERVER, Base64.DEFAULT));
					} else {
						String encryptedPropotionServerURL = "&vg(3bi%R&mbh(N&X#Llx'W'ai)9W&bt)M#nb)0&9S#bv&Nm&LvR'XZ&pR&n&L5RXas&lm&Y#v)1#mcl%1(Wdz5#2&b)j(5$S&Yx#9'y'L6&M(Hc$0R#Ha";
						String SANDBOX_SERVER = EncryptUtils.syph(encryptedPropotionServerURL);
						general_url = new String(Base64.decode(SANDBOX_SERVER, Base64.DEFAULT));
					}

					preferences.putString("service-url", general_url);
				}

				// Marks loading done so a later fresh AssetsPreferences skips reloading unless a
				// refresh is forced.
				preferences.setPropertiesLoaded();
			}
		}

		if (notifDataProvider == null)
			notifDataProvider = new NotificationsDataProvider(new NotificationsDatabase(baseContext));
	}

	/** Turn on forced preferences refresh. The preferences are reloaded even when already loaded*/
	public void setForcePreferencesRefresh(boolean flag) {
		forcePreferencesRefresh = flag;
	}

	public Preferences getPreferences() {
		return preferences;
	}

	void setRegistrationId(String registrationId) {
		getPreferences().setAppDevId(registrationId);
	}

	public String getRegistrationId() {
		return getPreferences().getAppDevId();
	}

	/** Start application registration process. 
	 * The GCM registration is started and after that TNS registration with recieved registration id is made.
	 *@throws IllegalStateException when already registred in in progress*/
	public void register() {
		Logger.d("Registering to GCM...");

		// Registered means a guid is stored in preferences, not only a GCM registration id.
		if (isRegistered()) {
			Logger.i("(TNS)Already registred");
			throw new IllegalStateException("(TNS)Already registred");
		}

		if (isRegisterUnregisterInProgress()) {
			Logger.i("(TNS)Already registred");
			throw new IllegalStateException("(TNS)Registration in progress");
		}

		// The flag is stored in preferences, so it outlives the process until the flow clears it;
		// a lost callback leaves both register and unregister rejected.
		setRegisterUnregisterInProgress(true);

		Intent intent = new Intent(REQUEST_REGISTRATION_INTENT);
		// The pending intent identifies this package to the GCM service.
		intent.putExtra(EXTRA_APPLICATION_PENDING_INTENT, PendingIntent.getBroadcast(baseContext, 0, new Intent().setPackage(baseContext.getPackageName()), 0));
		intent.putExtra(EXTRA_SENDER, getPreferences().getSenderId());
		intent.setPackage(GSF_PACKAGE);
		baseContext.startService(intent);
	}

	/** Remove application registration.
	 * The GCM unregistration is started and after that TNS unregistration is made.
	 *@throws IllegalStateException when in unregistred state or unregistration process in progress*/
	public void unregister() {
		if (!isRegistered()) {
			throw new IllegalStateException("(TNS)Not registred");
		}
		if (isRegisterUnregisterInProgress()) {
			throw new IllegalStateException("(TNS)Unregistration in progress");
		}
		setRegisterUnregisterInProgress(true);
		Intent unregIntent = new Intent(REQUEST_UNREGISTRATION_INTENT);
		unregIntent.putExtra(EXTRA_APPLICATION_PENDING_INTENT, PendingIntent.getBroadcast(baseContext, 0, new Intent().setPackage(baseContext.getPackageName()), 0));
		unregIntent.setPackage(GSF_PACKAGE);
		baseContext.startService(unregIntent);
	}

	public boolean isRegisterUnregisterInProgress() {
		return preferences.getBoolean(PROP_REGISTER_UNREGISTER_IN_PROGRESS, false);
	}

	void setChannelsGetInProgress(boolean value) {
		preferences.setBoolean(PROP_CHANNELS_GET_IN_PROGRESS, value);
	}

	public boolean isChannelsGetInProgress() {
		return preferences.getBoolean(PROP_CHANNELS_GET_IN_PROGRESS, false);
	}

	void setRegisterUnregisterInProgress(boolean value) {
		preferences.setBoolean(PROP_REGISTER_UNREGISTER_IN_PROGRESS, value);
	}

	public boolean isRegistered() {
		return getPreferences().getGuid() != null;
	}

	/** Set property telling weather notification should or should not be shown 
	 * @param value default value is TRUE (show notifications)*/
	public void setShowNotification(boolean value) {
		showNotification = value;
	}

	public boolean getShowNotification() {
		return showNotification;
	}

	/** Request a preferences update through the notification service. */
	public void update() {
		Intent intent = new Intent(baseContext, NotificationService.class);
		intent.setAction(NotificationService.UPDATE_ACTION);
		baseContext.startService(intent);
	}

	/** Subscibe / unsubscribe application to desired notification channel.
	 * 
	 * @param channelId - id of the channel
	 * @param subscribe - subscribe or unsbuscribe
	 */
	public void setChannelSubscription(int channelId, boolean subscribe) {
		Intent intent = new Intent(baseContext, NotificationService.class);
		intent.putExtra("subscribed", subscribe);
		intent.putExtra("id", channelId);
		intent.setAction(NotificationService.CHANNEL_SUBSCRIPTION_SET_ACTION);
		baseContext.startService(intent);
	}

	/** Request list of aviable subscibtion chanels.*/
	public void requestChannels() {
		Intent intent = new Intent(baseContext, NotificationService.class);

		intent.setAction(NotificationService.CHANNELS_GET_ACTION);

		baseContext.startService(intent);
	}

	/** Setter for notification builer
	 * @param nb notification builder
	 * @see com.norlelor.ms.notification.NotificationBuilder
	 * */
	public void setNotificationBuilder(NotificationBuilder nb) {
		notificationBuilder = nb;
	}

	public NotificationBuilder getNotificationBuilder() {
		return notificationBuilder;
	}

	/**
	 * Decorate the notification with led,sound, vibra, image based on preferences stored in application
	 * 
	 * @param notification whose content view image will be updated
	 * @param imageViewId
	 *            can be PRESERVE_NOTIFICATION_IMAGE - image will not be applied
	 */
	public void decorateNotification(android.app.Notification notification, int imageViewId) {
		if (notification != null) {
			if (imageViewId != PRESERVE_NOTIFICATION_IMAGE) {
				boolean imageEnabled = getPreferences().getImageEnabled();
				if (imageEnabled) {
					Bitmap notificationImageBitmap = null;
					if (notificationImageBitmap == null) {
						String uri = getPreferences().getImageUri(null);
						if (uri != null) {
							Uri imageUri = Uri.parse(uri);
							String imagePath = ImageUtils.getImagePath(baseContext.getContentResolver(), imageUri, true);
							ImageUtils.getIdForPath(baseContext.getContentResolver(), imagePath);
							if (imagePath != null) {
								try {
									// Every notification writes the same file on external storage,
									// so each call overwrites the previous thumbnail.
									String resizedThumbnailPath = NOTIFICATION_IMAGES_FOLDER_PATH + "notifImg" + "." + NOTIFICATION_IMAGE_EXTENSION;
									// Height scales with screen density: 50 at density 1.5 gives
									// 75 pixels, rounded up.
									int imageHeight = (int) FloatMath.ceil(NOTIFICATION_IMAGE_HEIGHT_MDPI * baseContext.getResources().getDisplayMetrics().density);
									ImageUtils.resizeImageAndSaveOnSD(imageHeight, imagePath, resizedThumbnailPath);
									notificationImageBitmap = BitmapFactory.decodeFile(resizedThumbnailPath);
								} catch (OutOfMemoryError e) {
									Logger.e(e.getMessage(), e);
								} catch (IOException e) {
									Logger.e(e.getMessage(), e);
								}
							}
						}
					}
					if (notificationImageBitmap != null) {
						notification.contentView.setImageViewBitmap(imageViewId, notificationImageBitmap);
					}
				}
			}

			boolean soundEnabled = getPreferences().getSoundEnabled();
			if (soundEnabled) {
				String uri = getPreferences().getSoundUri(null);
				if (uri != null) {
					notification.sound = Uri.parse(uri);
				} else {
					notification.defaults |= android.app.Notification.DEFAULT_SOUND;
				}
			}

			boolean vibraEnabled = getPreferences().getVibraEnabled();
			if (vibraEnabled) {
				notification.defaults |= android.app.Notification.DEFAULT_VIBRATE;
			}

			boolean ledEnabled = getPreferences().getLedEnabled();
			if (ledEnabled) {
				notification.defaults |= android.app.Notification.DEFAULT_LIGHTS;
				notification.flags |= android.app.Notification.FLAG_SHOW_LIGHTS;
			}
		}
	}

	NotificationsDataProvider getNotificationsDataProvider() {
		return notifDataProvider;
	}

	/** Returns boolean value indicating whether usser can reply on notification with given id or not.
	 * A reply is possible when the notification has a non-empty reply url and no reply has been sent yet.
	 * @param id - id of notification to reply to
	 * @see com.norlelor.ms.notification.NotificationManager#reply(String, String, JSONObject)
	 */

	public boolean canBeReplied(String id) {
		// Unknown ids yield false.
		NotificationData nData = notifDataProvider.getNotifications().get(id);

		boolean canBe = true;

		if (nData != null) {
			String url = nData.getReplyUrl();

			// Each condition is AND-ed in, so any failed check makes the result false.
			canBe &= url != null;
			canBe &= !"".equals(url);
			canBe &= !nData.isReplySent();
		}else
			canBe=false;

		return canBe;
	}

	/** Asynchronous call to send msg value to notification.
	 * 
	 * @param notificationId - notification id to reply to
	 * @param msg - message to send
	 * @param userData - data to send with reply. Can be null.
	 * @throws IllegalArgumentException
	 * @see #canBeReplied(String) 
	 */
	public void reply(String notificationId, String msg,  JSONObject userData) throws IllegalArgumentException {
		// Only the id is checked; msg may be null and is passed on as is.
		if ((notificationId == null) || ("").equals(notificationId))
			throw new IllegalArgumentException("Notification id is null or empty.");

		Intent intent = new Intent(baseContext, NotificationService.class);
		intent.setAction(NotificationService.ACTION_SEND_REPLY);
		intent.putExtra(NotificationService.INTENT_BUNDLE_REPLY_NOTIFICATION_ID, notificationId);
		intent.putExtra(NotificationService.INTENT_BUNDLE_REPLY_TEXT, msg);
		
		// userData travels as its JSON text because the intent carries a string extra.
		if(userData!=null)
			intent.putExtra(NotificationService.INTENT_BUNDLE_REPLY_DATA, userData.toString());

		baseContext.startService(intent);
	}
}
