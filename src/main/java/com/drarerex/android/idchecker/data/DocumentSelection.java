/*
 * Carries one document choice: its name, type code, side count and page format. It writes the
 * choice to a Parcel and reads it back in a fixed field order.
 */
package com.drarerex.android.idchecker.data;

import android.os.Parcel;
import android.os.Parcelable;

public class DocumentSelection implements Parcelable {

    /**
     * In binary, 1023 sets bits 0 to 9, 1024 sets only bit 10 and 1046528 sets bits 11 to 19, so
     * the three values share no bits.
     */
    public static final int TYPE_ID = 1023;
    public static final int TYPE_DOC_TAX = 1024;
    public static final int TYPE_DOC = 1046528;

    public static final int FORMAT_PORTRAIT = 1;
    public static final int FORMAT_LANDSCAPE = 2;

    public String name;
    public int type;
    public int numberOfSides;
    public int format;

    public DocumentSelection() {
    }

    /**
     * Reads in the same order writeToParcel writes: name, type, sides, format.
     */
    public DocumentSelection(Parcel in) {
        name = in.readString();
        type = in.readInt();
        numberOfSides = in.readInt();
        format = in.readInt();
    }

    public static final Creator<DocumentSelection> CREATOR = new Creator<DocumentSelection>() {
        @Override
        public DocumentSelection createFromParcel(Parcel in) {
            return new DocumentSelection(in);
        }

        @Override
        public DocumentSelection[] newArray(int size) {
            return new DocumentSelection[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(type);
        dest.writeInt(numberOfSides);
        dest.writeInt(format);
    }

}
