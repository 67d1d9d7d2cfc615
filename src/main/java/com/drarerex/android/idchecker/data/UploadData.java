/*
 * Holds an upload result (a unique id with an error id, message and success flag) and copies these
 * to and from a Parcel.
 */
package com.drarerex.android.idchecker.data;

import android.os.Parcel;
import android.os.Parcelable;

public class UploadData implements Parcelable {

    public String UniqueID;
    public int ErrorID;
    public String ErrorMessage;
    public boolean SuccesFull;

    public UploadData() {
    }

    /**
     * UniqueID is declared first but parceled last, after the flag, in both this constructor and
     * writeToParcel, so the two must keep that order together.
     */
    public UploadData(Parcel in) {
        ErrorID = in.readInt();
        ErrorMessage = in.readString();
        SuccesFull = in.readByte() == 1;
        UniqueID = in.readString();
    }

    public static final Creator<UploadData> CREATOR = new Creator<UploadData>() {
        @Override
        public UploadData createFromParcel(Parcel in) {
            return new UploadData(in);
        }

        @Override
        public UploadData[] newArray(int size) {
            return new UploadData[size];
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
        dest.writeString(UniqueID);
    }
}
