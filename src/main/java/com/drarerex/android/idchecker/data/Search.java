/*
 * Holds one search result record of thirty-five public fields: document and holder details, image
 * strings, check flags, and status and error values. It crosses Android component boundaries as a
 * Parcel: writeToParcel writes it, and CREATOR rebuilds it through the Parcel constructor. Those
 * two methods must therefore list every field in the same order with matching types.
 */
package com.drarerex.android.idchecker.data;

import android.os.Parcel;
import android.os.Parcelable;

public class Search implements Parcelable {

    /**
     * Can be passed to AdministrativeResult.getString for display text; a value outside its seven
     * codes gives null.
     */
    public String adminstrativeResultField;
    public String backsideImageCroppedField;
    public String clientRefField;
    public String countryAbbreviationField;
    public String dateCheckedField;
    public String dateOfBirthField;
    public String docExpertRemarksField;
    public String docTypeDesciptionField;
    public boolean documentDoneField;
    public String documentnumberField;
    public int errorCodeField;
    public String errorMessageField;
    public String expirarydateField;
    public String expirydateTWVField;
    public String foreNameField;
    public String frontsideImageCroppedField;
    public String fullNameField;
    public String fullScanResultField;
    public String genderField;
    public boolean isFullScanField;
    public boolean lettertypeOKField;
    public String nationalityField;
    public String passPhotoField;
    public boolean passphotoLettertypeExecutedField;
    public boolean passphotoOKField;
    public String personalnumberField;
    public String rejectReasonField;
    public int rejectReasonIDField;
    /**
     * Held as a long and parceled with writeLong and readLong; leading zeros in the number are not
     * kept.
     */
    public long socialSNField;
    public String statusBackOfficeField;
    /**
     * Can be passed to SearchStatus.getString; only 1, 2, 3 and 999 give text, and other values
     * give null.
     */
    public int statusField;
    public String surnameField;
    public String typedocField;
    public String uniqueGUIDField;
    public boolean visualCheckCompletedField;

    /**
     * Leaves strings null, numbers 0 and booleans false until a caller fills the fields.
     */
    public Search() {
    }

    /**
     * Reads all thirty-five fields in declaration order, matching writeToParcel one for one:
     * twenty-five strings, three ints, one long and six booleans.
     */
    public Search(Parcel in) {
        adminstrativeResultField = in.readString();
        backsideImageCroppedField = in.readString();
        clientRefField = in.readString();
        countryAbbreviationField = in.readString();
        dateCheckedField = in.readString();
        dateOfBirthField = in.readString();
        docExpertRemarksField = in.readString();
        docTypeDesciptionField = in.readString();
        // Each boolean comes back from a single byte and is true only when that byte is 1.
        documentDoneField = in.readByte() == 1;
        documentnumberField = in.readString();
        errorCodeField = in.readInt();
        errorMessageField = in.readString();
        expirarydateField = in.readString();
        expirydateTWVField = in.readString();
        foreNameField = in.readString();
        frontsideImageCroppedField = in.readString();
        fullNameField = in.readString();
        fullScanResultField = in.readString();
        genderField = in.readString();
        isFullScanField = in.readByte() == 1;
        lettertypeOKField = in.readByte() == 1;
        nationalityField = in.readString();
        passPhotoField = in.readString();
        passphotoLettertypeExecutedField = in.readByte() == 1;
        passphotoOKField = in.readByte() == 1;
        personalnumberField = in.readString();
        rejectReasonField = in.readString();
        rejectReasonIDField = in.readInt();
        socialSNField = in.readLong();
        statusBackOfficeField = in.readString();
        statusField = in.readInt();
        surnameField = in.readString();
        typedocField = in.readString();
        uniqueGUIDField = in.readString();
        visualCheckCompletedField = in.readByte() == 1;
    }

    /**
     * Parcelable requires this public static CREATOR. createFromParcel delegates to the Parcel
     * constructor, and newArray returns an array of the given size holding only nulls.
     */
    public static final Creator<Search> CREATOR = new Creator<Search>() {
        @Override
        public Search createFromParcel(Parcel in) {
            return new Search(in);
        }

        @Override
        public Search[] newArray(int size) {
            return new Search[size];
        }
    };

    /**
     * Zero states that the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the same sequence the constructor reads. A new field needs a write here and a read
     * there at the same position, or every later field is read from the wrong bytes.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(adminstrativeResultField);
        dest.writeString(backsideImageCroppedField);
        dest.writeString(clientRefField);
        dest.writeString(countryAbbreviationField);
        dest.writeString(dateCheckedField);
        dest.writeString(dateOfBirthField);
        dest.writeString(docExpertRemarksField);
        dest.writeString(docTypeDesciptionField);
        dest.writeByte((byte) (documentDoneField ? 1 : 0));
        dest.writeString(documentnumberField);
        dest.writeInt(errorCodeField);
        dest.writeString(errorMessageField);
        dest.writeString(expirarydateField);
        dest.writeString(expirydateTWVField);
        dest.writeString(foreNameField);
        dest.writeString(frontsideImageCroppedField);
        dest.writeString(fullNameField);
        dest.writeString(fullScanResultField);
        dest.writeString(genderField);
        dest.writeByte((byte) (isFullScanField ? 1 : 0));
        dest.writeByte((byte) (lettertypeOKField ? 1 : 0));
        dest.writeString(nationalityField);
        dest.writeString(passPhotoField);
        dest.writeByte((byte) (passphotoLettertypeExecutedField ? 1 : 0));
        dest.writeByte((byte) (passphotoOKField ? 1 : 0));
        dest.writeString(personalnumberField);
        dest.writeString(rejectReasonField);
        dest.writeInt(rejectReasonIDField);
        dest.writeLong(socialSNField);
        dest.writeString(statusBackOfficeField);
        dest.writeInt(statusField);
        dest.writeString(surnameField);
        dest.writeString(typedocField);
        dest.writeString(uniqueGUIDField);
        dest.writeByte((byte) (visualCheckCompletedField ? 1 : 0));
    }
}
