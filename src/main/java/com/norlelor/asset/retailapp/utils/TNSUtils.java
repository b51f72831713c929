package com.norlelor.asset.retailapp.utils;

import android.app.Notification;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.norlelor.asset.retailapp.R;
import com.norlelor.ms.notification.NotificationBuilder;
import com.norlelor.ms.notification.NotificationManager;
import com.norlelor.ms.notification.Preferences;

/**
 * This class contains the methods that are to be used for notification.
 *
 */
public class TNSUtils {

   /** TNS string */
    private static final String TNS = "TNS";
    
    /**
     * Instance of the class
     */
    private static TNSUtils instance = null;
    
    /**
     * Instance of {@link Context}.
     */
    private Context mContext = null;
    
    /**
     * Class constructor that assigns instance of {@link Context} to the global context object.
     * 
     * @param context {@link Context} object.
     */
    public TNSUtils(Context context){
        
        // The context is kept for the life of the singleton, so passing an Activity here keeps it
        // alive; the application context avoids that.
        this.mContext = context;
    }
    
    /**
     * The TNSUtils to get singleton instance of Application context.
     * 
     * @param context The Application context 
     * 
     * @return the  TNSUtils instance.
     */
    public static synchronized TNSUtils getInstance(Context context) {
        // Only the first caller's context is stored; later calls ignore their argument and return
        // the existing instance.
        if (instance == null) {
            instance = new TNSUtils(context);
        } 
        return instance;
    }
    
    /**
     * Checks if network is available.
     * 
     * @return true if network is available, false otherwise.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivity = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            // Unlike NetworkUtils, this accepts any network type in the CONNECTED state, so the
            // two checks can disagree.
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    } 
    
    /**
     * Initializes the Notification settings. 
     */
     public void initializeNotification() {

         // The context must be set on the shared manager before the builder and preferences, which
         // are configured next.
         NotificationManager manager = NotificationManager.getInstance();
          manager.setContext(mContext);

          /* Sets the notification icon properties */
          NotificationBuilder notificationBuilder = new NotificationBuilder() {
              @Override
              public Notification getNotification(final Context context,
                  final com.norlelor.ms.notification.Notification notification) {
                  // The icon is set both on the builder and on the built notification so the
                  // launcher icon is used either way.
                  setNotificationIcon(R.drawable.ic_launcher_application);
                  android.app.Notification builderNotification = getDefaultNotification(context, notification);
                  builderNotification.icon = R.drawable.ic_launcher_application;

                  return builderNotification;
            }
          };
          

          manager.setNotificationBuilder(notificationBuilder);

          // Sound, LED and vibration are all forced on each time this runs, overriding earlier
          // preference values.
          Preferences prefs = manager.getPreferences();
          prefs.setSoundEnabled(true);
          prefs.setLedEnabled(true);
          prefs.setVibraEnabled(true);
      }
     
     /**
      * Registers the application for receiving messages from TNS Controller
      * 
      * @param isEnable Boolean to decide if to register or not
      */
      public void registerTNS(Boolean isEnable) {
          final NotificationManager manager = NotificationManager.getInstance();
          try {
                  // Comparing a Boolean with == true unboxes it, so a null isEnable throws a
                  // NullPointerException, which the catch below then swallows.
                  if (!manager.isRegistered() && (isEnable == true)) {
                      manager.register();
                  } else if (manager.isRegistered() && (isEnable == false)) {
                      manager.unregister();

          }
        /** On not able to register or unregister the application for receiving notification, the Exception is handled. 
        */
        } catch (final Exception e) {
          
        }
        }
}
