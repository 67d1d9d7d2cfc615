/*
 * Sends a mobile user id, a reference number and a yes/no value as path segments of a GET request,
 * and stores the XML reply in a ValidatePerson for listeners. getAPIUrl fills the path template
 * from the fields, and doInBackground fetches that address through HttpUtils.httpGet. It then
 * reads ErrorID, ErrorMessage and SuccesFull from the reply, and onPostExecute calls
 * notifyListeners.
 */
package com.drarerex.android.idchecker.task;

import android.util.Log;

import com.drarerex.android.idchecker.data.ValidatePerson;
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

public class ValidatePersonTask extends BaseTask {

	public static final String TASK_ID = ValidatePersonTask.class.getSimpleName();

	/**
	 * Matched exactly, case included, against start tags in the reply.
	 */
	private static final String TAG_ErrorID = "ErrorID";
	private static final String TAG_ErrorMessage = "ErrorMessage";
	private static final String TAG_SuccesFull = "SuccesFull";

	private String mMobileUserId;
	private String mReferenceNumber;
	private String mYesNo;

	/**
	 * Replaced on each run and null before the first one; getValidatePerson returns it.
	 */
	private ValidatePerson mValidatePerson;

	public ValidatePersonTask(String mobileUserId, String referenceNumber, String yesNo) {
		mMobileUserId = mobileUserId;
		mReferenceNumber = referenceNumber;
		mYesNo = yesNo;
	}

	@Override
	public String getTaskId() {
		return TASK_ID;
	}

	public String getMobileUserId() {
		return mMobileUserId;
	}

	public void setMobileUserId(String value) {
		mMobileUserId = value;
	}

	public String getReferenceNumber() {
		return mReferenceNumber;
	}

	public void setReferenceNumber(String value) {
		mReferenceNumber = value;
	}

	public String getYesNo() {
		return mYesNo;
	}

	public void setYesNo(String value) {
		mYesNo = value;
	}

	public ValidatePerson getValidatePerson() {
		return mValidatePerson;
	}

	@Override
	protected Void doInBackground(Void... params) {
		// Fresh result per run. A failure anywhere below leaves it partly or wholly as created.
		mValidatePerson = new ValidatePerson();
		String urlString = getAPIUrl();
		Log.d("API", "=====> API URL=" + urlString);

		InputStream input = null;
		try {
			// Fetching and parsing share one try, so a network failure skips the parse and is
			// printed like any parse error.
			input = HttpUtils.httpGet(urlString, null, null, null, new ArrayList());
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(input, "UTF-8");
			int eventType = parser.getEventType();
			String currentName = null;
			// Text counts only while currentName is set by a start tag, and an end tag clears it.
			// So in "<ErrorID>7</ErrorID>" ErrorID becomes 7, and whitespace between elements is
			// ignored.
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					currentName = parser.getName();
				} else if (eventType == XmlPullParser.END_TAG) {
					currentName = null;
				} else if (eventType == XmlPullParser.TEXT && currentName != null) {
					String text = parser.getText();
					if (currentName.equals(TAG_ErrorID)) {
						try {
							mValidatePerson.ErrorID = Integer.parseInt(text);
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					} else if (currentName.equals(TAG_ErrorMessage)) {
						mValidatePerson.ErrorMessage = text;
					} else if (currentName.equals(TAG_SuccesFull)) {
						// Only "true" in any letter case gives true; any other text leaves
						// SuccesFull false.
						mValidatePerson.SuccesFull = Boolean.parseBoolean(text);
					}
				}
				eventType = parser.next();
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
			// input stays null when httpGet throws, so it is checked before closing.
			if (input != null) {
				try {
					input.close();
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
	 * Each placeholder is replaced by its value after URLUtils.encodeURIComponent. The user id and
	 * reference number first pass through APIUtils.paramStringWithTrim, while the yes/no value is
	 * encoded as it is.
	 */
	private String getAPIUrl() {
		String urlString = "https://mobile-api.example/IDCRestService/ValidatePerson/{APIID}/{APIPINCODE}/{MOBILEUSERID}/{REFERENCENUMBER}/{YESNO}";

		urlString = urlString.replace("{APIID}", URLUtils.encodeURIComponent("YOUR_API_ID"));
		urlString = urlString.replace("{APIPINCODE}", URLUtils.encodeURIComponent("YOUR_API_PINCODE"));
		urlString = urlString.replace("{MOBILEUSERID}", URLUtils.encodeURIComponent(APIUtils.paramStringWithTrim(mMobileUserId)));
		urlString = urlString.replace("{REFERENCENUMBER}", URLUtils.encodeURIComponent(APIUtils.paramStringWithTrim(mReferenceNumber)));
		urlString = urlString.replace("{YESNO}", URLUtils.encodeURIComponent(mYesNo));

		return urlString;
	}
}
