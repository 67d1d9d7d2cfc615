/*
 * Asks the IDC REST service's UpdatePINcode endpoint to set a new PIN for a mobile user, then
 * parses the XML reply into an UpdatePIN. The constructor and setters hold the user id and new
 * PIN. doInBackground builds the URL through getAPIUrl, performs the GET and fills mUpdatePIN from
 * the ErrorID, ErrorMessage and SuccesFull elements. onPostExecute then calls notifyListeners,
 * after which getUpdatePIN returns the result; it is null until doInBackground runs.
 */
package com.drarerex.android.idchecker.task;

import android.util.Log;

import com.drarerex.android.idchecker.data.UpdatePIN;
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

public class UpdatePINCodeTask extends BaseTask {

    private static final String TAG_ErrorID = "ErrorID";
    private static final String TAG_ErrorMessage = "ErrorMessage";
    private static final String TAG_SuccesFull = "SuccesFull";

    /**
     * Returned by getTaskId so a TaskListener receiving a BaseTask can tell this task,
     * "UpdatePINCodeTask", apart from others.
     */
    public static final String TASK_ID = UpdatePINCodeTask.class.getSimpleName();

    private String mMobileUserId;
    private String mNewPINCode;
    private UpdatePIN mUpdatePIN;

    public UpdatePINCodeTask(String mobileUserId, String newPinCode) {
        mMobileUserId = mobileUserId;
        mNewPINCode = newPinCode;
    }

    @Override
    public String getTaskId() {
        return TASK_ID;
    }

    public String getMobileUserId() {
        return mMobileUserId;
    }

    public void setMobileUserId(String mobileUserId) {
        this.mMobileUserId = mobileUserId;
    }

    public String getNewPINCode() {
        return mNewPINCode;
    }

    public void setNewPINCode(String newPINCode) {
        this.mNewPINCode = newPINCode;
    }

    public UpdatePIN getUpdatePIN() {
        return mUpdatePIN;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // A fresh result for each run; if the request fails it stays partly or wholly unfilled,
        // but is not null.
        mUpdatePIN = new UpdatePIN();
        String urlString = getAPIUrl();
        Log.d("API", "=====> API request: " + TASK_ID);
        InputStream stream = null;
        try {
            stream = HttpUtils.httpGet(urlString, null, null, null, new ArrayList());
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // Namespace awareness makes getName return local names, so prefixed elements still
            // match the tag constants.
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();

            xpp.setInput(stream, "UTF-8");
            int eventType = xpp.getEventType();
            String tag = null;
            // Read the result fields from the text of their elements
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    tag = xpp.getName();
                } else if (eventType == XmlPullParser.END_TAG) {
                    // Reset on each close so text between elements is ignored; a repeated element
                    // overwrites the earlier value.
                    tag = null;
                } else if (XmlPullParser.TEXT == eventType && tag != null) {
                    String text = xpp.getText();
                    if (tag.equals(TAG_ErrorID)) {
                        try {
                            // Non-numeric text is logged, and the field keeps its starting value.
                            mUpdatePIN.ErrorID = Integer.parseInt(text);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    } else if (tag.equals(TAG_ErrorMessage)) {
                        mUpdatePIN.ErrorMessage = text;
                    } else if (tag.equals(TAG_SuccesFull)) {
                        // Text other than "true" in any letter case, such as "1", gives false.
                        mUpdatePIN.SuccesFull = Boolean.parseBoolean(text);
                    }
                }
                eventType = xpp.next();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Close errors are swallowed so they cannot hide the parsed result.
            if (stream != null) {
                try {
                    stream.close();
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
     * Fills each placeholder: the user id and new PIN pass through APIUtils.paramStringWithTrim,
     * and every value passes through URLUtils.encodeURIComponent before substitution. Fields are
     * read when doInBackground calls this, so setters must run before the task starts.
     */
    protected String getAPIUrl() {
        String urlString = "https://api.service.example/IDCRestService/UpdatePINcode/{APIID}/{APIPINCODE}/{MOBILEUSERID}/{NEWPINCODE}";
        urlString = urlString.replace("{APIID}", URLUtils.encodeURIComponent("YOUR_API_ID"));
        urlString = urlString.replace("{APIPINCODE}", URLUtils.encodeURIComponent("YOUR_API_PINCODE"));
        urlString = urlString.replace("{MOBILEUSERID}", URLUtils.encodeURIComponent(APIUtils.paramStringWithTrim(mMobileUserId)));
        urlString = urlString.replace("{NEWPINCODE}", URLUtils.encodeURIComponent(APIUtils.paramStringWithTrim(mNewPINCode)));
        return urlString;
    }
}
