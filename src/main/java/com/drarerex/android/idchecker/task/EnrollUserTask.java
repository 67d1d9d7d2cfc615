/*
 * Enrolls a user with a remote REST service and parses its XML reply into an EnrollUser for
 * listeners. getAPIUrl fills a URL template with the task's parameters, each passed through
 * APIUtils and URLUtils. doInBackground issues a GET, walks the reply with a pull parser and
 * copies the text of known elements into the result. onPostExecute notifies listeners on the UI
 * thread, and they read getEnrollUser. The setters only affect a URL built afterwards, so they
 * must be called before execute.
 */
package com.drarerex.android.idchecker.task;

import android.util.Log;

import com.drarerex.android.idchecker.data.EnrollUser;
import com.drarerex.android.idchecker.util.APIUtils;
import com.drarerex.android.idchecker.util.HttpUtils;
import com.drarerex.android.idchecker.util.URLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class EnrollUserTask extends BaseTask {
    public static final String TASK_ID = EnrollUserTask.class.getSimpleName();

    // XML Node Names
    private static final String TAG_appIdentifierField = "appIdentifierField";
    /**
     * Names of the reply elements whose text is copied into EnrollUser; matching is exact and
     * case-sensitive.
     */
    private static final String TAG_mobileIDField = "mobileIDField";
    private static final String TAG_phoneIdentifierField = "phoneIdentifierField";
    private static final String TAG_phoneNumberField = "phoneNumberField";
    private static final String TAG_pinCodeField = "pinCodeField";
    private static final String TAG_userIDField = "userIDField";
    private static final String TAG_ErrorID = "ErrorID";
    private static final String TAG_ErrorMessage = "ErrorMessage";
    private static final String TAG_SuccesFull = "SuccesFull";

    // mandatory parameters
    private String mMobileNumber;
    private String mPhoneIdentifier;
    private String mPinCode;
    private String mQRCode;

    // result
    private EnrollUser mEnrollUser;

    public EnrollUserTask(String mobileNumber, String phoneIdentifier, String pinCode, String qrCode) {
        mMobileNumber = mobileNumber;
        mPhoneIdentifier = phoneIdentifier;
        mPinCode = pinCode;
        mQRCode = qrCode;
    }

    @Override
    public String getTaskId() {
        return TASK_ID;
    }

    public String getMobileNumber() {
        return mMobileNumber;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mMobileNumber = mobileNumber;
    }

    public String getPhoneIdentifier() {
        return mPhoneIdentifier;
    }

    public void setPhoneIdentifier(String phoneIdentifier) {
        this.mPhoneIdentifier = phoneIdentifier;
    }

    public String getPinCode() {
        return mPinCode;
    }

    public void setPinCode(String pinCode) {
        this.mPinCode = pinCode;
    }

    public String getQRCode() {
        return mQRCode;
    }

    public void setQRCode(String qrCode) {
        this.mQRCode = qrCode;
    }

    public EnrollUser getEnrollUser() {
        return mEnrollUser;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Fields that are missing from the reply, or whose text fails to parse, keep whatever
        // value EnrollUser starts them with.
        mEnrollUser = new EnrollUser();

        String apiUrl = getAPIUrl();
        Log.d("API", "=====> API request: Enrolluser");
        InputStream is = null;
        try {
            is = HttpUtils.httpGet(apiUrl, null, null, null, new ArrayList<>());
            XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
            xmlFactoryObject.setNamespaceAware(true);
            XmlPullParser xmlParser = xmlFactoryObject.newPullParser();
            xmlParser.setInput(is, "UTF-8");
            // tag holds the name of the element just opened and is cleared at each end tag, so
            // only text that directly follows a start tag is matched. With <ErrorID>3</ErrorID>,
            // the TEXT event sees tag "ErrorID" and stores 3.
            int eventType = xmlParser.getEventType();
            String tag = null;
            String value = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    tag = xmlParser.getName();
                } else if (eventType == XmlPullParser.END_TAG) {
                    tag = null;
                } else if (eventType == XmlPullParser.TEXT) {
                    if (tag != null) {
                        value = xmlParser.getText();
                        // When an element repeats, each later occurrence overwrites the earlier
                        // value.
                        if (tag.equals(TAG_appIdentifierField)) {
                            mEnrollUser.appIdentifierField = value;
                        } else if (tag.equals(TAG_mobileIDField)) {
                            try {
                                // A non-numeric value logs the exception and leaves the field
                                // unchanged, and parsing continues with the next element.
                                mEnrollUser.mobileIDField = Long.parseLong(value);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        } else if (tag.equals(TAG_phoneIdentifierField)) {
                            mEnrollUser.phoneIdentifierField = value;
                        } else if (tag.equals(TAG_phoneNumberField)) {
                            mEnrollUser.phoneNumberField = value;
                        } else if (tag.equals(TAG_pinCodeField)) {
                            mEnrollUser.pinCodeField = value;
                        } else if (tag.equals(TAG_userIDField)) {
                            try {
                                mEnrollUser.userIDField = Long.parseLong(value);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        } else if (tag.equals(TAG_ErrorID)) {
                            try {
                                mEnrollUser.ErrorID = Integer.parseInt(value);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        } else if (tag.equals(TAG_ErrorMessage)) {
                            mEnrollUser.ErrorMessage = value;
                        } else if (tag.equals(TAG_SuccesFull)) {
                            // Boolean.parseBoolean yields true only for "true" in any letter case;
                            // anything else, including "1", gives false.
                            mEnrollUser.SuccesFull = Boolean.parseBoolean(value);
                        }
                    }
                }
                eventType = xmlParser.next();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            // Any other failure stops parsing where it stands and keeps the fields read so far;
            // listeners are still notified afterwards.
            e.printStackTrace();
        } finally {
            // The stream is closed on every path, and any failure to close it is ignored.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        notifyListeners();
    }

    /**
     * Each placeholder is replaced in turn: three take fixed values and four take the task's
     * fields. String.replace is literal, so the braces need no escaping.
     */
    protected String getAPIUrl() {
        String apiUrl = "https://mobile-api.example/RestService/Enrolluser/{APIID}/{APIPINCODE}/{MOBILENUMBER}/{PHONEIDENTIFIER}/{PINCODE}/{QRCODE}/{APPIDENTIFIER}";
        apiUrl = apiUrl.replace("{APIID}", URLUtils.encodeURIComponent("YOUR_API_ID"));
        apiUrl = apiUrl.replace("{APIPINCODE}", URLUtils.encodeURIComponent("YOUR_API_PINCODE"));
        apiUrl = apiUrl.replace("{MOBILENUMBER}", URLUtils.encodeURIComponent(APIUtils.paramStringWithTrim(mMobileNumber)));
        apiUrl = apiUrl.replace("{PHONEIDENTIFIER}", URLUtils.encodeURIComponent(APIUtils.paramStringWithTrim(mPhoneIdentifier)));
        apiUrl = apiUrl.replace("{PINCODE}", URLUtils.encodeURIComponent(APIUtils.paramStringWithTrim(mPinCode)));
        apiUrl = apiUrl.replace("{QRCODE}", URLUtils.encodeURIComponent(APIUtils.paramStringWithTrim(mQRCode)));
        apiUrl = apiUrl.replace("{APPIDENTIFIER}", URLUtils.encodeURIComponent("YOUR_APP_IDENTIFIER"));

        return apiUrl;
    }
}
