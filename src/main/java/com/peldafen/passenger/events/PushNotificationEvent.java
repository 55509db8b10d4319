/*
 * Moves a push notification's seven fields through a Parcel and exposes them read-only. The only
 * constructor reads from a Parcel, so each instance comes from CREATOR rebuilding one.
 * writeToParcel must therefore write the fields in exactly the order that constructor reads them:
 * action, category, message, ride id, dialog flag, title, type. Every field is final, so a
 * notification never changes once it has been read.
 */
package com.peldafen.passenger.events;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A push notification, handed to the main activity under the "notification" extra: its type
 * (e.g. "status_update"), category (e.g. "promotions"), ride, texts and whether to show a dialog.
 */
public class PushNotificationEvent implements Parcelable {
    public static final Creator<PushNotificationEvent> CREATOR = new Creator<PushNotificationEvent>() {
        @Override
        public PushNotificationEvent createFromParcel(Parcel in) {
            return new PushNotificationEvent(in);
        }

        @Override
        public PushNotificationEvent[] newArray(int size) {
            return new PushNotificationEvent[size];
        }
    };

    private final String mAction;
    private final String mCategory;
    private final String mMessage;
    private final String mRideId;
    private final boolean mShowDialog;
    private final String mTitle;
    private final String mType;

    /**
     * The order here must match writeToParcel's. A change on only one side would shift each later
     * value into the wrong field.
     */
    protected PushNotificationEvent(Parcel in) {
        mAction = in.readString();
        mCategory = in.readString();
        mMessage = in.readString();
        mRideId = in.readString();
        // The flag travels as an int, written as 1 for true and 0 for false. Any nonzero value
        // reads back as true.
        mShowDialog = in.readInt() != 0;
        mTitle = in.readString();
        mType = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getAction() {
        return mAction;
    }

    public String getCategory() {
        return mCategory;
    }

    public String getMessage() {
        return mMessage;
    }

    public String getRideId() {
        return mRideId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getType() {
        return mType;
    }

    public boolean shouldShowDialog() {
        return mShowDialog;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mAction);
        dest.writeString(mCategory);
        dest.writeString(mMessage);
        dest.writeString(mRideId);
        // Written as an int so the constructor can turn it back into the boolean.
        dest.writeInt(mShowDialog ? 1 : 0);
        dest.writeString(mTitle);
        dest.writeString(mType);
    }
}
