/*
 * Receives push notification callbacks and routes ad notifications to screens. Each received
 * notification with app data is parsed into an ADNotification and stored under its id in a static
 * map. When the user opens that notification from the status bar, the stored action type picks the
 * screen to show. The map is the only state the two callbacks share, so opening a notification
 * that was never stored does nothing. Errors send a broadcast and resync a saved checkbox
 * preference with the real registration state, and the remaining callbacks only log.
 */
package com.norlelor.asset.retailapp.tns;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.norlelor.asset.retailapp.SettingAct;
import com.norlelor.asset.retailapp.utils.ActivityManagerUtil;
import com.norlelor.asset.retailapp.utils.AppUtils;
import com.norlelor.asset.retailapp.utils.Launcher;
import com.norlelor.ms.notification.Notification;
import com.norlelor.ms.notification.NotificationManager;
import com.norlelor.ms.notification.NotificationReceiver;
import com.norlelor.ms.notification.SubscriptionChannel;

import java.util.HashMap;

public class AdNotificationReceiver extends NotificationReceiver
{
private static final String SPECIAL_OFFER_LIST = "101";
	
	private static final String OPEN_APP = "105";
	
	private static final String SPECIAL_OFFER_ACTIVITY = "com.norlelor.asset.retailapp.SpecialOffersAct";
	private static final String MAIN_PAGE_ACTIVITY = "com.norlelor.asset.retailapp.CoverMainAct";
	private static final String SETTING_ACTIVITY = "com.norlelor.asset.retailapp.SettingAct";

	

	/**
	 * Entries are added when a notification arrives and only read when it is opened; a second
	 * notification with the same id replaces the first.
	 */
	public static HashMap<String, ADNotification> AdNotificationMap = new HashMap<String, ADNotification>();
	@Override
	public void notificationReceived(Context context, Notification notification)
	{
		// called when TNS notification is received.
		Log.d("TNSTutorial", "Notification "+notification.getId()+" "+notification.getText());
		// Notifications without app data are not stored, so opening them later has no effect.
		if(notification.getAppDataString() != null)
		{
			// The parser never returns null: malformed JSON gives an object with unset fields,
			// whose null action type then matches neither code on open.
			ADNotification adNotification = JsonParser.parseADNotification(notification.getAppDataString());
			AdNotificationMap.put(notification.getId(), adNotification);
		}
	}

	@Override
	public void onError(Context context, NotificationReceiver.Error error)
	{
		// called when TNS error occurs.
		Log.e("TNSTutorial", "An error occured: "+error.getType()+" "+error.getDescription());
		Intent intent = new Intent();
		intent.setAction(SettingAct.ACTION_ON_ERROR);
		context.sendBroadcast(intent);	
		
		Activity topActivity = ActivityManagerUtil.getTopActivity();
		String topActivityName = "";
		if(topActivity!=null){
			topActivityName = topActivity.getClass().getName();
		}
		// Unless the settings screen is on top, the stored checkbox is made to match the actual
		// registration; for example, stored true while unregistered is rewritten as false. With no
		// top activity the name stays empty, so the resync still runs.
		if(!topActivityName.equals(SETTING_ACTIVITY)){
				SharedPreferences pref = context.getSharedPreferences("SettingAct", Context.MODE_PRIVATE);
				boolean isChecked = pref.getBoolean(SettingAct.IS_CHECKED, false);
				boolean isRegistered = NotificationManager.getInstance().isRegistered();
				if(isChecked!=isRegistered){
					SharedPreferences.Editor editor = pref.edit();
					editor.putBoolean(SettingAct.IS_CHECKED, isRegistered);
					editor.commit();
				}
				
			}
	}

	@Override
	public void onNotificationsOpened(Context context, String id)
	{
		// called when notification from status bar is opened.
		Log.d("TNSTutorial", "Notification with id "+id+" opened from a status bar.");		
		
	// A null result means nothing was stored for this id, so the whole method does nothing.
	ADNotification adNotification = AdNotificationMap.get(id);
		if(adNotification!=null){

			String topActivityName = AppUtils.getTopActivityNameInDevice(context);
			boolean isRunning = AppUtils.isAppRunning(context);
			// When the app is not running, "101" opens the offer page and "105" the main page; any
			// other code does nothing.
			if (!isRunning)
			{
				// need start ad page.
				if(SPECIAL_OFFER_LIST.equals(adNotification.getActionType())){
					Launcher.showSpecialOfferPage(context);
				}else if(OPEN_APP.equals(adNotification.getActionType())){
					Launcher.showMainPage(context);
				}
			}
			else
			{
				Activity currentActivity = ActivityManagerUtil.getTopActivity();
				String currentActivityName = "";
				if(currentActivity!=null){
					currentActivityName = currentActivity.getClass().getName();
				}
					
				if(SPECIAL_OFFER_LIST.equals(adNotification.getActionType())){
					// If the app's top activity differs from the name reported for the device and
					// is the offer screen, it is finished first; either branch then shows the
					// offer page.
					if(!currentActivityName.equals(topActivityName)){
						// need finish current page first;
						if(currentActivityName.equals(SPECIAL_OFFER_ACTIVITY)){
							ActivityManagerUtil.finishActivityByClassName(SPECIAL_OFFER_ACTIVITY);
						}
						
						Launcher.showSpecialOfferPage(context);
					}else{
						// current page is already in front.
						Launcher.showSpecialOfferPage(context);
					}
				}else if(OPEN_APP.equals(adNotification.getActionType())){
					// With no activity of the app on top, the main page is opened instead.
					if(currentActivity==null){
						Launcher.showMainPage(context);
					}else{
						if(!currentActivityName.equals(topActivityName)){
							if(currentActivityName.equals(MAIN_PAGE_ACTIVITY)){
								ActivityManagerUtil.finishActivityByClassName(MAIN_PAGE_ACTIVITY);
							}
							// Relaunches the app's current activity class; the new-task flag is
							// needed because the context here is not an activity. When the names
							// match, nothing is started.
							Intent intent = new Intent(context, currentActivity.getClass());
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(intent);
						}
					}
	
				}
			}
		}
	}

	

	@Override
	public void onRegistered(Context context)
	{
		Log.d("TNSTutorial", "Registered to TNS!");
	}

	@Override
	public void onUnregistered(Context context)
	{
		Log.w("TNSTutorial", "Unregistered from TNS!");
	}

	@Override
	public void onReplyNotificationSent(Context context, String status)
	{
		Log.i("TNSTutorial", "onReplyNotificationSent! "+status);
	}

	@Override
	public void channelsReceived(Context context, SubscriptionChannel[] channelsArray)
	{
		// Concatenating the array logs its default identity string, not the channels.
		Log.i("TNSTutorial", "channelsReceived! "+channelsArray);
	}

}
