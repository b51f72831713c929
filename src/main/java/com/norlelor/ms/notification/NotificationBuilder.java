/*
 * Turns a library notification into an Android status bar notification that opens
 * NotificationService when tapped. It applies image, sound, vibration and LED settings read from
 * the NotificationManager singleton's preferences. DEFAULT simply returns getDefaultNotification.
 * Subclasses implement getNotification and can change the icon through setNotificationIcon. The
 * image is shown from a resized copy cached at a fixed external storage path.
 */
package com.norlelor.ms.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import com.norlelor.ms.notification.util.ImageUtils;
import com.norlelor.ms.notification.util.Logger;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class NotificationBuilder {

    /**
     * Image height in mdpi pixels, scaled by screen density before resizing.
     */
    private static final int NOTIFICATION_IMAGE_HEIGHT_MDPI = 50;
    private static final String DEFAULT_DATE_TIME_FORMAT = "dd.MM.yyyy HH:mm";
    /**
     * One shared file reused by every call, so all notifications show the same cached image.
     */
    private static final String NOTIFICATION_IMAGE_PATH = Environment.getExternalStorageDirectory()
                    .getAbsolutePath()
                    + "/notifImage.png";
    
    public static final NotificationBuilder DEFAULT = new NotificationBuilder() {
        @Override
        public Notification getNotification(final Context context, final com.norlelor.ms.notification.Notification notification) {
            return getDefaultNotification(context, notification);
        }
    };

    public abstract Notification getNotification(Context context, com.norlelor.ms.notification.Notification notification);
    
    private int icon = android.R.drawable.stat_sys_warning;
    
    protected final Notification getDefaultNotification(final Context context, final com.norlelor.ms.notification.Notification notification){
        final Preferences preferences  = NotificationManager.getInstance().getPreferences(); 
                
            // Icon, ticker text and the current time as the event time.
            final Notification n = new Notification(this.getNotificationIcon(),
                            notification.getText(),
                            System.currentTimeMillis());

            final Intent i = new Intent(context, NotificationService.class);
            i.setAction(NotificationService.NOTIFICATION_OPENED_ACTION);
            i.putExtra("BUNDLE_KEY_SELECTED_NOTIFICATION_ID", notification.getId());

            // Title is the notification text; content text is its received time in day.month.year
            // hours:minutes form.
            n.setLatestEventInfo(context,
                            notification.getText(),
                            new SimpleDateFormat(DEFAULT_DATE_TIME_FORMAT).format(new Date(notification
                                            .getReceivedTime())),
                            PendingIntent.getService(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT));
            // Auto-cancel removes the entry once the user taps it.
            n.flags |= Notification.FLAG_AUTO_CANCEL;
            
            //start icon code
            boolean isImageEnabled = preferences.getImageEnabled();
                    
            String imageUri = preferences.getImageUri("");
            
            // No stored image URI reads as the empty string, which this check excludes.
            if(isImageEnabled && !"".equals(imageUri)) {
                
                Bitmap image = BitmapFactory.decodeFile(NOTIFICATION_IMAGE_PATH);
                // If no cached image decodes, any stale file is deleted and a fresh one is resized
                // from the stored URI. This notification gets no image; the new file is only shown
                // by a later call that decodes it.
                if (null == image) {
                    File f = new File(NOTIFICATION_IMAGE_PATH);
                    if(f.exists()){
                        f.delete();
                    }
                    String biggerImagePath = ImageUtils.getImagePath(context.getContentResolver(), Uri
                                    .parse(imageUri), true);
                    
                    if (null != biggerImagePath) {
                        // Rounds up the scaled height, for example 50 × 1.5 density = 75 pixels,
                        // and 50 × 1.33 = 66.5, rounded to 67.
                        int desiredHeight = (int) Math.ceil(NOTIFICATION_IMAGE_HEIGHT_MDPI
                                        * context.getResources().getDisplayMetrics().density);
                        try {
                            ImageUtils.resizeImageAndSaveOnSD(desiredHeight, biggerImagePath, f.getAbsolutePath());
                        } catch (OutOfMemoryError e) {
                            Logger.e("failed to load notif image", e);
                        } catch (IOException e) {
                            Logger.e("failed to load notif image", e);
                        }
                    }
                } else {
                    // The image goes into the icon view of the default content view.
                    n.contentView.setImageViewBitmap(android.R.id.icon, image);
                }                
            }
            //end icon code
            
            boolean isSoundEnabled = preferences.getSoundEnabled();
            if(isSoundEnabled){
                // A stored sound URI takes precedence; without one, the system default sound is
                // added to the defaults flags.
                final String soundUri = preferences.getSoundUri(null);
                if(soundUri != null) {
                    n.sound = Uri.parse(soundUri);
                } else {
                    n.defaults |= Notification.DEFAULT_SOUND;
                }
            }
            boolean isVibraEnabled = preferences.getVibraEnabled();
            if(isVibraEnabled){
                n.defaults |= Notification.DEFAULT_VIBRATE;
              }           

            boolean isLedEnabled = preferences.getLedEnabled();
            if(isLedEnabled){
                n.defaults |= Notification.DEFAULT_LIGHTS;
              }           
            
            return n;
    }

    /**
     * Defaults to the platform warning icon unless a subclass sets another.
     */
    protected int getNotificationIcon() {
        return icon ;
    }
    protected void setNotificationIcon(final int icon) {
        this.icon = icon;
    }
    protected Bitmap getNotificationBitmap() {
        return null;
    }
}
