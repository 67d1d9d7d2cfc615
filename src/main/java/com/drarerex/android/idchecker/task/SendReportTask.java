/*
 * Asks the IDC REST service's SendReport endpoint to send a report for a reference number and
 * mobile user, then parses the XML reply into a SendReport. The constructors and setters hold the
 * request values. doInBackground builds the URL from them through getAPIUrl, performs the GET and
 * fills mSendReport from the ErrorID, ErrorMessage and SuccesFull elements. onPostExecute then
 * calls notifyListeners, after which getSendReport returns the parsed result; before
 * doInBackground runs it returns null.
 */
package com.drarerex.android.idchecker.task;

import android.util.Log;

import com.drarerex.android.idchecker.data.SendReport;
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

public class SendReportTask extends BaseTask {

    /**
     * Element names are compared case-sensitively with the parser's local names, so their spelling
     * must match the reply exactly.
     */
    private static final String TAG_ErrorID = "ErrorID";
    private static final String TAG_ErrorMessage = "ErrorMessage";
    private static final String TAG_SuccesFull = "SuccesFull";

    /**
     * Returned by getTaskId so a TaskListener can tell which task finished; it is the simple class
     * name, "SendReportTask".
     */
    public static final String TASK_ID = SendReportTask.class.getSimpleName();

    private String mReferenceNumber;
    private String mMobileUserId;
    private String mOptionalEmailAddress;
    /**
     * Created fresh at the start of each doInBackground run, so a rerun never mixes its fields
     * with an earlier result.
     */
    private SendReport mSendReport;

    public SendReportTask(String referenceNumber, String mobileUserId) {
        // Fills the optional email with the literal word "empty" rather than null, so the last
        // path segment of the URL still has a value.
        this(referenceNumber, mobileUserId, "empty");
    }

    public SendReportTask(String referenceNumber, String mobileUserId, String optionalEmailAddress) {
        mReferenceNumber = referenceNumber;
        mMobileUserId = mobileUserId;
        mOptionalEmailAddress = optionalEmailAddress;
    }

    @Override
    public String getTaskId() {
        return TASK_ID;
    }

    public String getReferenceNumber() {
        return mReferenceNumber;
    }

    public void setReferenceNumber(String referenceNumber) {
        this.mReferenceNumber = referenceNumber;
    }

    public String getMobileUserId() {
        return mMobileUserId;
    }

    public void setMobileUserId(String mobileUserId) {
        this.mMobileUserId = mobileUserId;
    }

    public String getOptionalEmailAddress() {
        return mOptionalEmailAddress;
    }

    public void setOptionalEmailAddress(String optionalEmailAddress) {
        this.mOptionalEmailAddress = optionalEmailAddress;
    }

    public SendReport getSendReport() {
        return mSendReport;
    }

    @Override
    protected Void doInBackground(Void... params) {
        mSendReport = new SendReport();
        String urlString = getAPIUrl();
        Log.d("API", "=====> API request: " + TASK_ID);
        InputStream stream = null;
        try {
            // Any exception from here on is caught below, so doInBackground returns normally and
            // listeners see whatever fields were filled before the failure.
            stream = HttpUtils.httpGet(urlString, null, null, null, new ArrayList());
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // With namespaces on, getName returns the local name, so a prefixed element such as
            // a:ErrorID still matches TAG_ErrorID.
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();

            xpp.setInput( stream, "UTF-8" );
            int eventType = xpp.getEventType();
            String tag = null;
            // Read the result fields from the text of their elements
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if(eventType == XmlPullParser.START_TAG) {
                    tag = xpp.getName();
                } else if(eventType == XmlPullParser.END_TAG) {
                    // Clearing the tag on each close means whitespace after an element ends is not
                    // read as that element's value; an element repeated later overwrites the
                    // earlier value.
                    tag = null;
                } else if(XmlPullParser.TEXT == eventType && tag != null) {
                    String text = xpp.getText();
                    if(tag.equals(TAG_ErrorID)) {
                        try {
                            // A non-numeric ErrorID is logged and skipped, leaving the value the
                            // new SendReport started with.
                            mSendReport.ErrorID = Integer.parseInt(text);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    } else if(tag.equals(TAG_ErrorMessage)) {
                        mSendReport.ErrorMessage = text;
                    } else if(tag.equals(TAG_SuccesFull)) {
                        // Only "true" in any letter case gives true; text such as "1" or "yes"
                        // gives false.
                        mSendReport.SuccesFull = Boolean.parseBoolean(text);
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
            if (stream != null) {
                try {
                    // Closing errors are ignored so they cannot replace the result already parsed.
                    stream.close();
                } catch (IOException e) {
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Called once doInBackground has returned, including after a failed request, so listeners
        // should check SuccesFull and ErrorID rather than assume success.
        notifyListeners();
    }

    /**
     * Builds the GET URL by substituting each {NAME} placeholder: the reference number, user id
     * and email pass through APIUtils.paramStringWithTrim, and all five values pass through
     * URLUtils.encodeURIComponent. Fields are read at call time, so setters affect only a run that
     * has not yet started.
     */
    protected String getAPIUrl() {
        String urlString = "https://api.service.example/IDCRestService/SendReport/{APIID}/{APIPINCODE}/{REFERENCENUMBER}/{MOBILEUSERID}/{OPTIONALEMAILADRES}";
        urlString = urlString.replace("{APIID}", URLUtils.encodeURIComponent("YOUR_API_ID"));
        urlString = urlString.replace("{APIPINCODE}", URLUtils.encodeURIComponent("YOUR_API_PINCODE"));
        urlString = urlString.replace("{REFERENCENUMBER}", URLUtils.encodeURIComponent(APIUtils.paramStringWithTrim(mReferenceNumber)));
        urlString = urlString.replace("{MOBILEUSERID}", URLUtils.encodeURIComponent(APIUtils.paramStringWithTrim(mMobileUserId)));
        urlString = urlString.replace("{OPTIONALEMAILADRES}", URLUtils.encodeURIComponent(APIUtils.paramStringWithTrim(mOptionalEmailAddress)));
        return urlString;
    }

}
