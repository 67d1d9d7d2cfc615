/*
 * Holds the result of a PIN change (an error id, message and success flag) and copies those three
 * values to and from a Parcel.
 */
package com.drarerex.android.idchecker.data;

import android.os.Parcel;
import android.os.Parcelable;

public class UpdatePIN implements Parcelable {

    public int ErrorID;
    public String ErrorMessage;
    public boolean SuccesFull;

    public UpdatePIN() {
    }

    /**
     * Reads an int, a string, then a byte, the order writeToParcel uses; the flag is true only
     * when the byte is 1.
     */
    public UpdatePIN(Parcel in) {
        ErrorID = in.readInt();
        ErrorMessage = in.readString();
        SuccesFull = in.readByte() == 1;
    }

    public static final Creator<UpdatePIN> CREATOR = new Creator<UpdatePIN>() {
        @Override
        public UpdatePIN createFromParcel(Parcel in) {
            return new UpdatePIN(in);
        }

        @Override
        public UpdatePIN[] newArray(int size) {
            return new UpdatePIN[size];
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
        dest.writeByte((byte) (SuccesFull ? 1 : 0));
    }
}
