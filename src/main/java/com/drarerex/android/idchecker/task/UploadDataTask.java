/*
 * Sends an upload form as one multipart POST and stores the server's XML reply in an UploadData
 * that listeners read once the task is done. Before the task runs, callers set the text fields and
 * image paths through the constructors and setters. doInBackground then adds the fixed API values,
 * the text fields and each readable image as parts, posts them to the address from getAPIUrl, and
 * copies ErrorID, ErrorMessage, SuccesFull and UniqueID out of the reply. Image paths are cleared
 * as they are used, and the image files are deleted only when the reply reports success.
 * onPostExecute then calls notifyListeners.
 */
package com.drarerex.android.idchecker.task;

import android.util.Log;

import com.drarerex.android.idchecker.data.UploadData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class UploadDataTask extends BaseTask {

	public static final String TASK_ID = UploadDataTask.class.getSimpleName();

	/**
	 * Element names are matched exactly, case included, against start tags in the reply. An
	 * element with any other spelling leaves the matching UploadData field as the new UploadData
	 * holds it.
	 */
	private static final String TAG_ErrorID = "ErrorID";
	private static final String TAG_ErrorMessage = "ErrorMessage";
	private static final String TAG_SuccesFull = "SuccesFull";
	private static final String TAG_UniqueID = "UniqueID";

	/**
	 * False unless setIsPermanentUser is called. It sets the PermanentUser part and decides
	 * whether MobileUserID carries mMobileUserId or "0".
	 */
	private boolean mIsPermanentUser;
	private String mQRCode;
	private String mGeoLocatie;
	private String mClientRef;
	private String mZipcode;
	private String mHouseNumber;
	private String mHouseNumberExtension;
	private String mMobileUserId;
	/**
	 * Each image path is null until it is set. doInBackground sets each one back to null once it
	 * has tried to use it, so the same instance does not send an image twice.
	 */
	private String mIdImage1Path;
	private String mIdImage2Path;
	private String mTaxformImagePath;
	private String mExtraImage1Path;
	private String mExtraImage2Path;
	private String mExtraImage3Path;
	private String mExtraImage4Path;
	private String mExtraImage5Path;
	private float mCompression;
	private int mResWidth;
	private int mResHeight;
	private File mUploadDir;

	/**
	 * Created fresh at the start of each doInBackground run, so it is null before the first run.
	 * getUploadData returns this object.
	 */
	private UploadData mUploadData;

	/**
	 * Same as the eight-argument constructor, with no second ID image.
	 */
	public UploadDataTask(String clientRef, String idImage1Path, String mobileUserId, float compression, int resWidth, int resHeight, File uploadDir) {
		this(clientRef, idImage1Path, null, mobileUserId, compression, resWidth, resHeight, uploadDir);
	}

	/**
	 * Fields not passed here stay null until their setters are called: the QR code, the location
	 * and the address parts. Null address parts are left out of the request.
	 */
	public UploadDataTask(String clientRef, String idImage1Path, String idImage2Path, String mobileUserId, float compression, int resWidth, int resHeight, File uploadDir) {
		mClientRef = clientRef;
		mIdImage1Path = idImage1Path;
		mIdImage2Path = idImage2Path;
		mMobileUserId = mobileUserId;
		mResWidth = resWidth;
		mResHeight = resHeight;
		mUploadDir = uploadDir;
	}

	@Override
	public String getTaskId() {
		return TASK_ID;
	}

	public boolean isPermanentUser() {
		return mIsPermanentUser;
	}

	public void setIsPermanentUser(boolean isPermanentUser) {
		mIsPermanentUser = isPermanentUser;
	}

	public String getQRCode() {
		return mQRCode;
	}

	public void setQRCode(String value) {
		mQRCode = value;
	}

	public String getGeoLocatie() {
		return mGeoLocatie;
	}

	public void setGeoLocatie(String value) {
		mGeoLocatie = value;
	}

	public String getClientRef() {
		return mClientRef;
	}

	public void setClientRef(String value) {
		mClientRef = value;
	}

	public String getIdImage1Path() {
		return mIdImage1Path;
	}

	public void setIdImage1Path(String value) {
		mIdImage1Path = value;
	}

	public String getIdImage2Path() {
		return mIdImage2Path;
	}

	public void setIdImage2Path(String value) {
		mIdImage2Path = value;
	}

	public String getTaxformImagePath() {
		return mTaxformImagePath;
	}

	public void setTaxformImagePath(String value) {
		mTaxformImagePath = value;
	}

	public String getExtraImage1Path() {
		return mExtraImage1Path;
	}

	public void setExtraImage1Path(String value) {
		mExtraImage1Path = value;
	}

	public String getExtraImage2Path() {
		return mExtraImage2Path;
	}

	public void setExtraImage2Path(String value) {
		mExtraImage2Path = value;
	}

	public String getExtraImage3Path() {
		return mExtraImage3Path;
	}

	public void setExtraImage3Path(String value) {
		mExtraImage3Path = value;
	}

	public String getExtraImage4Path() {
		return mExtraImage4Path;
	}

	public void setExtraImage4Path(String value) {
		mExtraImage4Path = value;
	}

	public String getExtraImage5Path() {
		return mExtraImage5Path;
	}

	public void setExtraImage5Path(String value) {
		mExtraImage5Path = value;
	}

	public String getZipcode() {
		return mZipcode;
	}

	public void setZipcode(String value) {
		mZipcode = value;
	}

	public String getHouseNumber() {
		return mHouseNumber;
	}

	public void setHouseNumber(String value) {
		mHouseNumber = value;
	}

	public String getHouseNumberExtension() {
		return mHouseNumberExtension;
	}

	public void setHouseNumberExtension(String value) {
		mHouseNumberExtension = value;
	}

	public String getMobileUserId() {
		return mMobileUserId;
	}

	public void setMobileUserId(String value) {
		mMobileUserId = value;
	}

	public float getCompression() {
		return mCompression;
	}

	public void setCompression(float value) {
		mCompression = value;
	}

	public int getResWidth() {
		return mResWidth;
	}

	public void setResWidth(int value) {
		mResWidth = value;
	}

	public int getResHeight() {
		return mResHeight;
	}

	public void setResHeight(int value) {
		mResHeight = value;
	}

	public File getUploadDir() {
		return mUploadDir;
	}

	public void setUploadDir(File value) {
		mUploadDir = value;
	}

	public UploadData getUploadData() {
		return mUploadData;
	}

	@Override
	protected Void doInBackground(Void... params) {
		// Each run starts with a new result, so values from an earlier run never carry over. If
		// the request or the parse fails, listeners get this object with whatever was set before
		// the failure.
		mUploadData = new UploadData();
		String urlString = getAPIUrl();
		Log.d("API", "=====> API URL=" + urlString);

		File idImageFile1 = null;
		File idImageFile2 = null;
		File taxImageFile = null;
		File extraImageFile1 = null;
		File extraImageFile2 = null;
		File extraImageFile3 = null;
		File extraImageFile4 = null;
		File extraImageFile5 = null;

		InputStream input = null;
		// Parts go into the body in the order they are added below.
		MultipartEntity entity = new MultipartEntity(HttpMultipartMode.STRICT);
		try {
			// Each text part has its own try, so an encoding failure drops only that part and the
			// remaining parts are still sent.
			entity.addPart("APIid", new StringBody("YOUR_API_ID"));
			Log.d("UploadDataTask", "=====> Params APIid=YOUR_API_ID");
		} catch (UnsupportedEncodingException e1) {
		}
		try {
			entity.addPart("Appidentifier", new StringBody("IDchecker"));
			Log.d("UploadDataTask", "=====> Params Appidentifier=IDchecker");
		} catch (UnsupportedEncodingException e) {
		}
		try {
			entity.addPart("APIpincode", new StringBody("YOUR_API_PINCODE"));
			// The log line leaves the pincode value out.
			Log.d("UploadDataTask", "=====> Params APIpincode=<hidden>");
		} catch (UnsupportedEncodingException e) {
		}
		try {
			entity.addPart("PermanentUser", new StringBody(mIsPermanentUser ? "true" : "false"));
			Log.d("UploadDataTask", "=====> Params PermanentUser=" + (mIsPermanentUser ? "true" : "false"));
		} catch (UnsupportedEncodingException e) {
		}
		try {
			entity.addPart("QRcode", new StringBody(mQRCode));
			Log.d("UploadDataTask", "=====> Params QRcode=" + mQRCode);
		} catch (UnsupportedEncodingException e) {
		}
		try {
			entity.addPart("GeoLocatie", new StringBody(mGeoLocatie));
			Log.d("UploadDataTask", "=====> Params GeoLocatie=" + mGeoLocatie);
		} catch (UnsupportedEncodingException e) {
		}
		// When no client reference is set, the QR code is sent as ClientRef, so the ClientRef part
		// is present in every request.
		if (mClientRef != null) {
			try {
				entity.addPart("ClientRef", new StringBody(mClientRef));
				Log.d("UploadDataTask", "=====> Params ClientRef=" + mClientRef);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} else {
			try {
				entity.addPart("ClientRef", new StringBody(mQRCode));
				Log.d("UploadDataTask", "=====> Params ClientRef (NULL)=" + mQRCode);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		// Address parts are sent only when set; a null value leaves the part out entirely rather
		// than sending an empty one.
		if (mZipcode != null) {
			try {
				entity.addPart("Zipcode", new StringBody(mZipcode));
				Log.d("UploadDataTask", "=====> Params Zipcode=" + mZipcode);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		if (mHouseNumber != null) {
			try {
				entity.addPart("Housenumber", new StringBody(mHouseNumber));
				Log.d("UploadDataTask", "=====> Params Housenumber=" + mHouseNumber);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		if (mHouseNumberExtension != null) {
			try {
				entity.addPart("HouseNumberExtension", new StringBody(mHouseNumberExtension));
				Log.d("UploadDataTask", "=====> Params HouseNumberExtension=" + mHouseNumberExtension);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		// MobileUserID is sent only when an id is set. It carries the real id only for a permanent
		// user; for any other user the value sent is "0".
		if (mMobileUserId != null) {
			try {
				if (mIsPermanentUser) {
					entity.addPart("MobileUserID", new StringBody(mMobileUserId));
					Log.d("UploadDataTask", "=====> Params MobileUserID=" + mMobileUserId);
				} else {
					entity.addPart("MobileUserID", new StringBody("0"));
					Log.d("UploadDataTask", "=====> Params MobileUserID=" + mMobileUserId);
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		// An image part is added only when its path is set and its file can be read. The path is
		// cleared afterwards, so a later run skips it.
		if (mIdImage1Path != null) {
			String fileName = String.format("IDImage1-%d.jpg", System.currentTimeMillis());
			idImageFile1 = createFileForUpload(mIdImage1Path, fileName);
			mIdImage1Path = null;
			System.gc();
			if (idImageFile1 != null) {
				entity.addPart("IDImage1", new FileBody(idImageFile1));
				Log.d("UploadDataTask", "=====> Params IDImage1=" + idImageFile1.getAbsolutePath());
			}
		}
		if (mIdImage2Path != null) {
			String fileName = String.format("IDImage2-%d.jpg", System.currentTimeMillis());
			idImageFile2 = createFileForUpload(mIdImage2Path, fileName);
			mIdImage2Path = null;
			System.gc();
			if (idImageFile2 != null) {
				entity.addPart("IDImage2", new FileBody(idImageFile2));
				Log.d("UploadDataTask", "=====> Params IDImage2=" + idImageFile2.getAbsolutePath());
			}
		}
		if (mTaxformImagePath != null) {
			String fileName = String.format("TaxformImage-%d.jpg", System.currentTimeMillis());
			taxImageFile = createFileForUpload(mTaxformImagePath, fileName);
			mTaxformImagePath = null;
			System.gc();
			if (taxImageFile != null) {
				entity.addPart("TaxformImage", new FileBody(taxImageFile));
				Log.d("UploadDataTask", "=====> Params TaxformImage=" + taxImageFile.getAbsolutePath());
			}
		}
		if (mExtraImage1Path != null) {
			String fileName = String.format("ExtraImage1-%d.jpg", System.currentTimeMillis());
			extraImageFile1 = createFileForUpload(mExtraImage1Path, fileName);
			mExtraImage1Path = null;
			System.gc();
			if (extraImageFile1 != null) {
				entity.addPart("ExtraImage1", new FileBody(extraImageFile1));
				Log.d("UploadDataTask", "=====> Params ExtraImage1=" + extraImageFile1.getAbsolutePath());
			}
		}
		if (mExtraImage2Path != null) {
			String fileName = String.format("ExtraImage2-%d.jpg", System.currentTimeMillis());
			extraImageFile2 = createFileForUpload(mExtraImage2Path, fileName);
			mExtraImage2Path = null;
			System.gc();
			if (extraImageFile2 != null) {
				entity.addPart("ExtraImage2", new FileBody(extraImageFile2));
				Log.d("UploadDataTask", "=====> Params ExtraImage2=" + extraImageFile2.getAbsolutePath());
			}
		}
		if (mExtraImage3Path != null) {
			String fileName = String.format("ExtraImage3-%d.jpg", System.currentTimeMillis());
			extraImageFile3 = createFileForUpload(mExtraImage3Path, fileName);
			mExtraImage3Path = null;
			System.gc();
			if (extraImageFile3 != null) {
				entity.addPart("ExtraImage3", new FileBody(extraImageFile3));
				Log.d("UploadDataTask", "=====> Params ExtraImage3=" + extraImageFile3.getAbsolutePath());
			}
		}
		if (mExtraImage4Path != null) {
			String fileName = String.format("ExtraImage4-%d.jpg", System.currentTimeMillis());
			extraImageFile4 = createFileForUpload(mExtraImage4Path, fileName);
			mExtraImage4Path = null;
			System.gc();
			if (extraImageFile4 != null) {
				entity.addPart("ExtraImage4", new FileBody(extraImageFile4));
				Log.d("UploadDataTask", "=====> Params ExtraImage4=" + extraImageFile4.getAbsolutePath());
			}
		}
		if (mExtraImage5Path != null) {
			String fileName = String.format("ExtraImage5-%d.jpg", System.currentTimeMillis());
			extraImageFile5 = createFileForUpload(mExtraImage5Path, fileName);
			mExtraImage5Path = null;
			System.gc();
			if (extraImageFile5 != null) {
				entity.addPart("ExtraImage5", new FileBody(extraImageFile5));
				Log.d("UploadDataTask", "=====> Params ExtraImage5=" + extraImageFile5.getAbsolutePath());
			}
		}

		// A new DefaultHttpClient is made on each run, and the whole multipart body goes out in a
		// single POST. A protocol or I/O error is printed and leaves input null, which skips
		// parsing and leaves mUploadData as it was created.
		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(urlString);
			Log.d("httpPost", "=====> " + urlString);
			httppost.setHeader("User-Agent", "IDChecker Iphone 1.1");
			httppost.setEntity(entity);
			HttpResponse response = httpclient.execute(httppost);
			// The response body stream is kept in input and read by the parser below, whose
			// finally block closes it.
			input = response.getEntity().getContent();
			Log.d("httpPost", "=====> " + httppost);
			Log.d("getContent", "=====> " + input);
		} catch (ClientProtocolException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (input != null) {
			try {
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser parser = factory.newPullParser();
				parser.setInput(input, "UTF-8");
				int eventType = parser.getEventType();
				// currentName holds the element whose text is being read, and an end tag clears
				// it. For example, in "<ErrorID>12</ErrorID>\n<SuccesFull>true</SuccesFull>"
				// ErrorID becomes 12, and the newline between the elements is ignored because
				// currentName is null there.
				String currentName = null;
				while (eventType != XmlPullParser.END_DOCUMENT) {
					if (eventType == XmlPullParser.START_TAG) {
						currentName = parser.getName();
					} else if (eventType == XmlPullParser.END_TAG) {
						currentName = null;
					} else if (eventType == XmlPullParser.TEXT && currentName != null) {
						String text = parser.getText();
						Log.d("parser", "=====> " + text);
						if (currentName.equals(TAG_ErrorID)) {
							// Non-numeric text such as "12a" is printed as an error and leaves
							// ErrorID unchanged; parsing continues with the next event.
							try {
								mUploadData.ErrorID = Integer.parseInt(text);
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
						} else if (currentName.equals(TAG_ErrorMessage)) {
							mUploadData.ErrorMessage = text;
							Log.d("parser", "=====> " + mUploadData.ErrorMessage);
						} else if (currentName.equals(TAG_SuccesFull)) {
							// Boolean.parseBoolean gives true only for "true" in any letter case.
							// Any other text, such as "1" or "yes", gives false, which also keeps
							// the image files below.
							mUploadData.SuccesFull = Boolean.parseBoolean(text);
						} else if (currentName.equals(TAG_UniqueID)) {
							mUploadData.UniqueID = text;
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
				// The stream is closed whether parsing ended normally or threw; an error while
				// closing is ignored.
				try {
					input.close();
				} catch (IOException e) {
				}
			}
		}

		// These are the source images themselves, since createFileForUpload returns the file at
		// the given path. They are removed only once the server has accepted them, so after a
		// failed request or a refusal they stay with their documents.
		if (mUploadData.SuccesFull) {
			if (idImageFile1 != null) {
				idImageFile1.delete();
			}
			if (idImageFile2 != null) {
				idImageFile2.delete();
			}
			if (taxImageFile != null) {
				taxImageFile.delete();
			}
			if (extraImageFile1 != null) {
				extraImageFile1.delete();
			}
			if (extraImageFile2 != null) {
				extraImageFile2.delete();
			}
			if (extraImageFile3 != null) {
				extraImageFile3.delete();
			}
			if (extraImageFile4 != null) {
				extraImageFile4.delete();
			}
			if (extraImageFile5 != null) {
				extraImageFile5.delete();
			}
		}

		// The task itself returns nothing; results reach listeners only through mUploadData.
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// Listeners are notified after the background work has finished, so getUploadData already
		// holds the parsed reply or the defaults.
		notifyListeners();
	}

	/**
	 * Being protected, this can be overridden by a subclass to post the form to another address.
	 */
	protected String getAPIUrl() {
		return "https://mobile-api.example/UploadForm.aspx";
	}

	/**
	 * Returns the File at imagePath when it can be opened for reading, and otherwise prints the
	 * error and returns null. No copy is made, so the caller's later delete removes the file at
	 * imagePath itself.
	 */
	protected File createFileForUpload(String imagePath, String fileName) {
		try {
			File file = new File(imagePath);
			// Opening the file only checks that it can be read
			new FileInputStream(file).close();
			return file;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
}
