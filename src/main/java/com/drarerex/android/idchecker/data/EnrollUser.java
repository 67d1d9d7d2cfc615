/*
 * Holds an enrollment result: the app, phone and user identifiers, phone number and PIN, with an
 * error id, message and success flag. It copies all of these to and from a Parcel field by field.
 */
package com.drarerex.android.idchecker.data;

import android.os.Parcel;
import android.os.Parcelable;

public class EnrollUser implements Parcelable {

    public String appIdentifierField;
    /**
     * mobileIDField and userIDField are longs, so they must be parceled with readLong and
     * writeLong; an int call would misalign every later field.
     */
    public long mobileIDField;
    public String phoneIdentifierField;
    public String phoneNumberField;
    /**
     * Held as the text the service sends, so a PIN with leading zeros keeps them.
     */
    public String pinCodeField;
    public long userIDField;
    public int ErrorID;
    public String ErrorMessage;
    public boolean SuccesFull;

    public EnrollUser() {
    }

    /**
     * The order must match writeToParcel exactly: string, long, three strings, long, int, string,
     * byte. A mismatch shifts every later value.
     */
    public EnrollUser(Parcel in) {
        appIdentifierField = in.readString();
        mobileIDField = in.readLong();
        phoneIdentifierField = in.readString();
        phoneNumberField = in.readString();
        pinCodeField = in.readString();
        userIDField = in.readLong();
        ErrorID = in.readInt();
        ErrorMessage = in.readString();
        // The flag is stored as one byte, 1 for true; any other byte, including 0, reads back as
        // false.
        SuccesFull = in.readByte() == 1;
    }

    public static final Creator<EnrollUser> CREATOR = new Creator<EnrollUser>() {
        @Override
        public EnrollUser createFromParcel(Parcel in) {
            return new EnrollUser(in);
        }

        @Override
        public EnrollUser[] newArray(int size) {
            return new EnrollUser[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(appIdentifierField);
        dest.writeLong(mobileIDField);
        dest.writeString(phoneIdentifierField);
        dest.writeString(phoneNumberField);
        dest.writeString(pinCodeField);
        dest.writeLong(userIDField);
        dest.writeInt(ErrorID);
        dest.writeString(ErrorMessage);
        dest.writeByte((byte) (SuccesFull ? 1 : 0));
    }
}
