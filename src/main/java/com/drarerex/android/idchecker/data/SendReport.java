/*
 * Holds an error id, an error message and a success flag and carries them through a Parcel.
 * writeToParcel and the Parcel constructor must keep the same field order, or a read gets the
 * wrong values.
 */
package com.drarerex.android.idchecker.data;

import android.os.Parcel;
import android.os.Parcelable;

public class SendReport implements Parcelable {

    public int ErrorID;
    public String ErrorMessage;
    public boolean SuccesFull;

    public SendReport() {
    }

    /**
     * Same int, string, byte layout as UpdatePIN. A null ErrorMessage comes back null, and only a
     * byte of 1 sets SuccesFull.
     */
    public SendReport(Parcel in) {
        ErrorID = in.readInt();
        ErrorMessage = in.readString();
        SuccesFull = in.readByte() == 1;
    }

    public static final Creator<SendReport> CREATOR = new Creator<SendReport>() {
        @Override
        public SendReport createFromParcel(Parcel in) {
            return new SendReport(in);
        }

        @Override
        public SendReport[] newArray(int size) {
            return new SendReport[size];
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
        // True is written as 1 and false as 0, which matches the read side's test for 1.
        dest.writeByte((byte) (SuccesFull ? 1 : 0));
    }
}
