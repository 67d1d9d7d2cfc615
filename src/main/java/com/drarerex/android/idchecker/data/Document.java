package com.drarerex.android.idchecker.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One captured side of a document: its own uuid, the DocumentSelection type bit it was captured
 * for, the side it shows (0 for the first) and the path of its saved image. A Document[] travels
 * as the DOCUMENTS extra from the document reader back to CheckIdActivity.
 */
public class Document implements Parcelable {

    public String uuid;
    public int type;
    public int sideIndex;
    public String path;

    public Document() {
    }

    /**
     * Fields are read in the order writeToParcel writes them: uuid, type, sideIndex, path. A null
     * uuid or path comes back null.
     */
    public Document(Parcel in) {
        uuid = in.readString();
        type = in.readInt();
        sideIndex = in.readInt();
        path = in.readString();
    }

    public static final Creator<Document> CREATOR = new Creator<Document>() {
        @Override
        public Document createFromParcel(Parcel in) {
            return new Document(in);
        }

        @Override
        public Document[] newArray(int size) {
            return new Document[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uuid);
        dest.writeInt(type);
        dest.writeInt(sideIndex);
        dest.writeString(path);
    }
}
