/*
 * Queries the search endpoint for a mobile user's documents, filtered by name, document number,
 * reference number and bar code. It parses the XML reply into a list of Search records. Each
 * clMobileMRZrecordEnglishEndPoint element starts a new Search, the field elements inside it fill
 * that Search by element name, and its closing tag appends it to the list. Base64 image fields are
 * decoded to files under the images directory, and only the file path is kept in the record.
 * Listeners are notified in onPostExecute and read the list through getSearches.
 */
package com.drarerex.android.idchecker.task;

import android.util.Log;

import com.drarerex.android.idchecker.data.Search;
import com.drarerex.android.idchecker.util.APIUtils;
import com.drarerex.android.idchecker.util.Base64ImageUtils;
import com.drarerex.android.idchecker.util.HttpUtils;
import com.drarerex.android.idchecker.util.URLUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * {@link BaseTask} subclass designed to search for the client's documents.
 */
public class SearchTask extends BaseTask {
	/**
	 * Task ID
	 */
	public static final String TASK_ID = SearchTask.class.getSimpleName();
	/**
	 * Tags
	 */
	private static final String TAG_adminstrativeResultField = "adminstrativeResultField";
	/**
	 * Matched with equals against element names, so each constant must match the response
	 * character for character, spelling and case included.
	 */
	private static final String TAG_backsideImageCroppedField = "backsideImageCroppedField";
	/**
	 * This element is not a field: it marks where one Search record begins and ends.
	 */
	private static final String TAG_clMobileMRZrecordEnglishEndPoint = "clMobileMRZrecordEnglishEndPoint";
	private static final String TAG_clientRefField = "clientRefField";
	private static final String TAG_countryAbbreviationField = "countryAbbreviationField";
	private static final String TAG_dateCheckedField = "dateCheckedField";
	private static final String TAG_dateOfBirthField = "dateOfBirthField";
	private static final String TAG_docExpertRemarksField = "docExpertRemarksField";
	private static final String TAG_docTypeDesciptionField = "docTypeDesciptionField";
	private static final String TAG_documentDoneField = "documentDoneField";
	private static final String TAG_documentnumberField = "documentnumberField";
	private static final String TAG_errorCodeField = "errorCodeField";
	private static final String TAG_errorMessageField = "errorMessageField";
	private static final String TAG_expirarydateField = "expirarydateField";
	private static final String TAG_expirydateTWVField = "expirydateTWVField";
	private static final String TAG_foreNameField = "foreNameField";
	private static final String TAG_frontsideImageCroppedField = "frontsideImageCroppedField";
	private static final String TAG_fullNameField = "fullNameField";
	private static final String TAG_fullScanResultField = "fullScanResultField";
	private static final String TAG_genderField = "genderField";
	private static final String TAG_isFullScanField = "isFullScanField";
	private static final String TAG_lettertypeOKField = "lettertypeOKField";
	private static final String TAG_nationalityField = "nationalityField";
	private static final String TAG_passPhotoField = "passPhotoField";
	private static final String TAG_passphotoLettertypeExecutedField = "passphotoLettertypeExecutedField";
	private static final String TAG_passphotoOKField = "passphotoOKField";
	private static final String TAG_personalnumberField = "personalnumberField";
	private static final String TAG_rejectReasonField = "rejectReasonField";
	private static final String TAG_rejectReasonIDField = "rejectReasonIDField";
	private static final String TAG_socialSNField = "socialSNField";
	private static final String TAG_statusBackOfficeField = "statusBackOfficeField";
	private static final String TAG_statusField = "statusField";
	private static final String TAG_surnameField = "surnameField";
	private static final String TAG_typedocField = "typedocField";
	private static final String TAG_uniqueGUIDField = "uniqueGUIDField";
	private static final String TAG_visualCheckCompletedField = "visualCheckCompletedField";
	/**
	 * Model
	 */
	private List<Search> mSearches;
	/**
	 * Parameters
	 */
	private String mMobileUserId;
	/**
	 * The include flags are kept as strings and are converted by APIUtils.paramTrueFalse when the
	 * URL is built.
	 */
	private String mIncludeImages;
	private String mIncludePassPhoto;
	private String mName;
	private String mDocumentNumber;
	private String mReferenceNumber;
	/**
	 * The bar code is stored as a string but goes through APIUtils.paramInt when it is placed in
	 * the URL.
	 */
	private String mBarCode;
	/**
	 * saveBase64Image builds file paths inside this directory; if it is null, that method catches
	 * the resulting exception and returns null, so the image field stays null.
	 */
	private File mImagesDir;
	
	/**
	 * Class constructor.
	 * @param mobileUserId
	 * @param imagesDir - the directory where scanned images will be saved.
	 */
	public SearchTask(String mobileUserId, File imagesDir) {
		// Default search: both include flags are "true", and the name, document number, reference
		// number and bar code are all the literal "empty".
		this(mobileUserId, "true", "true", "empty", "empty", "empty", "empty", imagesDir);
	}
	
	/**
	 * Class constructor.
	 * @param mobileUserId
	 * @param includeImages
	 * @param includePassPhoto
	 * @param name
	 * @param documentNumber
	 * @param referenceNumber
	 * @param barCode
	 * @param imagesDir - the directory where scanned images will be saved.
	 */
	public SearchTask(String mobileUserId, String includeImages, String includePassPhoto, String name, String documentNumber, String referenceNumber, String barCode, File imagesDir) {
		// Stored as given; trimming, conversion and encoding happen only in getAPIUrl.
		mMobileUserId = mobileUserId;
		mIncludeImages = includeImages;
		mIncludePassPhoto = includePassPhoto;
		mName = name;
		mDocumentNumber = documentNumber;
		mReferenceNumber = referenceNumber;
		mBarCode = barCode;
		mImagesDir = imagesDir;
	}
	
	@Override
	public String getTaskId() {
		return TASK_ID;
	}
	
	public String getMobileUserId() {
		return mMobileUserId;
	}
	
	public void setMobileUserId(String mobileUserId) {
		mMobileUserId = mobileUserId;
	}
	
	public String getIncludeImages() {
		return mIncludeImages;
	}
	
	public void setIncludeImages(String includeImages) {
		mIncludeImages = includeImages;
	}
	
	public String getIncludePassPhoto() {
		return mIncludePassPhoto;
	}
	
	public void setIncludePassPhoto(String includePassPhoto) {
		mIncludePassPhoto = includePassPhoto;
	}
	
	public String getName() {
		return mName;
	}
	
	public void setName(String name) {
		mName = name;
	}
	
	public String getDocumentNumber() {
		return mDocumentNumber;
	}
	
	public void setDocumentNumber(String documentNumber) {
		mDocumentNumber = documentNumber;
	}
	
	public String getReferenceNumber() {
		return mReferenceNumber;
	}
	
	public void setReferenceNumber(String referenceNumber) {
		mReferenceNumber = referenceNumber;
	}
	
	public String getBarCode() {
		return mBarCode;
	}
	
	public void setBarCode(String barCode) {
		mBarCode = barCode;
	}
	
	/**
	 * Null before the first run; each run creates a new list, so a reference taken earlier does
	 * not see later results.
	 */
	public List<Search> getSearches() {
		return mSearches;
	}

	@Override
	protected Void doInBackground(Void... params) {
		// Created before the request, so listeners get an empty list rather than null when the
		// request fails.
		mSearches = new ArrayList<Search>();
		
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
			// The record currently being filled; field text is written to whichever record was
			// opened last.
			Search search = null;
			int eventType = xpp.getEventType();
			
			while (eventType != XmlPullParser.END_DOCUMENT) {
			    if (eventType == XmlPullParser.START_TAG) {
			    	tag = xpp.getName();
			    	if (tag.equals(TAG_clMobileMRZrecordEnglishEndPoint)) {
			    		search = new Search();
			    	}
			    } else if(eventType == XmlPullParser.END_TAG) {
			    	// The name is read again here because a closing tag must be recognised as the
			    	// end of a record.
			    	tag = xpp.getName();
			    	if (tag.equals(TAG_clMobileMRZrecordEnglishEndPoint)) {
			    		// A record is added only when its closing tag is reached, so if parsing
			    		// stops partway, the records already closed are kept and the open one is
			    		// lost.
			    		mSearches.add(search);
			    	}
			    	// Text after a closing tag belongs to no field
			    	tag = null;
			    } else if(eventType == XmlPullParser.TEXT) {
			    	if (tag != null) {
			    		String text = xpp.getText();
			    		
			    		// Plain text fields are copied as they are; booleans and numbers are
			    		// converted below, and image fields are written to disk.
			    		if (tag.equals(TAG_adminstrativeResultField)) {
			    			search.adminstrativeResultField = text;
			    		} else if (tag.equals(TAG_backsideImageCroppedField)) {
			    			if (text != null) {
			    				// The field holds the saved file's path, or null if saving failed,
			    				// never the Base64 text.
			    				search.backsideImageCroppedField = saveBase64Image(text);
			    			}
			    		} else if (tag.equals(TAG_clientRefField)) {
			    			search.clientRefField = text;
			    		} else if (tag.equals(TAG_countryAbbreviationField)) {
			    			search.countryAbbreviationField = text;
			    		} else if (tag.equals(TAG_dateCheckedField)) {
			    			search.dateCheckedField = text;
			    		} else if (tag.equals(TAG_dateOfBirthField)) {
			    			search.dateOfBirthField = text;
			    		} else if (tag.equals(TAG_docExpertRemarksField)) {
			    			search.docExpertRemarksField = text;
			    		} else if (tag.equals(TAG_docTypeDesciptionField)) {
			    			search.docTypeDesciptionField = text;
			    		} else if (tag.equals(TAG_documentDoneField)) {
							// Only "true" in any letter case gives true; any other value gives
							// false.
							search.documentDoneField = Boolean.parseBoolean(text);
			    		} else if (tag.equals(TAG_documentnumberField)) {
			    			search.documentnumberField = text;
			    		} else if (tag.equals(TAG_errorCodeField)) {
			    			try {
			    				// A non-numeric code is printed and the field keeps its previous
			    				// value.
			    				search.errorCodeField = Integer.parseInt(text);
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
			    		} else if (tag.equals(TAG_errorMessageField)) {
			    			search.errorMessageField = text;
			    		} else if (tag.equals(TAG_expirarydateField)) {
			    			search.expirarydateField = text;
			    		} else if (tag.equals(TAG_expirydateTWVField)) {
			    			search.expirydateTWVField = text;
			    		} else if (tag.equals(TAG_foreNameField)) {
			    			search.foreNameField = text;
			    		} else if (tag.equals(TAG_frontsideImageCroppedField)) {
			    			if (text != null) {
			    				search.frontsideImageCroppedField = saveBase64Image(text);
			    			}
			    		} else if (tag.equals(TAG_fullNameField)) {
			    			search.fullNameField = text;
			    		} else if (tag.equals(TAG_fullScanResultField)) {
			    			search.fullScanResultField = text;
			    		} else if (tag.equals(TAG_genderField)) {
			    			search.genderField = text;
			    		} else if (tag.equals(TAG_isFullScanField)) {
			    			search.isFullScanField = Boolean.parseBoolean(text);
			    		} else if (tag.equals(TAG_lettertypeOKField)) {
			    			search.lettertypeOKField = Boolean.parseBoolean(text);
			    		} else if (tag.equals(TAG_nationalityField)) {
			    			search.nationalityField = text;
			    		} else if (tag.equals(TAG_passPhotoField)) {
			    			if (text != null) {
			    				search.passPhotoField = saveBase64Image(text);
			    			}
			    		} else if (tag.equals(TAG_passphotoLettertypeExecutedField)) {
			    			search.passphotoLettertypeExecutedField = Boolean.parseBoolean(text);
			    		} else if (tag.equals(TAG_passphotoOKField)) {
			    			search.passphotoOKField = Boolean.parseBoolean(text);
			    		} else if (tag.equals(TAG_personalnumberField)) {
			    			search.personalnumberField = text;
			    		} else if (tag.equals(TAG_rejectReasonField)) {
			    			search.rejectReasonField = text;
			    		} else if (tag.equals(TAG_rejectReasonIDField)) {
			    			try {
			    				search.rejectReasonIDField = Integer.parseInt(text);
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
			    		} else if (tag.equals(TAG_socialSNField)) {
			    			try {
			    				// Parsed as a long, so values beyond the int range are accepted;
			    				// non-numeric text leaves the field unchanged.
			    				search.socialSNField = Long.parseLong(text);
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
			    		} else if (tag.equals(TAG_statusBackOfficeField)) {
			    			search.statusBackOfficeField = text;
			    		} else if (tag.equals(TAG_statusField)) {
			    			try {
			    				// For example, "3" gives 3, while "3a" is printed and skipped.
			    				search.statusField = Integer.parseInt(text);
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
			    		} else if (tag.equals(TAG_surnameField)) {
			    			search.surnameField = text;
			    		} else if (tag.equals(TAG_typedocField)) {
			    			search.typedocField = text;
			    		} else if (tag.equals(TAG_uniqueGUIDField)) {
			    			search.uniqueGUIDField = text;
			    		} else if (tag.equals(TAG_visualCheckCompletedField)) {
			    			search.visualCheckCompletedField = Boolean.parseBoolean(text);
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
			// Any failure ends parsing, and the list keeps the records completed so far before
			// listeners are notified.
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
		
		// The result is carried in mSearches, not in the return value.
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		// Notify listeners
		notifyListeners();
	}

	/**
	 * Get the URL of the API.
	 * @return {@link String}
	 */
	protected String getAPIUrl() {
		// Nine placeholders, each replaced once by an encoded value; the order of the path
		// segments is fixed by this template.
		String url = "https://mobile.api.example/RestService/SearchOn_Name_Docnumber_Referencenumber_Barcode/{APIID}/{APIPINCODE}/{MOBILEUSERID}/{INCLUDEIMAGES}/{INCLUDEPASSPHOTO}/{NAME}/{DOCUMENTNUMBER}/{REFERENCENUMBER}/{BARCODE}";
		
		// Replace API ID
		url = url.replace("{APIID}", URLUtils.encodeURIComponent("YOUR_API_ID"));
		
		// Replace API PIN code
		url = url.replace("{APIPINCODE}", URLUtils.encodeURIComponent("YOUR_API_PINCODE"));
		// Replace mobile user id
		url = url.replace("{MOBILEUSERID}", URLUtils.encodeURIComponent(APIUtils.paramStringWithTrim(mMobileUserId)));
		
		// Replace includes images
		url = url.replace("{INCLUDEIMAGES}", URLUtils.encodeURIComponent(APIUtils.paramTrueFalse(mIncludeImages)));
		
		// Replace include passphoto
		url = url.replace("{INCLUDEPASSPHOTO}", URLUtils.encodeURIComponent(APIUtils.paramTrueFalse(mIncludePassPhoto)));
		
		// Replace name
		url = url.replace("{NAME}", URLUtils.encodeURIComponent(APIUtils.paramStringWithTrim(mName)));
		
		// Replace document number
		url = url.replace("{DOCUMENTNUMBER}", URLUtils.encodeURIComponent(APIUtils.paramStringWithTrim(mDocumentNumber)));
		
		// Replace reference number
		url = url.replace("{REFERENCENUMBER}", URLUtils.encodeURIComponent(APIUtils.paramStringWithTrim(mReferenceNumber)));
		
		// Replace bar code
		url = url.replace("{BARCODE}", URLUtils.encodeURIComponent(APIUtils.paramInt(mBarCode)));
		
		// Built again on each call from the current field values.
		return url;
	}
	
	/**
	 * Decode the Base64 encoded image and save it on disk.
	 * @note This method is synchronous.
	 * @param base64
	 * @return String
	 */
	protected String saveBase64Image(String base64) {
		// Stays null if any step below throws.
		String path = null;
		
		try {
			// Derive the file name from the whole data
			String fileName = String.valueOf(base64.hashCode());
			// Get file by file name
			File file = new File(mImagesDir.getAbsolutePath() + File.separator + fileName);
			// Save image on disk
			Base64ImageUtils.decodeAndSave(base64, file);
			// Take the path
			path = file.getAbsolutePath();
		} catch (Exception e) {
			// Any failure, such as a null directory or a decode error, is printed and makes the
			// method return null, so the caller keeps no path.
			e.printStackTrace();
			path = null;
		}
		
		return path;
	}
	
}
