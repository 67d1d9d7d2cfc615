/*
 * Holds the result of a person validation (an error id, message and success flag) and copies these
 * to and from a Parcel.
 */
package com.drarerex.android.idchecker.data;

import android.os.Parcel;
import android.os.Parcelable;

public class ValidatePerson implements Parcelable {

    public int ErrorID;
    public String ErrorMessage;
    public boolean SuccesFull;

    public ValidatePerson() {
    }

    /**
     * Reads an int, a string, then a byte in writeToParcel's order; a byte of 1 gives true and
     * anything else gives false.
     */
    public ValidatePerson(Parcel in) {
        ErrorID = in.readInt();
        ErrorMessage = in.readString();
        SuccesFull = in.readByte() == 1;
    }

    public static final Creator<ValidatePerson> CREATOR = new Creator<ValidatePerson>() {
        @Override
        public ValidatePerson createFromParcel(Parcel in) {
            return new ValidatePerson(in);
        }

        @Override
        public ValidatePerson[] newArray(int size) {
            return new ValidatePerson[size];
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
