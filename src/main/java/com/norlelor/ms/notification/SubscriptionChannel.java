package com.norlelor.ms.notification;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A subscription channel of the notification hub: its id, the name and description in the device
 * language, and whether the user is subscribed to it. Parcelable, so a channel list can travel in
 * the channels broadcast to the {@link NotificationReceiver}.
 */
public class SubscriptionChannel implements Parcelable {

	public static final Parcelable.Creator<SubscriptionChannel> CREATOR = new Parcelable.Creator<SubscriptionChannel>() {
		@Override
		public SubscriptionChannel createFromParcel(Parcel in) {
			return new SubscriptionChannel(in);
		}

		@Override
		public SubscriptionChannel[] newArray(int size) {
			return new SubscriptionChannel[size];
		}
	};

	private int id;

	private String name;

	private String description;

	private boolean subscribed;

	/**
	 * @throws NullPointerException if name or description is null, as when the channel has no
	 * usable localized data; ChannelsJsonParser then leaves the channel out.
	 */
	public SubscriptionChannel(int id, String name, String description, boolean subscribed) {
		if (name == null || description == null) {
			throw new NullPointerException("Channel " + id + " has no name or description.");
		}
		this.id = id;
		this.name = name;
		this.description = description;
		this.subscribed = subscribed;
	}

	private SubscriptionChannel(Parcel parcel) {
		readFromParcel(parcel);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// The read order in readFromParcel must match: id, name, description, subscribed.
		parcel.writeInt(id);
		parcel.writeString(name);
		parcel.writeString(description);
		parcel.writeInt(subscribed ? 1 : 0);
	}

	private final void readFromParcel(Parcel parcel) {
		id = parcel.readInt();
		name = parcel.readString();
		description = parcel.readString();
		subscribed = parcel.readInt() == 1;
	}
}
