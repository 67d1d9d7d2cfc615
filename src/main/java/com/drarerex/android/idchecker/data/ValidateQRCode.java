/*
 * Carries the result of a QR code validation as public fields and lets Android pass it between
 * components as a Parcelable. writeToParcel flattens the fields in a fixed order, and the Parcel
 * constructor, reached through CREATOR, reads them back in that same order, so the two must always
 * change together.
 */
package com.drarerex.android.idchecker.data;

import android.os.Parcel;
import android.os.Parcelable;

@SuppressWarnings("unused")
public class ValidateQRCode implements Parcelable {

    public int ErrorID;
    public String ErrorMessage;
    public boolean SuccesFull;
    public boolean IsExpired;
    public boolean IsPermanentUser;
    public long mobileuserid;
    public long userid;
    public String Achtergrondkleur;
    public String Voorgrondkleur;
    public String KlantRefVraag;
    public String Logo;
    public String ScanDocList;
    public String ScanFormsArray;
    public String ScanIDlist;
    public float Compressie3G;
    public int ResBreedte3G;
    public int ResHoogte3G;
    public float CompressieWifi;
    public int ResBreedteWifi;
    public int ResHoogteWifi;
    public boolean DoDataCheck;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here is the wire format: any field added, removed or moved must be
        // mirrored in the Parcel constructor, or every later read shifts and yields wrong values.
        dest.writeInt(this.ErrorID);
        // writeString accepts null and readString gives null back, so unset strings survive the
        // round trip.
        dest.writeString(this.ErrorMessage);
        // Each flag goes out as a single byte, 1 for true and 0 for false; the constructor turns
        // it back into a boolean with == 1.
        dest.writeByte(this.SuccesFull ? (byte) 1 : (byte) 0);
        dest.writeByte(this.IsExpired ? (byte) 1 : (byte) 0);
        dest.writeByte(this.IsPermanentUser ? (byte) 1 : (byte) 0);
        dest.writeLong(this.mobileuserid);
        dest.writeLong(this.userid);
        dest.writeString(this.Achtergrondkleur);
        dest.writeString(this.Voorgrondkleur);
        dest.writeString(this.KlantRefVraag);
        dest.writeString(this.Logo);
        dest.writeString(this.ScanDocList);
        dest.writeString(this.ScanFormsArray);
        dest.writeString(this.ScanIDlist);
        dest.writeFloat(this.Compressie3G);
        dest.writeInt(this.ResBreedte3G);
        dest.writeInt(this.ResHoogte3G);
        dest.writeFloat(this.CompressieWifi);
        dest.writeInt(this.ResBreedteWifi);
        dest.writeInt(this.ResHoogteWifi);
        dest.writeByte(this.DoDataCheck ? (byte) 1 : (byte) 0);
    }

    /**
     * Leaves every field at its Java default: 0, false or null.
     */
    public ValidateQRCode() {
    }

    /**
     * Reads the values in exactly the order writeToParcel wrote them; for instance, the third
     * value read is the SuccesFull byte, after ErrorID and ErrorMessage.
     */
    public ValidateQRCode(Parcel in) {
        this.ErrorID = in.readInt();
        this.ErrorMessage = in.readString();
        this.SuccesFull = in.readByte() == 1;
        this.IsExpired = in.readByte() == 1;
        this.IsPermanentUser = in.readByte() == 1;
        this.mobileuserid = in.readLong();
        this.userid = in.readLong();
        this.Achtergrondkleur = in.readString();
        this.Voorgrondkleur = in.readString();
        this.KlantRefVraag = in.readString();
        this.Logo = in.readString();
        this.ScanDocList = in.readString();
        this.ScanFormsArray = in.readString();
        this.ScanIDlist = in.readString();
        this.Compressie3G = in.readFloat();
        this.ResBreedte3G = in.readInt();
        this.ResHoogte3G = in.readInt();
        this.CompressieWifi = in.readFloat();
        this.ResBreedteWifi = in.readInt();
        this.ResHoogteWifi = in.readInt();
        this.DoDataCheck = in.readByte() == 1;
    }

    /**
     * Android uses this static field to rebuild instances from a Parcel and to size arrays of
     * them; without it unparceling fails.
     */
    public static final Creator<ValidateQRCode> CREATOR = new Creator<ValidateQRCode>() {
        public ValidateQRCode createFromParcel(Parcel source) {
            return new ValidateQRCode(source);
        }

        public ValidateQRCode[] newArray(int size) {
            return new ValidateQRCode[size];
        }
    };
}
