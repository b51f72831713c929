/*
 * Holds one notification's message id, notification id, reply URL and whether a reply was already
 * sent, and carries them across Android parcels. The public-facing constructor requires both ids
 * and starts with no reply sent. The Parcel constructor used by CREATOR restores all four fields
 * in the order writeToParcel wrote them.
 */
package com.norlelor.ms.notification;

import android.os.Parcel;
import android.os.Parcelable;

class NotificationData implements Parcelable {
	
	private String notificationId;

	private String messageId;

	private String replyUrl;

	private boolean isReplySent;

	/**
	 * Android looks up this static CREATOR field to rebuild instances, and each one goes through
	 * the private Parcel constructor.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		@Override
		public NotificationData createFromParcel(Parcel in) {
			return new NotificationData(in);
		}

		@Override
		public NotificationData[] newArray(int size) {
			return new NotificationData[size];
		}
	};

	private NotificationData(Parcel parcel) {
		readFromParcel(parcel);
	}

	/**
	 * Throws IllegalArgumentException if either id is null. replyUrl stays null until setReplyUrl
	 * is called, so canBeReplied reports false for a fresh instance.
	 */
	NotificationData(String messageId, String notificationId) {
		if (messageId == null || notificationId == null) {
			throw new IllegalArgumentException("Message messageId or notification id is null.");
		}
		this.messageId = messageId;
		this.notificationId = notificationId;
		this.isReplySent = false;
	}

	String getReplyUrl() {
		return replyUrl;
	}

	void setReplyUrl(String replyUrl) {
		this.replyUrl = replyUrl;
	}

	String getMessageId() {
		return messageId;
	}

	boolean isReplySent() {
		return isReplySent;
	}

	void setReplySent(boolean replySent) {
		this.isReplySent = replySent;
	}

	String getNotificationId() {
		return notificationId;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(messageId);
		parcel.writeString(notificationId);
		parcel.writeString(replyUrl);
		// The flag travels as an int, 1 or 0, and readFromParcel maps only 1 back to true.
		parcel.writeInt(isReplySent ? 1 : 0);
	}

	private final void readFromParcel(Parcel parcel) {
		// Read order must match the write order in writeToParcel: messageId, notificationId,
		// replyUrl, isReplySent.
		messageId = parcel.readString();
		notificationId = parcel.readString();
		replyUrl = parcel.readString();
		isReplySent = parcel.readInt() == 1;
	}
}
