/*
 * Validates a QR code against a remote REST service and keeps the parsed answer for listeners. At
 * run time the background step builds the request URL from the QR code and language, fetches the
 * XML reply over HTTP, and copies the text of each known element into a new ValidateQRCode. The
 * post-execute step then notifies listeners, who read the result through getValidateQRCode. Set
 * the QR code and language before the task runs, because the URL is only built inside the
 * background step.
 */
package com.drarerex.android.idchecker.task;

import android.util.Log;

import com.drarerex.android.idchecker.data.ValidateQRCode;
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

/**
 * The {@link AsyncTask} for validating a QR code.
 */
public class ValidateQRCodeTask extends BaseTask {
	/**
	 * This is the simple class name, returned by getTaskId.
	 */
	public static final String TASK_ID = ValidateQRCodeTask.class.getSimpleName();
	
	/**
	 * The URL holds this value in encoded form, and the log line masks that same encoded form, so
	 * the two steps must keep encoding it the same way.
	 */
	private static final String API_PIN_CODE = "YOUR_API_PIN_CODE";
	
	/**
	 * The parser is namespace aware, so getName returns the local element name. These tags are
	 * compared with a case-sensitive equals, so each spelling, such as SuccesFull, must match the
	 * response exactly.
	 */
	private static final String TAG_ErrorID = "ErrorID";
	private static final String TAG_ErrorMessage = "ErrorMessage";
	private static final String TAG_SuccesFull = "SuccesFull";
	private static final String TAG_IsExpired = "IsExpired";
	private static final String TAG_IsPermanentUser = "IsPermanentUser";
	private static final String TAG_Achtergrondkleur = "Achtergrondkleur";
	private static final String TAG_Compressie3G = "Compressie3G";
	private static final String TAG_CompressieWifi = "CompressieWifi";
	private static final String TAG_KlantRefVraag = "KlantRefVraag";
	private static final String TAG_Logo = "Logo";
	private static final String TAG_ResBreedte3G = "ResBreedte3G";
	private static final String TAG_ResBreedteWifi = "ResBreedteWifi";
	private static final String TAG_ResHoogte3G = "ResHoogte3G";
	private static final String TAG_ResHoogteWifi = "ResHoogteWifi";
	private static final String TAG_ScanDocList = "ScanDocList";
	private static final String TAG_ScanFormsArray = "ScanFormsArray";
	private static final String TAG_ScanIDlist = "ScanIDlist";
	private static final String TAG_Voorgrondkleur = "Voorgrondkleur";
	private static final String TAG_mobileuserid = "mobileuserid";
	private static final String TAG_userid = "userid";
	private static final String TAG_DoDataCheck = "DoDataCheck";

	private String mQRCode;
	private String mLanguage;
	/**
	 * Stays null until the background step starts; a new instance replaces it on every run.
	 */
	private ValidateQRCode mValidateQRCode;
	
	public ValidateQRCodeTask(String QRCode, String language) {
		super();
		
		mQRCode = QRCode;
		mLanguage = language;
	}

	@Override
	public String getTaskId() {
		return TASK_ID;
	}
	
	public String getQRCode() {
		return mQRCode;
	}
	public void setQRCode(String QRCode) {
		mQRCode = QRCode;
	}

	public String getLanguage() {
		return mLanguage;
	}
	public void setLanguage(String language) {
		mLanguage = language;
	}
	
	public ValidateQRCode getValidateQRCode() {
		return mValidateQRCode;
	}
	
	/*
	 * Do the actual task in the background.
	 */
	@Override
	protected Void doInBackground(Void... params) {
		// A new object on each run means any element missing from the reply leaves that field as
		// the new object starts it, not as a previous run left it.
		mValidateQRCode = new ValidateQRCode();
		
		// Reads mQRCode and mLanguage now, so setter calls made before execution are honoured.
		String url = getAPIUrl();
		// Keep the PIN code out of the log.
		Log.d("API", "=====> API URL=" + url.replace(URLUtils.encodeURIComponent(API_PIN_CODE), "****"));
		
		InputStream in = null;
		try {
			in = HttpUtils.httpGet(url, null, null, null, new ArrayList());
            
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			
			// The response stream is decoded as UTF-8 whatever the server declares.
			xpp.setInput(in, "UTF-8");
			
			// Holds the innermost element that is still open. Text seen while it is null, such as
			// whitespace after a closing tag, is ignored.
			String currentTAG = null;
			int eventType = xpp.getEventType();
	        while (eventType != XmlPullParser.END_DOCUMENT) {
	        	if (eventType == XmlPullParser.START_TAG) {
	        		currentTAG = xpp.getName();
	        	}
	        	else if (eventType == XmlPullParser.END_TAG) {
	        		currentTAG = null;
	        	}
	        	else if (eventType == XmlPullParser.TEXT) {
	        		if (currentTAG != null) {
	        			String value = xpp.getText();
	        			
	        			if (currentTAG.equals(TAG_ErrorID)) {
							// This parse has no local catch, so a non-numeric ErrorID jumps to the
							// catch at the end. Parsing stops there, and elements that come after
							// it are never read.
							mValidateQRCode.ErrorID = Integer.parseInt(value);
						}
	        			else if (currentTAG.equals(TAG_ErrorMessage)) {
	        				mValidateQRCode.ErrorMessage = value;
	        			}
	        			else if (currentTAG.equals(TAG_SuccesFull)) {
	        				// parseBoolean gives true only for "true" in any letter case. Anything
	        				// else, "1" included, gives false.
	        				mValidateQRCode.SuccesFull = Boolean.parseBoolean(value);
	        			}
	        			else if (currentTAG.equals(TAG_IsExpired)) {
	        				mValidateQRCode.IsExpired = Boolean.parseBoolean(value);
	        			}
	        			else if (currentTAG.equals(TAG_IsPermanentUser)) {
	        				mValidateQRCode.IsPermanentUser = Boolean.parseBoolean(value);
	        			}
	        			else if (currentTAG.equals(TAG_Achtergrondkleur)) {
	        				mValidateQRCode.Achtergrondkleur = value;
	        			}
	        			else if (currentTAG.equals(TAG_Compressie3G)) {
	        				// If the value is not a number, the field keeps its earlier value and
	        				// parsing goes on with the next event.
	        				try {
	        					mValidateQRCode.Compressie3G = Float.parseFloat(value);
	        				}
	        				catch (NumberFormatException nfe) {
	        					
	        				}
	        			}
	        			else if (currentTAG.equals(TAG_CompressieWifi)) {
	        				try {
	        					mValidateQRCode.CompressieWifi = Float.parseFloat(value);
	        				}
	        				catch (NumberFormatException nfe) {
	        					
	        				}
	        			}
	        			else if (currentTAG.equals(TAG_KlantRefVraag)) {
	        				mValidateQRCode.KlantRefVraag = value;
	        			}
	        			else if (currentTAG.equals(TAG_Logo)) {
	        				mValidateQRCode.Logo = value;
	        			}
	        			else if (currentTAG.equals(TAG_ResBreedte3G)) {
	        				try {
	        					// Same pattern as the compression values: bad text leaves the
	        					// width unchanged.
	        					mValidateQRCode.ResBreedte3G = Integer.parseInt(value);
	        				}
	        				catch (NumberFormatException nfe) {
	        					
	        				}
	        			}
	        			else if (currentTAG.equals(TAG_ResBreedteWifi)) {
	        				try {
	        					mValidateQRCode.ResBreedteWifi = Integer.parseInt(value);
	        				}
	        				catch (NumberFormatException nfe) {
	        					
	        				}
	        			}
	        			else if (currentTAG.equals(TAG_ResHoogte3G)) {
	        				try {
	        					mValidateQRCode.ResHoogte3G = Integer.parseInt(value);
	        				}
	        				catch (NumberFormatException nfe) {
	        					
	        				}
	        			}
	        			else if (currentTAG.equals(TAG_ResHoogteWifi)) {
	        				try {
	        					mValidateQRCode.ResHoogteWifi = Integer.parseInt(value);
	        				}
	        				catch (NumberFormatException nfe) {
	        					
	        				}
	        			}
	        			else if (currentTAG.equals(TAG_ScanDocList)) {
	        				try {
	        					mValidateQRCode.ScanDocList = value;
	        				}
	        				catch (NumberFormatException nfe) {
	        					
	        				}
	        			}
	        			else if (currentTAG.equals(TAG_ScanFormsArray)) {
	        				mValidateQRCode.ScanFormsArray = value;
	        			}
	        			else if (currentTAG.equals(TAG_ScanIDlist)) {
	        				mValidateQRCode.ScanIDlist = value;
	        			}
	        			else if (currentTAG.equals(TAG_Voorgrondkleur)) {
	        				mValidateQRCode.Voorgrondkleur = value;
	        			}
	        			else if (currentTAG.equals(TAG_mobileuserid)) {
	        				try {
	        					// Parsed as a long, so ids beyond the int range still fit.
	        					mValidateQRCode.mobileuserid = Long.parseLong(value);
	        				}
	        				catch (NumberFormatException nfe) {
	        					
	        				}
	        			}
	        			else if (currentTAG.equals(TAG_userid)) {
	        				try {
	        					mValidateQRCode.userid = Long.parseLong(value);
	        				}
	        				catch (NumberFormatException nfe) {
	        					
	        				}
	        			}
	        			else if (currentTAG.equals(TAG_DoDataCheck)) {
	        				mValidateQRCode.DoDataCheck = Boolean.parseBoolean(value);
	        			}
	        		}
	        	}
	        	
	        	// Moves to the next event. The loop ends only at END_DOCUMENT or when an exception
	        	// is thrown.
	        	eventType = xpp.next();
	        }
		}
		catch(MalformedURLException mue) {
			// Every failure is only printed. The method still returns normally, so the
			// post-execute step runs with whatever was parsed before the error.
			mue.printStackTrace();
		}
		catch (XmlPullParserException xppe) {
			xppe.printStackTrace();
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			// in is still null when httpGet threw before returning a stream.
			if (in != null) {
				try {
					in.close();
				}
				catch (IOException ioe) {
				}
			}
		}
		
		// The result is handed over through mValidateQRCode, not through this return value.
		return null;
	}
	 
	/*
	 * Update the user interface after this task has finished.
	 */
	@Override
	protected void onPostExecute(Void input) {
		// Listeners are notified after failures as well, so they must judge success from the
		// result's fields, for example SuccesFull.
		notifyListeners();
	}
	
	/**
	 * 
	 * @return The actual API URL.
	 */
	private String getAPIUrl() {
		// Create the API URL with the correct parameters.
		String url = "https://ws.qrcheck-api.example/IDCRestService/ValidateQRcodeV4/{APIID}/{APIPINCODE}/{QRCODE}/{APPIDENTIFIER}/{LANGUAGE}";
		// Each placeholder is replaced with its URI-encoded value, so reserved characters cannot
		// break up the path segments.
		url = url.replace("{APIID}", URLUtils.encodeURIComponent("YOUR_API_ID"));
		url = url.replace("{APIPINCODE}", URLUtils.encodeURIComponent(API_PIN_CODE));
		// The QR code is trimmed, and null or blank input becomes "empty" so the path segment is
		// never empty. For example, "  ABC " is sent as "ABC", and null is sent as "empty".
		url = url.replace("{QRCODE}", URLUtils.encodeURIComponent(APIUtils.paramStringWithTrim(mQRCode)));
		url = url.replace("{APPIDENTIFIER}", URLUtils.encodeURIComponent("YOUR_APP_IDENTIFIER"));
		// The language is encoded as given, with no trimming or "empty" substitution.
		url = url.replace("{LANGUAGE}", URLUtils.encodeURIComponent(mLanguage));
		
		return url;
	}
}
