/*
 * Holds one received push notification, created either through Builder or rebuilt from a Parcel.
 * The app data is kept as a string and parsed into a JSONObject only when first requested. It is
 * then cached, and the cache is not written to the Parcel. Instances are not changed after
 * creation, except for filling that cache.
 */
package com.norlelor.ms.notification;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Notification implements Parcelable {
    
    /**
     * Android uses this to rebuild instances from a Parcel through the private Parcel constructor.
     */
    public static final Creator CREATOR = new Creator<Notification>() {
        @Override
        public Notification createFromParcel(final Parcel in) {
            return new Notification(in);
        }

        @Override
        public Notification[] newArray(final int size) {
            return new Notification[size];
        }
    };
    
    private String id;
    private String text;
    private long receivedTime;
    private long expiresTime;
    private String appDataString;
    private JSONObject appDataJson;
    private NotificationData notificationData;

    /**
     * The null/empty id check runs only on the Builder path; the Parcel constructor does not
     * check.
     */
    private Notification(final String id) {
        if (id == null || "".equals(id)) {
            throw new IllegalArgumentException("Notification id cannot be null or empty.");
        }
        this.id = id;
    }

    private Notification(final Parcel parcel) {this.readFromParcel(parcel);}

    /**
     * Gets notification id
     * 
     * @return notification id
     */
    public String getId() {return this.id;}

    /**
     * Gets notification text
     * 
     * @return notification text
     */
    public String getText() {return this.text;}

    /**
     * Gets notification received time
     * 
     * @return notification received time
     */
    public long getReceivedTime() {return receivedTime;}

    /**
     * Gets notification expires time
     * 
     * @return notification expires time
     */
    public long getExpiresTime() {return expiresTime;}

    /**
     * Gets notification application data json
     * 
     * @return notification application data json
     * @throws JSONException
     */
    public JSONObject getAppDataJson() throws JSONException {
        // Parses on first call; later calls return the same cached object.
        if (this.appDataJson == null) {
            this.appDataJson = new JSONObject(this.appDataString);
        }
        return this.appDataJson;
    }

    /**
     * Gets notification application data string (json format)
     * 
     * @return notification application data string
     */
    public String getAppDataString() {return appDataString;}

    /**
     * Checks id application data exists in this notification
     * 
     * @return true if application data exists
     */
    public boolean hasAppData() {
        // False for both null and "", so an empty string counts as no app data.
        return null != appDataString && !"".equals(appDataString);
    }

    NotificationData getNotificationData() {
        return notificationData;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The write order must match readFromParcel field for field, or values land in the wrong
        // fields.
        dest.writeString(this.id);
        dest.writeString(this.text);
        dest.writeLong(this.receivedTime);
        dest.writeLong(this.expiresTime);
        dest.writeString(this.appDataString);
        dest.writeParcelable(this.notificationData, flags);
    }

    private final void readFromParcel(final Parcel parcel) {
        this.id = parcel.readString();
        this.text = parcel.readString();
        this.receivedTime = parcel.readLong();
        this.expiresTime = parcel.readLong();
        this.appDataString = parcel.readString();
        // Notification's class loader is passed so the Parcel can locate the NotificationData
        // class.
        this.notificationData = parcel.readParcelable(Notification.class.getClassLoader());
    }
    
    /**
     * The public fields are copied into a new Notification by build, which throws
     * IllegalArgumentException for a null or empty id. notificationData is package-private, so
     * only package code can attach it.
     */
    public static class Builder {

        public String id;
        public String text;
        public long receivedTime;
        public long expiresTime;
        public String appDataString;
        NotificationData notificationData;
        
        public Notification build() {
            final Notification n = new Notification(this.id);
            n.text = this.text;
            n.receivedTime = this.receivedTime;
            n.expiresTime = this.expiresTime;
            n.appDataString = this.appDataString;
            n.notificationData = this.notificationData;
            return n;
        }
    }
}
