/*
 * Uploads identity documents from an IntentService worker thread. A caller starts the service with
 * the upload action, a ResultReceiver, form fields and paths to up to eight source images.
 * onHandleIntent reads these extras and passes them to uploadDocuments. That method builds a
 * multipart POST, re-encodes each given image through createFileForUpload into a temporary JPEG in
 * the upload directory, sends the request, deletes the temporary files and reads the XML reply
 * into an UploadData. The outcome goes to the receiver as RESULT_FINISHED or RESULT_ERROR, and
 * also out as a broadcast that only holders of a permission can receive.
 */
package com.drarerex.android.idchecker.service;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.drarerex.android.idchecker.data.UploadData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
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

/**
 * IntentService hands queued intents to onHandleIntent one at a time on a single background
 * thread, so two uploads never run at the same time and the network work stays off the main
 * thread.
 */
public class APIService extends IntentService {

	/**
	 * Element names looked for in the server's XML reply. The parser is namespace-aware, so these
	 * are compared, case-sensitively, against local names only.
	 */
	private static final String TAG_SuccesFull = "SuccesFull";

	private static final String TAG_ErrorMessage = "ErrorMessage";

	private static final String TAG_ErrorID = "ErrorID";

	private static final String TAG_UniqueID = "UniqueID";

	/**
	 * Codes passed to ResultReceiver.send. uploadDocuments sends RESULT_FINISHED when the reply
	 * reports success and RESULT_ERROR in every other case.
	 */
	public static final int RESULT_PROGRESSING = 1;

	public static final int RESULT_FINISHED = 2;

	public static final int RESULT_ERROR = 4;

	// Intent extras keys
	
	public static final String ACTION_STOP_SELF = "STOP_SELF";
	
	/**
	 * The only action that onHandleIntent acts on; intents with any other action are taken off the
	 * queue and do nothing.
	 */
	public static final String ACTION_UPLOAD_DOCUMENTS = "UPLOAD_DOCUMENTS";

	public static final String EXTRA_RECEIVER = "RECEIVER";

	/**
	 * Boolean extra, false when absent. It sets the PermanentUser field and decides whether
	 * MobileUserID is sent as given or as "0".
	 */
	public static final String EXTRA_IS_PERMANENT_USER = "IS_PERMANENT_USER";

	public static final String EXTRA_QR_CODE = "QR_CODE";

	public static final String EXTRA_GEO_LOCATIE = "GEO_LOCATIE";

	/**
	 * Optional; when absent, uploadDocuments sends the QR code in the ClientRef field instead.
	 */
	public static final String EXTRA_CLIENT_REF = "CLIENT_REF";

	/**
	 * Paths of source images on the device. Each one is optional, and an absent path leaves its
	 * part out of the request.
	 */
	public static final String EXTRA_ID_IMAGE1_PATH = "ID_IMAGE1_PATH";

	public static final String EXTRA_ID_IMAGE2_PATH = "ID_IMAGE2_PATH";

	public static final String EXTRA_TAXFORM_IMAGE_PATH = "TAXFORM_IMAGE_PATH";
	
	public static final String EXTRA_EXTRA_IMAGE1_PATH = "EXTRA_IMAGE1_PATH";
	
	public static final String EXTRA_EXTRA_IMAGE2_PATH = "EXTRA_IMAGE2_PATH";
	
	public static final String EXTRA_EXTRA_IMAGE3_PATH = "EXTRA_IMAGE3_PATH";
	
	public static final String EXTRA_EXTRA_IMAGE4_PATH = "EXTRA_IMAGE4_PATH";
	
	public static final String EXTRA_EXTRA_IMAGE5_PATH = "EXTRA_IMAGE5_PATH";

	public static final String EXTRA_MOBILE_USER_ID = "MOBILE_USER_ID";

	public static final String EXTRA_ZIPCODE = "ZIPCODE";
	
	public static final String EXTRA_HOUSE_NUMBER = "HOUSE_NUMBER";
	
	public static final String EXTRA_HOUSE_NUMBER_EXTENSION = "HOUSE_NUMBER_EXTENSION";

	/**
	 * Float factor turned into a JPEG quality by multiplying by 100 and rounding, e.g. 0.75 gives
	 * quality 75.
	 */
	public static final String EXTRA_COMPRESSION = "COMPRESSION";

	/**
	 * Percentages of the source image's own width and height, not pixel sizes. Width and height
	 * scale separately, so unequal values change the aspect ratio.
	 */
	public static final String EXTRA_RES_WIDTH = "RES_WIDTH";

	public static final String EXTRA_RES_HEIGHT = "RES_HEIGHT";

	/**
	 * Key under which the parsed UploadData is put, both in the success result Bundle and in the
	 * broadcast intent.
	 */
	public static final String EXTRA_UPLOAD_DATA = "UPLOAD_DATA";

	/**
	 * Directory that receives the temporary re-encoded JPEGs; it must be present, because the File
	 * constructor rejects a null path.
	 */
	public static final String EXTRA_UPLOAD_DIR_PATH = "UPLOAD_DIR_PATH";
		
	/**
	 * The name is passed to IntentService, which uses it for its worker thread.
	 */
	public APIService(String name) {
		super(name);
	}

	/**
	 * Public no-argument constructor that the system uses when it creates the service from its
	 * manifest entry.
	 */
	public APIService() {
		super(APIService.class.getSimpleName());
	}
	
    /**
     * Overrides IntentService's own start handling, so this method must forward each intent itself
     * for it to reach onHandleIntent.
     */
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		// A STOP_SELF request asks the service to stop, but the intent is still queued below;
		// onHandleIntent then ignores it because the action doesn't match.
		if(ACTION_STOP_SELF.equals(action)) {
			stopSelf();
		}
		// onStart posts the intent to IntentService's worker queue. START_NOT_STICKY means the
		// system does not recreate the service after its process is killed unless start requests
		// are still pending.
		onStart(intent, startId);		
		return START_NOT_STICKY;
	}

    @Override
    protected void onHandleIntent(Intent intent) {
		String action = intent.getAction();
		ResultReceiver receiver = null;
		if(intent.hasExtra(EXTRA_RECEIVER)) {
			receiver = (ResultReceiver) intent
					.getParcelableExtra(EXTRA_RECEIVER);
		}
		// Without a receiver there is no one to report to, so the intent is dropped before any
		// extras are read and no broadcast is sent.
		if(receiver == null) {
			return;
		}
		if(ACTION_UPLOAD_DOCUMENTS.equals(action)) {
			/**
			 * Gather data for upload
			 */
			boolean is_permanent_user = intent.getBooleanExtra(EXTRA_IS_PERMANENT_USER, false);
			String qrCode = intent.getStringExtra(EXTRA_QR_CODE);
			String geoLocatie = intent.getStringExtra(EXTRA_GEO_LOCATIE);
			String clientRef = intent.getStringExtra(EXTRA_CLIENT_REF);
			String idImage1 = intent.getStringExtra(EXTRA_ID_IMAGE1_PATH);
			String idImage2 = intent.getStringExtra(EXTRA_ID_IMAGE2_PATH);
			String taxformImage = intent.getStringExtra(EXTRA_TAXFORM_IMAGE_PATH);
			String extraImage1 = intent.getStringExtra(EXTRA_EXTRA_IMAGE1_PATH);
			String extraImage2 = intent.getStringExtra(EXTRA_EXTRA_IMAGE2_PATH);
			String extraImage3 = intent.getStringExtra(EXTRA_EXTRA_IMAGE3_PATH);
			String extraImage4 = intent.getStringExtra(EXTRA_EXTRA_IMAGE4_PATH);
			String extraImage5 = intent.getStringExtra(EXTRA_EXTRA_IMAGE5_PATH);
			String zipcode = intent.getStringExtra(EXTRA_ZIPCODE);
			String housenumber = intent.getStringExtra(EXTRA_HOUSE_NUMBER);
			String housenumberExtension = intent.getStringExtra(EXTRA_HOUSE_NUMBER_EXTENSION);
			String mobile_user_id = intent.getStringExtra(EXTRA_MOBILE_USER_ID);
			// A missing compression extra defaults to 1, meaning JPEG quality 100.
			float compression = intent.getFloatExtra(EXTRA_COMPRESSION, 1.0f);
			// Defaults of 100 percent keep the source dimensions.
			int res_width = intent.getIntExtra(EXTRA_RES_WIDTH, 100);
			int res_height = intent.getIntExtra(EXTRA_RES_HEIGHT, 100);
			String upload_dir_path = intent.getStringExtra(EXTRA_UPLOAD_DIR_PATH);
			File uploadDir = new File(upload_dir_path);
			/**
			 * Upload documents to server
			 */
			uploadDocuments(receiver, is_permanent_user, qrCode, geoLocatie, clientRef, mobile_user_id, 
							idImage1, idImage2, taxformImage, extraImage1, extraImage2, extraImage3, extraImage4, extraImage5,
							zipcode, housenumber, housenumberExtension, compression, res_width, res_height, uploadDir );
		}
    }
    
    private void uploadDocuments(ResultReceiver receiver, boolean is_permanent_user, String qrCode, String geoLocatie, 
    							 String clientRef, String mobile_user_id, String idImage1Path, String idImage2Path, 
    							 String taxformImagePath, String extraImage1Path, String extraImage2Path, String extraImage3Path, String extraImage4Path, String extraImage5Path, 
    							 String zipcode, String housenumber, String housenumberExt, 
    							 float compression, int res_width, int res_height, File uploadDir) {
		// Filled in only from the XML reply. If the request or the parse fails, SuccesFull keeps
		// the value UploadData starts with, and that value picks the result branch at the end.
		UploadData uploadData = new UploadData();
		String urlString = "https://upload.example/UploadForm.aspx";
		Log.d("APIService_uploadDocuments", "=====> API URL=" + urlString);
		
		File idImageFile1 = null;
		File idImageFile2 = null;
		File taxImageFile = null;
		File extraImageFile1 = null;
		File extraImageFile2 = null;
		File extraImageFile3 = null;
		File extraImageFile4 = null;
		File extraImageFile5 = null;
		InputStream is = null;

		// STRICT mode builds the multipart body in the standard form-data layout.
		MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.STRICT);
		try {
			// Each text field sits in its own try, so an encoding failure drops only that one
			// field and the rest of the request is still sent.
			multipartEntity.addPart("APIid", new StringBody("API_ID"));
			Log.d("APIService_uploadDocuments", "=====> Params APIid=API_ID");
		} catch (UnsupportedEncodingException e) {
		}
		try {
			multipartEntity.addPart("Appidentifier", new StringBody("APP_IDENTIFIER"));
			Log.d("APIService_uploadDocuments", "=====> Params Appidentifier=APP_IDENTIFIER");
		} catch (UnsupportedEncodingException e) {
		}
		try {
			multipartEntity.addPart("APIpincode", new StringBody("API_PINCODE"));
			Log.d("APIService_uploadDocuments", "=====> Params APIpincode set");
		} catch (UnsupportedEncodingException e) {
		}
		try {
			multipartEntity.addPart("PermanentUser", new StringBody((is_permanent_user ? "true" : "false")));
			Log.d("APIService_uploadDocuments", "=====> Params PermanentUser=" + (is_permanent_user ? "true" : "false"));

		} catch (UnsupportedEncodingException e) {
		}
		try {
			multipartEntity.addPart("QRcode", new StringBody(qrCode));
			Log.d("APIService_uploadDocuments", "=====> Params QRcode=" + qrCode);
		} catch (UnsupportedEncodingException e) {
		}
		try {
			multipartEntity.addPart("GeoLocatie", new StringBody(geoLocatie));
			Log.d("APIService_uploadDocuments", "=====> Params GeoLocatie=" + geoLocatie);
		} catch (UnsupportedEncodingException e) {
		}
		// ClientRef is always sent; when no client reference was passed, the QR code is used as
		// its value.
		if (clientRef != null)
			try {
				multipartEntity.addPart("ClientRef", new StringBody(clientRef));
				Log.d("APIService_uploadDocuments", "=====> Params ClientRef=" + clientRef);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		else
			try {
				multipartEntity.addPart("ClientRef", new StringBody(qrCode));
				Log.d("APIService_uploadDocuments", "=====> Params ClientRef=" + qrCode);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();	
			}

		if (zipcode != null)
			try {
				multipartEntity.addPart("Zipcode", new StringBody(zipcode));
				Log.d("APIService_uploadDocuments", "=====> Params Zipcode=" + zipcode);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		
		if (housenumber != null)
			try {
				multipartEntity.addPart("Housenumber", new StringBody(housenumber));
				Log.d("APIService_uploadDocuments", "=====> Params Housenumber=" + housenumber);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		
		if (housenumberExt != null)
			try {
				multipartEntity.addPart("HouseNumberExtension", new StringBody(housenumberExt));
				Log.d("APIService_uploadDocuments", "=====> Params HouseNumberExtension=" + housenumberExt);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		
		// MobileUserID is sent only when an id was passed. Non-permanent users send "0" in its
		// place, although the log line still shows the passed id.
		if (mobile_user_id != null)
			try {
				if (is_permanent_user) {
					multipartEntity.addPart("MobileUserID", new StringBody(mobile_user_id));
					Log.d("APIService_uploadDocuments", "=====> Params MobileUserID=" + mobile_user_id);
				} else {
					multipartEntity.addPart("MobileUserID", new StringBody("0"));
					Log.d("APIService_uploadDocuments", "=====> Params MobileUserID=" + mobile_user_id);
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

		// Each image is copied under a name such as IDImage1-<current millis>.jpg. System.gc()
		// requests collection of the large decoded bitmap before the next image is decoded. A null
		// result from createFileForUpload skips the part without stopping the upload.
		if (idImage1Path != null) {
			String idImageFileName1 = String.format("IDImage1-%d.jpg", System.currentTimeMillis());
			idImageFile1 = createFileForUpload(uploadDir, idImage1Path, idImageFileName1, compression, res_width, res_height);
			System.gc();
			if(idImageFile1 != null) {
				multipartEntity.addPart("IDImage1", new FileBody(idImageFile1));
				Log.d("APIService_uploadDocuments", "=====> Params IDImage1=" + idImageFile1.getAbsolutePath());
			}		
		}
		
		if (idImage2Path != null) {
			String idImageFileName2 = String.format("IDImage2-%d.jpg", System.currentTimeMillis());
			idImageFile2 = createFileForUpload(uploadDir, idImage2Path, idImageFileName2, compression, res_width, res_height);
			System.gc();
			if(idImageFile2 != null) {
				multipartEntity.addPart("IDImage2", new FileBody(idImageFile2));
				Log.d("APIService_uploadDocuments", "=====> Params IDImage2=" + idImageFile2.getAbsolutePath());
			}		
		}
		
		if (taxformImagePath != null) {
			String taxImageFileName = String.format("TaxformImage-%d.jpg", System.currentTimeMillis());
			taxImageFile = createFileForUpload(uploadDir, taxformImagePath, taxImageFileName, compression, res_width, res_height);
			System.gc();
			if(taxImageFile != null) {
				multipartEntity.addPart("TaxformImage", new FileBody(taxImageFile));
				Log.d("APIService_uploadDocuments", "=====> Params TaxformImage=" + taxImageFile.getAbsolutePath());
			}		
		}
		
		if (extraImage1Path != null) {
			String extraImageFileName1 = String.format("ExtraImage1-%d.jpg", System.currentTimeMillis());
			extraImageFile1 = createFileForUpload(uploadDir, extraImage1Path, extraImageFileName1, compression, res_width, res_height);
			System.gc();
			if(extraImageFile1 != null) {
				multipartEntity.addPart("ExtraImage1", new FileBody(extraImageFile1));
				Log.d("APIService_uploadDocuments", "=====> Params ExtraImage1=" + extraImageFile1.getAbsolutePath());
			}		
		}
		
		if (extraImage2Path != null) {
			String extraImageFileName2 = String.format("ExtraImage2-%d.jpg", System.currentTimeMillis());
			extraImageFile2 = createFileForUpload(uploadDir, extraImage2Path, extraImageFileName2, compression, res_width, res_height);
			System.gc();
			if(extraImageFile2 != null) {
				multipartEntity.addPart("ExtraImage2", new FileBody(extraImageFile2));
				Log.d("APIService_uploadDocuments", "=====> Params ExtraImage2=" + extraImageFile2.getAbsolutePath());
			}		
		}
		
		if (extraImage3Path != null) {
			String extraImageFileName3 = String.format("ExtraImage3-%d.jpg", System.currentTimeMillis());
			extraImageFile3 = createFileForUpload(uploadDir, extraImage3Path, extraImageFileName3, compression, res_width, res_height);
			System.gc();
			if(extraImageFile3 != null) {
				multipartEntity.addPart("ExtraImage3", new FileBody(extraImageFile3));
				Log.d("APIService_uploadDocuments", "=====> Params ExtraImage3=" + extraImageFile3.getAbsolutePath());
			}		
		}
		
		if (extraImage4Path != null) {
			String extraImageFileName4 = String.format("ExtraImage4-%d.jpg", System.currentTimeMillis());
			extraImageFile4 = createFileForUpload(uploadDir, extraImage4Path, extraImageFileName4, compression, res_width, res_height);
			System.gc();
			if(extraImageFile4 != null) {
				multipartEntity.addPart("ExtraImage4", new FileBody(extraImageFile4));
				Log.d("APIService_uploadDocuments", "=====> Params ExtraImage4=" + extraImageFile4.getAbsolutePath());
			}		
		}
		
		if (extraImage5Path != null) {
			String extraImageFileName5 = String.format("ExtraImage5-%d.jpg", System.currentTimeMillis());
			extraImageFile5 = createFileForUpload(uploadDir, extraImage5Path, extraImageFileName5, compression, res_width, res_height);
			System.gc();
			if(extraImageFile5 != null) {
				multipartEntity.addPart("ExtraImage5", new FileBody(extraImageFile5));
				Log.d("APIService_uploadDocuments", "=====> Params ExtraImage5=" + extraImageFile5.getAbsolutePath());
			}		
		}
		
		// Network failures are only logged. In that case is stays null, no parsing happens, and
		// the method falls through to deleting the files and the error branch.
		try {
			Log.d("APIService_uploadDocuments", "=====> Begin Uploading");
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(urlString);
			httpPost.setHeader("User-Agent", "ExampleApp Iphone 1.1");
			// add multipart entity
			httpPost.setEntity(multipartEntity);
			// execute sends the whole multipart body, reading the temporary files while it does,
			// before it returns; that is why they can be deleted right after this block.
			HttpResponse httpResponse = httpClient.execute(httpPost);
			
			is = httpResponse.getEntity().getContent();

			Log.d("APIService_uploadDocuments", "=====> End Uploading");
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Temporary copies are deleted whether or not the request succeeded; the source images at
		// the given paths are left in place.
		if(idImageFile1 != null)
			idImageFile1.delete();
		if(idImageFile2 != null)
			idImageFile2.delete();
		if(taxImageFile != null) 
			taxImageFile.delete();
		if(extraImageFile1 != null)
			extraImageFile1.delete();
		if(extraImageFile2 != null)
			extraImageFile2.delete();
		if(extraImageFile3 != null)
			extraImageFile3.delete();
		if(extraImageFile4 != null)
			extraImageFile4.delete();
		if(extraImageFile5 != null)
			extraImageFile5.delete();

		/* Parse XML response */
		if (is != null) {
			// Pull parser over the response stream, read as UTF-8. Text events are matched to the
			// element that is currently open.
			try {
				Log.d("APIService_uploadDocuments", "=====> Begin Parsing");

				XmlPullParserFactory parserFactory;

				parserFactory = XmlPullParserFactory.newInstance();

				parserFactory.setNamespaceAware(true);
	
				XmlPullParser parser = parserFactory.newPullParser();
				parser.setInput(is, "UTF-8");
	
				int eventType;
				eventType = parser.getEventType();
	
				// Holds the name of the element whose start was just seen. It is reset at each end
				// tag, so whitespace between elements is not taken as a value.
				String curTag = null;
	
				while (eventType != XmlPullParser.END_DOCUMENT) {
					if (eventType == XmlPullParser.START_TAG) {
						curTag = parser.getName();
					} else if (eventType == XmlPullParser.END_TAG) {
						curTag = null;
					} else if (eventType == XmlPullParser.TEXT) {
						if (curTag != null) {
							String text = parser.getText();
							// A later element with the same name overwrites an earlier value. An
							// ErrorID that is not an integer is logged, and the previous value is
							// kept.
							if (curTag.equals(TAG_ErrorID)) {
								try {
									uploadData.ErrorID = Integer.parseInt(text);
								} catch (NumberFormatException e) {
									e.printStackTrace();
								}
							} else if (curTag.equals(TAG_ErrorMessage)) {
								uploadData.ErrorMessage = text;
							} else if (curTag.equals(TAG_SuccesFull)) {
								// Boolean.parseBoolean gives true only for "true" in any letter
								// case, so a reply of "1" counts as failure.
								uploadData.SuccesFull = Boolean.parseBoolean(text);
							} else if (curTag.equals(TAG_UniqueID)) {
								uploadData.UniqueID = text;
							}
						}
					}
					eventType = parser.next();
				}
	
				Log.d("APIService_uploadDocuments", "=====> End Parsing");
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Closing the response stream in finally runs on every parse outcome, including
				// exceptions.
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
		
		// Both branches broadcast the same action with the parsed UploadData, and the broadcast is
		// delivered only to receivers holding the named permission. They differ only in what the
		// ResultReceiver gets: the data in a Bundle on success, or an empty Bundle on error.
		if(uploadData.SuccesFull)  {
			Bundle resultData = new Bundle();
			resultData.putParcelable(EXTRA_UPLOAD_DATA, uploadData);
			receiver.send(RESULT_FINISHED, resultData);
			
			Intent uploadDataIntent = new Intent();
			uploadDataIntent.setAction("com.drarerex.android.idchecker.intent.RECEIVE");
			uploadDataIntent.putExtra(EXTRA_UPLOAD_DATA, uploadData);
			sendBroadcast(uploadDataIntent, "com.drarerex.android.idchecker.permission.STATUS_BAR_NOTIFICATION");
			
			Log.d("APIService_uploadDocuments", "=====> Finish");
		} else {
			receiver.send(RESULT_ERROR, Bundle.EMPTY);
			
			Intent uploadDataIntent = new Intent();
			uploadDataIntent.setAction("com.drarerex.android.idchecker.intent.RECEIVE");
			uploadDataIntent.putExtra(EXTRA_UPLOAD_DATA, uploadData);
			sendBroadcast(uploadDataIntent, "com.drarerex.android.idchecker.permission.STATUS_BAR_NOTIFICATION");

			Log.d("APIService_uploadDocuments", "=====> Error");
		}
    }
    
	/**
	 * Writes a re-encoded, possibly scaled JPEG copy of one source image into uploadDir. It
	 * decodes twice from the same file descriptor: first for the dimensions only, then for the
	 * full bitmap.
	 */
	protected File createFileForUpload(File uploadDir, String imageFilePath, String imageFileName, float compression, int res_width, int res_height) {
		FileInputStream fis = null;
		FileOutputStream fos = null;
		try {
			fis = new FileInputStream(new File(imageFilePath));

			// The copy's name carries a millisecond timestamp. A file already at that path is
			// truncated by FileOutputStream.
			File f = new File(uploadDir.getAbsolutePath() + File.separator + imageFileName);
			fos = new FileOutputStream(f);

			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFileDescriptor(fis.getFD(), null, opts);
			Log.d("APIService_createFileForUpload", "=====> Bitmap original dimension = " + opts.outWidth + "x" + opts.outHeight);
			Log.d("APIService_createFileForUpload", "=====> Res dimension = " + res_width + "x" + res_height);
			
			// Target size as a percentage of the source size. For example, res 50 on a 4000x3000
			// source gives 2000x1500, and the int cast truncates any fraction.
			int reqWidth = (int) ((res_width / 100.f) * opts.outWidth);
			int reqHeight = (int) ((res_height / 100.f) * opts.outHeight);

			// A fresh Options object keeps the bounds-only flag and the size fields from the first
			// pass out of the full decode.
			opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = false;
			opts.inDither = false; // Disable Dithering mode
			opts.inInputShareable = true; // Which kind of reference will be
											// used to recover the Bitmap data
											// after being clear, when it will
											// be used in the future
			opts.inPreferredConfig = Bitmap.Config.ARGB_8888; // Set the
																// prefer
																// quality to
																// 32b to get
																// the best
																// quality
																// pictures
			
			Bitmap bitmap = BitmapFactory.decodeFileDescriptor(fis.getFD(), null, opts);
			if (bitmap != null) {
				// A resolution of 0 (no setting) keeps the source size.
				if (reqWidth > 0 && reqHeight > 0)
					bitmap = Bitmap.createScaledBitmap(bitmap, reqWidth, reqHeight, true);
				// Re-encodes at JPEG quality 100 * compression into the copy in uploadDir; the
				// source file at imageFilePath is never changed.
				bitmap.compress(Bitmap.CompressFormat.JPEG, Math.round(100 * compression), fos);
				Log.d("APIService_createFileForUpload", "=====> Bitmap final dimension = " + bitmap.getWidth() + "x" + bitmap.getHeight());
				Log.d("APIService_createFileForUpload", "=====> Compression = " + (100 * compression));
			}
			// The output file was created before decoding, so it exists even when no image was
			// written to it; such a copy is deleted below instead of being returned.
			fos.flush();
			// The copy is returned only if an image was written to it; any open, read or decode
			// failure returns null, and the caller then leaves that image out of the request.
			if (bitmap != null && f.exists())
				return f;
			f.delete();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Both streams are closed on every path, including after an exception; close errors
			// are ignored.
			try {
				if (fos != null)
					fos.close();
				if (fis != null)
					fis.close();
			} catch (IOException e) {
			}
		}
		return null;
	}

}
