/*
 * Builds a login request URL from the mobile number, phone identifier and PIN code, sends it as an
 * HTTP GET in doInBackground, and reads the XML reply with a pull parser into a new Login model.
 * Each text node is routed to a Login field by the name of the element that was last opened. After
 * the background step, onPostExecute notifies listeners, and they read the outcome through
 * getLogin. The setters only take effect if they are called before the task runs, because
 * getAPIUrl reads the fields during doInBackground.
 */
package com.drarerex.android.idchecker.task;

import android.util.Log;

import com.drarerex.android.idchecker.data.Login;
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
 * {@link BaseTask} subclass designed to login the client.
 */
public class LoginTask extends BaseTask {
	/**
	 * Task ID
	 */
	public static final String TASK_ID = LoginTask.class.getSimpleName();
	/**
	 * Tags
	 */
	private static final String TAG_ErrorID = "ErrorID";
	private static final String TAG_ErrorMessage = "ErrorMessage";
	/**
	 * Element names are compared with equals, so each constant must match the response's element
	 * name exactly, including case and spelling.
	 */
	private static final String TAG_LoginSuccesFull = "LoginSuccesFull";
	private static final String TAG_MobileUserID = "MobileUserID";
	/**
	 * Model
	 */
	private Login mLogin;
	/**
	 * Parameters
	 */
	private String mMobileNumber;
	private String mPhoneIdentifier;
	private String mPinCode;
	
	/**
	 * Class constructor.
	 * @param mobileNumber
	 * @param phoneIdentifier
	 * @param pinCode
	 */
	public LoginTask(String mobileNumber, String phoneIdentifier, String pinCode) {
		// Values are stored as given; trimming and URL encoding happen only when getAPIUrl builds
		// the request.
		mMobileNumber = mobileNumber;
		mPhoneIdentifier = phoneIdentifier;
		mPinCode = pinCode;
	}
	
	@Override
	public String getTaskId() {
		return TASK_ID;
	}
	
	public String getMobileNumber() {
		return mMobileNumber;
	}
	
	public void setMobileNumber(String mobileNumber) {
		mMobileNumber = mobileNumber;
	}
	
	public String getPhoneIdentifier() {
		return mPhoneIdentifier;
	}
	
	public void setPhoneIdentifier(String phoneIdentifier) {
		mPhoneIdentifier = phoneIdentifier;
	}
	
	public String getPinCode() {
		return mPinCode;
	}
	
	public void setPinCode(String pinCode) {
		mPinCode = pinCode;
	}
	
	/**
	 * Null until doInBackground runs; each run replaces it with a fresh Login.
	 */
	public Login getLogin() {
		return mLogin;
	}

	@Override
	protected Void doInBackground(Void... params) {
		// Created before the request so that getLogin is non-null even when the request or parsing
		// throws; unset fields then keep the defaults Login gives them.
		mLogin = new Login();
		
		String url = getAPIUrl();
		// The URL carries credentials, so it is not logged
		Log.d("API", "=====> API request " + TASK_ID);
		
		InputStream is = null;
		try {
			// Perform the HTTP request
			is = HttpUtils.httpGet(url, null, null, null, new ArrayList());
			
			// Create a new instance of XmlPullParserFactory
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			// Enable namespace processing
			factory.setNamespaceAware(true);
			// Create a new instance of XmlPullParser
			XmlPullParser xpp = factory.newPullParser();
			// Initialize pull parser with new input
			xpp.setInput(is, "UTF-8");
			
			// Initialize variables
			String tag = null;
			int eventType = xpp.getEventType();
			
			while (eventType != XmlPullParser.END_DOCUMENT) {
			    if (eventType == XmlPullParser.START_TAG) {
			    	// Remembers the open element so the next TEXT event can be assigned to the
			    	// matching field.
			    	tag = xpp.getName();
			    } else if(eventType == XmlPullParser.END_TAG) {
			    	// Cleared so that whitespace text between elements is not assigned to the
			    	// element that just closed.
			    	tag = null;
			    } else if(eventType == XmlPullParser.TEXT) {
			    	if (tag != null) {
			    		String text = xpp.getText();
			    		
			    		if (tag.equals(TAG_ErrorID)) {
			    			try {
			    				// "12" gives 12; a non-numeric value such as "abc" is printed and
			    				// ErrorID keeps its previous value.
			    				mLogin.ErrorID = Integer.parseInt(text);
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
			    		} else if (tag.equals(TAG_ErrorMessage)) {
			    			mLogin.ErrorMessage = text;
			    		} else if (tag.equals(TAG_LoginSuccesFull)) {
							// Boolean.parseBoolean returns true only for "true" in any letter
							// case; any other text, including "1", gives false.
							mLogin.LoginSuccesFull = Boolean.parseBoolean(text);
			    		} else if (tag.equals(TAG_MobileUserID)) {
			    			try {
			    				mLogin.MobileUserID = Long.parseLong(text);
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
			    		}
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
			// Any failure ends parsing early, and listeners are still notified with a Login filled
			// only up to that point.
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
		
		// The result is carried in mLogin, not in the return value.
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// Notify the listeners
		notifyListeners();
	}
	
	/**
	 * Get the URL of the API.
	 * @return {@link String}
	 */
	protected String getAPIUrl() {
		// Each placeholder occurs once and is replaced by its URL-encoded value; the user-supplied
		// values go through APIUtils.paramStringWithTrim first.
		String url = "https://mobile.api.example/RestService/Login/{APIID}/{APIPINCODE}/{MOBILENUMBER}/{PHONEIDENTIFIER}/{PINCODE}/{APPIDENTIFIER}";
		
		// Replace API ID
		url = url.replace("{APIID}", URLUtils.encodeURIComponent("YOUR_API_ID"));
		
		// Replace API PIN code
		url = url.replace("{APIPINCODE}", URLUtils.encodeURIComponent("YOUR_API_PINCODE"));
		
		// Replace mobile number
		url = url.replace("{MOBILENUMBER}", URLUtils.encodeURIComponent(APIUtils.paramStringWithTrim(mMobileNumber)));
		
		// Replace phone identifier
		url = url.replace("{PHONEIDENTIFIER}", URLUtils.encodeURIComponent(APIUtils.paramStringWithTrim(mPhoneIdentifier)));
		
		// Replace PIN code
		url = url.replace("{PINCODE}", URLUtils.encodeURIComponent(APIUtils.paramStringWithTrim(mPinCode)));
		
		// Replace application identifier
		url = url.replace("{APPIDENTIFIER}", URLUtils.encodeURIComponent("YOUR_APP_IDENTIFIER"));
		
		return url;
	}

}
