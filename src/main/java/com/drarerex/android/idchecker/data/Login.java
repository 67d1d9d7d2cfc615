package com.drarerex.android.idchecker.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Result of a Login request. MobileUserID is the id the service gives this device after a
 * successful login.
 */
public class Login implements Parcelable {

    public int ErrorID;
    public String ErrorMessage;
    public boolean LoginSuccesFull;
    public long MobileUserID;

    public Login() {
    }

    /**
     * The read order is int, string, one byte (only 1 is true), then long. A null ErrorMessage
     * is written and read back as null.
     */
    public Login(Parcel in) {
        ErrorID = in.readInt();
        ErrorMessage = in.readString();
        LoginSuccesFull = in.readByte() == 1;
        MobileUserID = in.readLong();
    }

    public static final Creator<Login> CREATOR = new Creator<Login>() {
        @Override
        public Login createFromParcel(Parcel in) {
            return new Login(in);
        }

        @Override
        public Login[] newArray(int size) {
            return new Login[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ErrorID);
        dest.writeString(ErrorMessage);
        dest.writeByte((byte) (LoginSuccesFull ? 1 : 0));
        dest.writeLong(MobileUserID);
    }
}
