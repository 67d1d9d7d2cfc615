/*
 * Keeps the app's user session and settings in one private SharedPreferences file and mirrors each
 * entry in a field. The constructor loads every field through read(); getters and setters then
 * work on the fields only, and nothing reaches storage until write() commits them all at once.
 * reset() clears most fields and writes straight away, and destroy() drops the storage handle. The
 * document list is held as a JSON string, and getDocumentsAsList and setDocuments convert between
 * it and Document objects.
 */
package com.drarerex.android.idchecker.preference;

import android.content.Context;
import android.content.SharedPreferences;

import com.drarerex.android.idchecker.data.Document;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserPreferences {

    /**
     * Name of the preference file; changing it makes existing installs start from empty values.
     */
    private static final String PREFERENCE_NAME = "USER_PREFERENCES";
    /**
     * Keys under which each field is stored; renaming one orphans the value saved under the old
     * key.
     */
    private static final String KEY_QR_CODE = "QR_CODE";
    private static final String KEY_PIN = "PIN";
    private static final String KEY_USER_ID = "USER_ID";
    private static final String KEY_MOBILE_ID = "MOBILE_ID";
    private static final String KEY_IS_PERMANENT_USER = "IS_PERMANENT_USER";
    private static final String KEY_KLANT_REF_VRAAG = "KEY_KLANT_REF_VRAAG";
    private static final String KEY_DO_DATA_CHECK = "KEY_DO_DATA_CHECK";
    private static final String KEY_MOBILE_NUMBER = "MOBILE_NUMBER";
    private static final String KEY_GEO_LAT = "KEY_GEO_LAT";
    private static final String KEY_GEO_LON = "KEY_GEO_LON";
    private static final String KEY_BACKGROUND_COLOR = "BACKGROUND_COLOR";
    private static final String KEY_FOREGROUND_COLOR = "FOREGROUND_COLOR";
    private static final String KEY_SCAN_DOC_LIST = "SCAN_DOC_LIST";
    private static final String KEY_SCAN_FORMS_ARRAY = "SCAN_FORMS_ARRAY";
    private static final String KEY_SCAN_ID_LIST = "SCAN_ID_LIST";
    private static final String KEY_COMPRESSION_3G = "COMPRESSIE_3G";
    private static final String KEY_RES_WIDTH_3G = "RES_WIDTH_3G";
    private static final String KEY_RES_HEIGHT_3G = "RES_HEIGHT_3G";
    private static final String KEY_COMPRESSION_WIFI = "COMPRESSION_WIFI";
    private static final String KEY_RES_WIDTH_WIFI = "RES_WIDTH_WIFI";
    private static final String KEY_RES_HEIGHT_WIFI = "RES_HEIGHT_WIFI";
    private static final String KEY_LANGUAGE = "LANGUAGE";
    private static final String KEY_DOCUMENTS = "DOCUMENTS";
    private static final String KEY_FAILED_LOGIN_COUNTER = "FAILED_LOGIN_COUNTER";
    private static final String KEY_HAS_VIEWED_MANUAL = "HAS_VIEWED_MANUAL";
    private static final String KEY_HAS_VIEWED_HELP_VIDEO = "HAS_VIEWED_HELP_VIDEO";

    /**
     * JSON member names for each Document inside the DOCUMENTS array; setDocuments writes them and
     * getDocumentsAsList reads them, so the two must stay in step.
     */
    private static final String TAG_UUID = "uuid";
    private static final String TAG_TYPE = "type";
    private static final String TAG_SIDE_INDEX = "sideIndex";
    private static final String TAG_PATH = "path";

    /**
     * Set in the constructor and cleared by destroy(); read, write and reset dereference it, so
     * they must not run after destroy.
     */
    private SharedPreferences mSharedPreferences;

    /**
     * In-memory copies of the stored values; they can differ from storage until write() runs.
     */
    private String mQRCode;
    private String mPIN;
    private long mUserId;
    private long mMobileId;
    private boolean mIsPermanentUser;
    private String mKlantRefVraag;
    private boolean mDoDataCheck;
    private String mMobileNumber;
    private float mGeoLat;
    private float mGeoLon;
    private String mBackgroundColor;
    private String mForegroundColor;
    private String mScanDocList;
    private String mScanFormsArray;
    private String mScanIdList;
    private float mCompression3G;
    private int mResWidth3G;
    private int mResHeight3G;
    private float mCompressionWifi;
    private int mResWidthWifi;
    private int mResHeightWifi;
    private String mLanguage;
    /**
     * JSON text of the form {"DOCUMENTS":[...]}; it is "" when nothing is stored and null right
     * after reset().
     */
    private String mDocuments;
    private int mFailedLoginCounter;
    private boolean mHasViewedManual;
    private boolean mHasViewedHelpVideo;

    public UserPreferences(Context context) {
        // MODE_PRIVATE limits the file to the calling app.
        mSharedPreferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        // Loads the fields at once, so the getters return stored values without an explicit read.
        read();
    }

    /**
     * Overwrites every field with its stored value and discards unsaved setter changes; a missing
     * key gives the default: "" for strings, 0 for numbers and false for flags.
     */
    public void read() {
        mQRCode = mSharedPreferences.getString(KEY_QR_CODE, "");
        mPIN = mSharedPreferences.getString(KEY_PIN, "");
        mUserId = mSharedPreferences.getLong(KEY_USER_ID, 0);
        mMobileId = mSharedPreferences.getLong(KEY_MOBILE_ID, 0);
        mIsPermanentUser = mSharedPreferences.getBoolean(KEY_IS_PERMANENT_USER, false);
        mKlantRefVraag = mSharedPreferences.getString(KEY_KLANT_REF_VRAAG, "");
        mDoDataCheck = mSharedPreferences.getBoolean(KEY_DO_DATA_CHECK, false);
        mMobileNumber = mSharedPreferences.getString(KEY_MOBILE_NUMBER, "");
        mGeoLat = mSharedPreferences.getFloat(KEY_GEO_LAT, 0);
        mGeoLon = mSharedPreferences.getFloat(KEY_GEO_LON, 0);
        mBackgroundColor = mSharedPreferences.getString(KEY_BACKGROUND_COLOR, "");
        mForegroundColor = mSharedPreferences.getString(KEY_FOREGROUND_COLOR, "");
        mScanDocList = mSharedPreferences.getString(KEY_SCAN_DOC_LIST, "");
        mScanFormsArray = mSharedPreferences.getString(KEY_SCAN_FORMS_ARRAY, "");
        mScanIdList = mSharedPreferences.getString(KEY_SCAN_ID_LIST, "");
        mCompression3G = mSharedPreferences.getFloat(KEY_COMPRESSION_3G, 0);
        mResWidth3G = mSharedPreferences.getInt(KEY_RES_WIDTH_3G, 0);
        mResHeight3G = mSharedPreferences.getInt(KEY_RES_HEIGHT_3G, 0);
        mCompressionWifi = mSharedPreferences.getFloat(KEY_COMPRESSION_WIFI, 0);
        mResWidthWifi = mSharedPreferences.getInt(KEY_RES_WIDTH_WIFI, 0);
        mResHeightWifi = mSharedPreferences.getInt(KEY_RES_HEIGHT_WIFI, 0);
        mLanguage = mSharedPreferences.getString(KEY_LANGUAGE, "");
        mDocuments = mSharedPreferences.getString(KEY_DOCUMENTS, "");
        mFailedLoginCounter = mSharedPreferences.getInt(KEY_FAILED_LOGIN_COUNTER, 0);
        mHasViewedManual = mSharedPreferences.getBoolean(KEY_HAS_VIEWED_MANUAL, false);
        mHasViewedHelpVideo = mSharedPreferences.getBoolean(KEY_HAS_VIEWED_HELP_VIDEO, false);
    }

    /**
     * Writes all fields through one editor, so each call persists every value, not just the ones
     * changed since the last read.
     */
    public void write() {
        SharedPreferences.Editor editor = mSharedPreferences.edit();

        editor.putString(KEY_QR_CODE, mQRCode);
        editor.putString(KEY_PIN, mPIN);
        editor.putLong(KEY_USER_ID, mUserId);
        editor.putLong(KEY_MOBILE_ID, mMobileId);
        editor.putBoolean(KEY_IS_PERMANENT_USER, mIsPermanentUser);
        editor.putString(KEY_KLANT_REF_VRAAG, mKlantRefVraag);
        editor.putBoolean(KEY_DO_DATA_CHECK, mDoDataCheck);
        editor.putString(KEY_MOBILE_NUMBER, mMobileNumber);
        editor.putFloat(KEY_GEO_LAT, mGeoLat);
        editor.putFloat(KEY_GEO_LON, mGeoLon);
        editor.putString(KEY_BACKGROUND_COLOR, mBackgroundColor);
        editor.putString(KEY_FOREGROUND_COLOR, mForegroundColor);
        editor.putString(KEY_SCAN_DOC_LIST, mScanDocList);
        editor.putString(KEY_SCAN_FORMS_ARRAY, mScanFormsArray);
        editor.putString(KEY_SCAN_ID_LIST, mScanIdList);
        editor.putFloat(KEY_COMPRESSION_3G, mCompression3G);
        editor.putInt(KEY_RES_WIDTH_3G, mResWidth3G);
        editor.putInt(KEY_RES_HEIGHT_3G, mResHeight3G);
        editor.putFloat(KEY_COMPRESSION_WIFI, mCompressionWifi);
        editor.putInt(KEY_RES_WIDTH_WIFI, mResWidthWifi);
        editor.putInt(KEY_RES_HEIGHT_WIFI, mResHeightWifi);
        editor.putString(KEY_LANGUAGE, mLanguage);
        editor.putString(KEY_DOCUMENTS, mDocuments);
        editor.putInt(KEY_FAILED_LOGIN_COUNTER, mFailedLoginCounter);
        editor.putBoolean(KEY_HAS_VIEWED_MANUAL, mHasViewedManual);
        editor.putBoolean(KEY_HAS_VIEWED_HELP_VIDEO, mHasViewedHelpVideo);

        // commit() writes synchronously on the calling thread, so the values are on disk when
        // write() returns.
        editor.commit();
    }

    /**
     * Clears the session and settings and persists them at once. Strings set to null are removed
     * by putString, so after the next read() they come back as ""; mKlantRefVraag is set to ""
     * directly. mLanguage is not touched, so the chosen language survives a reset.
     */
    public void reset() {
        mQRCode = null;
        mPIN = null;
        mUserId = 0;
        mMobileId = 0;
        mIsPermanentUser = false;
        mKlantRefVraag = "";
        mDoDataCheck = false;
        mMobileNumber = null;
        mGeoLat = 0;
        mGeoLon = 0;
        mBackgroundColor = null;
        mForegroundColor = null;
        mScanDocList = null;
        mScanFormsArray = null;
        mScanIdList = null;
        mCompression3G = 0;
        mResWidth3G = 0;
        mResHeight3G = 0;
        mCompressionWifi = 0;
        mResWidthWifi = 0;
        mResHeightWifi = 0;
        mDocuments = null;
        mFailedLoginCounter = 0;
        mHasViewedManual = false;
        mHasViewedHelpVideo = false;
        write();
    }

    /**
     * Releases the SharedPreferences handle; the in-memory fields keep their values for the
     * getters.
     */
    public void destroy() {
        mSharedPreferences = null;
    }

    /**
     * Like the other string getters cleared by reset(), this returns null right after reset() and
     * "" once read() has run with no value stored.
     */
    public String getQRCode() {
        return mQRCode;
    }

    public void setQRCode(String qrCode) {
        mQRCode = qrCode;
    }

    public String getPIN() {
        return mPIN;
    }

    public void setPIN(String pin) {
        mPIN = pin;
    }

    public long getUserId() {
        return mUserId;
    }

    /**
     * 0 is also the default when no user id is stored, so a stored 0 cannot be told apart from
     * none.
     */
    public void setUserId(long userId) {
        mUserId = userId;
    }

    public long getMobileId() {
        return mMobileId;
    }

    public void setMobileId(long mobileId) {
        mMobileId = mobileId;
    }

    public boolean isPermanentUser() {
        return mIsPermanentUser;
    }

    public void setPermanentUser(boolean permanentUser) {
        mIsPermanentUser = permanentUser;
    }

    public String getKlantRefVraag() {
        return mKlantRefVraag;
    }

    public void setKlantRefVraag(String klantRefVraag) {
        mKlantRefVraag = klantRefVraag;
    }

    public boolean getDoDataCheck() {
        return mDoDataCheck;
    }

    public void setDoDataCheck(boolean doDataCheck) {
        mDoDataCheck = doDataCheck;
    }

    public String getMobileNumber() {
        return mMobileNumber;
    }

    public void setMobileNumber(String mobileNumber) {
        mMobileNumber = mobileNumber;
    }

    /**
     * Stored as a float, so a coordinate keeps only about seven significant digits; for example,
     * 52.3731234 is held as roughly 52.373123.
     */
    public float getGeoLat() {
        return mGeoLat;
    }

    public void setGeoLat(float geoLat) {
        mGeoLat = geoLat;
    }

    public float getGeoLon() {
        return mGeoLon;
    }

    public void setGeoLon(float geoLon) {
        mGeoLon = geoLon;
    }

    public String getBackgroundColor() {
        return mBackgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        mBackgroundColor = backgroundColor;
    }

    public String getForegroundColor() {
        return mForegroundColor;
    }

    public void setForegroundColor(String foregroundColor) {
        mForegroundColor = foregroundColor;
    }

    public String getScanDocList() {
        return mScanDocList;
    }

    public void setScanDocList(String scanDocList) {
        mScanDocList = scanDocList;
    }

    public String getScanFormsArray() {
        return mScanFormsArray;
    }

    public void setScanFormsArray(String scanFormsArray) {
        mScanFormsArray = scanFormsArray;
    }

    public String getScanIdList() {
        return mScanIdList;
    }

    public void setScanIdList(String scanIdList) {
        mScanIdList = scanIdList;
    }

    public float getCompression3G() {
        return mCompression3G;
    }

    public void setCompression3G(float compression3G) {
        mCompression3G = compression3G;
    }

    public int getResWidth3G() {
        return mResWidth3G;
    }

    public void setResWidth3G(int resWidth3G) {
        mResWidth3G = resWidth3G;
    }

    public int getResHeight3G() {
        return mResHeight3G;
    }

    public void setResHeight3G(int resHeight3G) {
        mResHeight3G = resHeight3G;
    }

    public float getCompressionWifi() {
        return mCompressionWifi;
    }

    public void setCompressionWifi(float compressionWifi) {
        this.mCompressionWifi = compressionWifi;
    }

    public int getResWidthWifi() {
        return mResWidthWifi;
    }

    public void setResWidthWifi(int resWidthWifi) {
        this.mResWidthWifi = resWidthWifi;
    }

    public int getResHeightWifi() {
        return mResHeightWifi;
    }

    public void setResHeightWifi(int resHeightWifi) {
        this.mResHeightWifi = resHeightWifi;
    }

    public String getLanguage() {
        return mLanguage;
    }

    public void setLanguage(String language) {
        mLanguage = language;
    }

    public String getDocuments() {
        return mDocuments;
    }

    /**
     * Parses mDocuments into a fresh list on each call. It returns null when the text is not a
     * JSON object with a DOCUMENTS array, which includes the default "" from read(); an empty
     * array gives an empty list. Missing members fall back to the optString and optInt defaults,
     * "" and 0.
     */
    public List<Document> getDocumentsAsList() {
        try {
            JSONArray jsonDocuments = new JSONObject(mDocuments).getJSONArray("DOCUMENTS");
            if (jsonDocuments != null) {
                List<Document> documents = new ArrayList<Document>();
                // j holds the length so that it is read only once.
                for (int i = 0, j = jsonDocuments.length(); i < j; i++) {
                    // getJSONObject throws if an entry is not an object, which aborts the whole
                    // parse and returns null rather than a partial list.
                    JSONObject jsonDocument = jsonDocuments.getJSONObject(i);
                    Document document = new Document();
                    document.uuid = jsonDocument.optString(TAG_UUID);
                    document.type = jsonDocument.optInt(TAG_TYPE);
                    document.sideIndex = jsonDocument.optInt(TAG_SIDE_INDEX);
                    document.path = jsonDocument.optString(TAG_PATH);
                    documents.add(document);
                }
                return documents;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Stores the text as it is, without checking it; getDocumentsAsList later returns null if it
     * does not have the expected shape.
     */
    public void setDocuments(String documents) {
        mDocuments = documents;
    }

    /**
     * Rebuilds mDocuments from the list; a null or empty list produces {"DOCUMENTS":[]}. Like the
     * other setters it does not persist, so write() must follow.
     */
    public void setDocuments(List<Document> documents) {
        JSONObject jsonRoot = new JSONObject();
        JSONArray jsonDocuments = new JSONArray();

        if (documents != null) {
            for (Document document : documents) {
                JSONObject jsonDocument = new JSONObject();
                // If a put throws, the object is still added with whatever members were set before
                // the failure.
                try {
                    jsonDocument.put(TAG_UUID, document.uuid);
                    jsonDocument.put(TAG_TYPE, document.type);
                    jsonDocument.put(TAG_SIDE_INDEX, document.sideIndex);
                    jsonDocument.put(TAG_PATH, document.path);
                } catch (JSONException e) {
                }
                jsonDocuments.put(jsonDocument);
            }
        }

        try {
            jsonRoot.put("DOCUMENTS", jsonDocuments);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Replaces the previous value entirely; entries are not merged with older ones.
        mDocuments = jsonRoot.toString();
    }

    /**
     * This class changes the counter only in reset(), which sets it to 0; callers must call
     * write() to keep a new value.
     */
    public int getFailedLoginCounter() {
        return mFailedLoginCounter;
    }

    public void setFailedLoginCounter(int failedLoginCounter) {
        mFailedLoginCounter = failedLoginCounter;
    }

    /**
     * A changed flag persists only after write(), and reset() clears it to false.
     */
    public boolean hasViewedManual() {
        return mHasViewedManual;
    }

    public void setHasViewedManual(boolean hasViewedManual) {
        this.mHasViewedManual = hasViewedManual;
    }

    public boolean hasViewedHelpVideo() {
        return mHasViewedHelpVideo;
    }

    public void setHasViewedHelpVideo(boolean hasViewedHelpVideo) {
        mHasViewedHelpVideo = hasViewedHelpVideo;
    }
}
