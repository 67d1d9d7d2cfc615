/*
 * Lets the user collect scanned identity and extra documents and send them for upload. The
 * documents live in an in-memory map keyed by document type, and each change is mirrored into the
 * preview adapter and rewritten as one flat list into UserPreferences. Scanning runs from a
 * picker, to the scanner activity, and back through onActivityResult into handleScanDocument. The
 * send button builds an APIService intent that carries the result receiver, and the outcome
 * returns through onReceiveResult into handleUploadData, which clears all documents on success. A
 * second path runs UploadDataTask instead and reports back through onTaskFinished.
 */
package com.drarerex.android.idchecker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.drarerex.android.idchecker.data.Document;
import com.drarerex.android.idchecker.data.DocumentSelection;
import com.drarerex.android.idchecker.data.Extra;
import com.drarerex.android.idchecker.data.UploadData;
import com.drarerex.android.idchecker.preference.UserPreferences;
import com.drarerex.android.idchecker.service.APIService;
import com.drarerex.android.idchecker.service.DetachableResultReceiver;
import com.drarerex.android.idchecker.task.BaseTask;
import com.drarerex.android.idchecker.task.TaskListener;
import com.drarerex.android.idchecker.task.UploadDataTask;
import com.drarerex.android.idchecker.util.APIUtils;
import com.drarerex.android.idchecker.util.ConnectionUtils;
import com.drarerex.android.idchecker.util.LocalFileUtils;
import com.drarerex.android.idchecker.view.DocumentPickerView;
import com.drarerex.android.idchecker.view.DocumentPreviewAdapter;
import com.drarerex.android.idchecker.view.DocumentPreviewView;
import com.drarerex.android.idchecker.view.DocumentZoomDialog;
import com.drarerex.android.idchecker.view.LoadingView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The activity is its own click listener, picker listener, task listener and service result
 * receiver, so every callback lands in one of the overridden methods below.
 */
public class CheckIdActivity extends BaseActivity implements View.OnClickListener,
		DocumentPickerView.DocumentPickerListener, TaskListener,
		DetachableResultReceiver.Receiver {
	/**
	 * Request code passed to startActivityForResult for the scanner; onActivityResult acts only on
	 * this code.
	 */
	private static final int REQUEST_SCAN_DOCUMENT = 1;

	/**
	 * Holds the receiver that is handed to APIService inside the upload intent, so results can
	 * find their way back to this activity.
	 */
	private static class State {
		public DetachableResultReceiver mReceiver;
		
		public State() {
			// The Handler is created on the thread running onCreate, which is the main thread.
			mReceiver = new DetachableResultReceiver(new Handler());
		}
	}
	
	private State mState;
	
	private ImageButton mButtonBack;
	private ImageButton mButtonScanId;
	private ImageButton mButtonScanDoc;
	private ImageButton mButtonSend;

	private UploadDataTask mUploadDataTask;
	private UserPreferences mUserPreferences;
	/**
	 * Key is a document type; the value holds every page of that type in scan order. It is a
	 * HashMap, so iteration order over the types is not defined.
	 */
	private Map<Integer, List<Document>> mDocumentsByType;
	private DocumentPreviewAdapter mDocumentPreviewAdapter;
	private DocumentPreviewView mDocumentPreviewView;
	private DocumentZoomDialog mDocumentZoomDialog;

	private DocumentPickerView mIdPicker;
	private DocumentPickerView mDocumentPicker;

	private LoadingView mLoadingDialog;
	
	/**
	 * Set by uploadDataWithService and cleared only when the service reports finished or error.
	 * UploadTask uploads do not touch it.
	 */
	private boolean mIsUploadingData;
	private String guid;
	private boolean lastImageSentToStrongid;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_check_id);

		// Whichever branch runs, the receiver is pointed at this instance before any upload can
		// start.
		final boolean previousState = mState != null;
		if (previousState) {
            mState.mReceiver.setReceiver(this);
        } else {
        	mState = new State();
        	mState.mReceiver.setReceiver(this);
        }
		
		// Order matters: preferences must exist before the document map, preview and pickers read
		// from them. The buttons must exist before the pickers, because the picker setup may
		// disable or hide the scan buttons.
		this.initUserPreferences();
		this.initDocumentsByType();
		this.initButtonBack();
		this.initButtons();
		this.initDocumentPreviewView();
		this.initIdPicker();
		this.initDocumentPicker();
		// mLoadingDialog is set last; show/hide and onDestroy dereference it without a null check.
		this.initLoadingView();
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	protected void onDestroy() {
		// Cancelling the task stops a running UploadDataTask from reporting into a destroyed
		// activity.
		if (mUploadDataTask != null) {
			mUploadDataTask.cancel(true);
		}
		if (mDocumentZoomDialog != null) {
			// Exceptions from tearing down the zoom dialog are swallowed so destruction always
			// continues.
			try {
				mDocumentZoomDialog.destroy();
				mDocumentZoomDialog.dismiss();
			} catch (Exception e) {
			}
		}
		this.hideLoadingDialog();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other request code is ignored, and super is not called.
		switch (requestCode) {
		case REQUEST_SCAN_DOCUMENT:
				handleScanDocument(resultCode, data);
			break;
		}
	}

	@Override
	protected void refresh() {

	}

	@Override
	public void onBackPressed() {
		// Back first hides the loading overlay without cancelling anything. During a service
		// upload it sends the task to the background instead of finishing, so the activity and its
		// receiver stay alive for the result.
		if (mLoadingDialog != null && mLoadingDialog.getVisibility() == View.VISIBLE) {
			this.hideLoadingDialog();
		} else {
			if(mIsUploadingData) {
				this.moveTaskToBack(true);
			} else {
				this.finish();
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_back:
			this.finish();
			break;
		case R.id.button_scan_id:
			this.toggleSelectId();
			break;
		case R.id.button_scan_doc:
			this.toggleSelectDoc();
			break;
		case R.id.button_send:
			// A second send while the service upload is running only shows a notice; no new upload
			// is started.
			if(mIsUploadingData) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.app_name).setMessage(R.string.notification_already_uploading).create().show();
			} else if (mUserPreferences != null) {
				uploadDataPromptQuestionV2();
			}
			
			break;
		}
	}
	
	/*==============================================================================
	 * Listeners
	 *============================================================================*/
	@Override
	public void onDocumentPicked(DocumentSelection documentSelection) {
		// The type counts as an identity document when it has no bits outside the TYPE_ID mask.
		// For example, with a mask of binary 0110, a type of 0100 passes and 1100 fails.
		if ((documentSelection.type & DocumentSelection.TYPE_ID) == documentSelection.type) {
			// A new Id has been picked, check if there is already an Id in the document list
			int key = this.hasIdInDocuments();
			// Only one identity document type may be held. If one is already present, the user
			// must confirm its removal before the scanner opens.
			if (key != -1) {
				// A new Id can only be added if you also removed the current Id
				this.promptRemoveCurrentId(documentSelection);
			} else {
				this.requestScanDocument(documentSelection);
			}
			
			// Close the picker
			mIdPicker.setVisibility(View.GONE);
		} else {
			this.requestScanDocument(documentSelection);
			
			// Close the picker
			mDocumentPicker.setVisibility(View.GONE);
		}
	}

	@Override
	public void onTaskFinished(BaseTask task) {
		// Check if this task is the upload data task
		if (task.getTaskId().equals(UploadDataTask.TASK_ID)) {
			UploadData result = ((UploadDataTask)task).getUploadData();
			this.handleUploadData(result);
		}
	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		switch (resultCode) {
		// The bundle may lack the upload result, in which case only the overlay is hidden and the
		// documents are kept.
		case APIService.RESULT_FINISHED:
			mIsUploadingData = false;
			if (resultData != null && resultData.containsKey(APIService.EXTRA_UPLOAD_DATA)) {
				UploadData result = (UploadData) resultData.getParcelable(APIService.EXTRA_UPLOAD_DATA);
				this.handleUploadData(result);
			} else {
				// hideLoadingDialog touches a view, so it is posted to the UI thread.
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						hideLoadingDialog();
					}
				});
			}
            break;
        // On error the documents and the reference field are kept, so the user can send again.
        // Result codes other than finished and error are ignored.
        case APIService.RESULT_ERROR:
        	mIsUploadingData = false;
        	runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					hideLoadingDialog();
				}
			});
            break;
        }
	}
	
	/*==============================================================================
	 * Data Upload
	 *============================================================================*/
	public void requestScanDocument(DocumentSelection documentSelection) {
		// The selection tells the scanner what to capture. The pages come back in onActivityResult
		// under REQUEST_SCAN_DOCUMENT.
		Intent intent = new Intent(this, DocumentReaderLandscapeActivity.class);
		intent.putExtra(Extra.EXTRA_DOCUMENT_SELECTION, documentSelection);
		this.startActivityForResult(intent, REQUEST_SCAN_DOCUMENT);
	}
	
	public void uploadDataWithService(String clientref, String mobileUserId) { this.uploadDataWithService(clientref, mobileUserId, null, null, null); }

	public void uploadDataWithService(String clientref, String mobileUserId, String zipcode, String housenumber, String housenumberExt) {
		// The flag is raised before the service starts; onReceiveResult lowers it.
		mIsUploadingData = true;
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				showLoadingDialog();
			}
		});
		
		Intent intent = new Intent(this, APIService.class);
		intent.setAction(APIService.ACTION_UPLOAD_DOCUMENTS);

		ConnectionUtils.getConnectionType(this);
		mUserPreferences.getCompression3G();
		mUserPreferences.getResWidth3G();
		mUserPreferences.getResHeight3G();
		
		// The service always receives the Wi-Fi resolution
		int resWidth = mUserPreferences.getResWidthWifi();
		int resHeight = mUserPreferences.getResHeightWifi();
		
		// Only the directory path is sent; the service works with the files there.
		File uploadDir = LocalFileUtils.getUploadDir(this);
		
		// Check for client ref value and use it
		// CLIENT_REF and MOBILE_USER_ID come from the client reference the caller hands in. They
		// are attached only when it holds two or more characters, so a shorter one sends neither.
		if(clientref.length() >= 2) {
			intent.putExtra(APIService.EXTRA_CLIENT_REF, clientref);
			intent.putExtra(APIService.EXTRA_MOBILE_USER_ID, mobileUserId);
		}
		
		// Add receiver
		intent.putExtra(APIService.EXTRA_RECEIVER, mState.mReceiver);
		
		// Add image info
		intent.putExtra(APIService.EXTRA_UPLOAD_DIR_PATH, uploadDir.getAbsolutePath());
		intent.putExtra(APIService.EXTRA_RES_WIDTH, resWidth);
		intent.putExtra(APIService.EXTRA_RES_HEIGHT, resHeight);

		// Add extra info
		intent.putExtra(APIService.EXTRA_IS_PERMANENT_USER, mUserPreferences.isPermanentUser());
		intent.putExtra(APIService.EXTRA_QR_CODE, mUserPreferences.getQRCode());
		// The location is sent as "lat,lon" text; for example, 52.1 and 4.3 give "52.1,4.3".
		intent.putExtra(APIService.EXTRA_GEO_LOCATIE, "" + mUserPreferences.getGeoLat() + "," + mUserPreferences.getGeoLon());
		
		intent.putExtra(APIService.EXTRA_ZIPCODE, zipcode);
		intent.putExtra(APIService.EXTRA_HOUSE_NUMBER, housenumber);
		intent.putExtra(APIService.EXTRA_HOUSE_NUMBER_EXTENSION, housenumberExt);				
		
		int idIndex = 0;
		int docIndex = 0;
		// Types are walked in HashMap order, so which identity page becomes image 1 follows that
		// order across types and list order within a type.
		Iterator<Map.Entry<Integer,List<Document>>> iterator = mDocumentsByType.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<Integer, List<Document>> entry = iterator.next();
			List<Document> documents = entry.getValue();

			if (documents != null) {
				for (Document document : documents) {
					// The checks run in this order. A type that fits several masks counts as an
					// identity document first, then as a tax form, and only then as an extra
					// document.
					if ((document.type & DocumentSelection.TYPE_ID) == document.type) {
						// Document is Id
						switch (idIndex) {
						// Only the first two identity pages get a slot. A third is counted, but no
						// extra is attached for it.
						case 0:
							intent.putExtra(APIService.EXTRA_ID_IMAGE1_PATH, document.path);
							break;
						case 1:
							intent.putExtra(APIService.EXTRA_ID_IMAGE2_PATH, document.path);
							break;
						}
						idIndex++;
					} else if ((document.type & DocumentSelection.TYPE_DOC_TAX) == document.type) {
						// Document is of type Taxform
						if(mUserPreferences != null && mUserPreferences.isPermanentUser()) {
							// Each tax page writes the same key, so with several tax pages the
							// last one visited is the one sent. Non-permanent users send none.
							intent.putExtra(APIService.EXTRA_TAXFORM_IMAGE_PATH, document.path);
						}
					} else if ((document.type & DocumentSelection.TYPE_DOC) == document.type) {
						// Document is of type Extra
						if(mUserPreferences != null && mUserPreferences.isPermanentUser()) {
							// Up to five extra pages are sent, and only for permanent users.
							// docIndex advances past five, but later pages match no case.
							switch(docIndex) {
							case 0:
								intent.putExtra(APIService.EXTRA_EXTRA_IMAGE1_PATH, document.path);
								break;
							case 1:
								intent.putExtra(APIService.EXTRA_EXTRA_IMAGE2_PATH, document.path);
								break;
							case 2:
								intent.putExtra(APIService.EXTRA_EXTRA_IMAGE3_PATH, document.path);
								break;
							case 3:
								intent.putExtra(APIService.EXTRA_EXTRA_IMAGE4_PATH, document.path);
								break;
							case 4:
								intent.putExtra(APIService.EXTRA_EXTRA_IMAGE5_PATH, document.path);
								break;
							}
							docIndex++;
						}
					}
				}
			}
		}

		// Start upload data service
		this.startService(intent);
	}
	
	/**
	 * Brings up the Loading View and starts the Upload Data task
	 */
	public void uploadData(String clientref, String mobileUserId) {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				showLoadingDialog();
			}
		});
		// Clearing the listeners before dropping the old task keeps it from calling onTaskFinished
		// with a stale result.
		if (mUploadDataTask != null) {
			mUploadDataTask.cancel(true);
			mUploadDataTask.clearListeners();
			mUploadDataTask = null;
		}
		int connType = ConnectionUtils.getConnectionType(this);
		float compression = mUserPreferences.getCompression3G();
		int resWidth = mUserPreferences.getResWidth3G();
		int resHeight = mUserPreferences.getResHeight3G();
		// The 3G compression and resolution are the default. A Wi-Fi connection switches all three
		// values to the Wi-Fi settings.
		if(connType == ConnectivityManager.TYPE_WIFI) {
			compression = mUserPreferences.getCompressionWifi();
			resWidth = mUserPreferences.getResWidthWifi();
			resHeight = mUserPreferences.getResHeightWifi();
		}
		File uploadDir = LocalFileUtils.getUploadDir(this);
		
		// Check for client ref value and use it
		EditText editText = (EditText) findViewById(R.id.text_reference_number);
		String clientRef = editText.getText().toString();
		Log.d("BeForeUploadDataTask", "=====> clientRef="+clientRef);
		// The task reports completion through registerListener; onTaskFinished then passes its
		// UploadData to handleUploadData.
		mUploadDataTask = new UploadDataTask(clientRef, null, mobileUserId, compression, resWidth, resHeight, uploadDir);
		mUploadDataTask.registerListener(this);
		
		// Add extra info
		mUploadDataTask.setIsPermanentUser(mUserPreferences.isPermanentUser());
		
		// A non-empty reference field replaces the stored QR code. When the field is empty, the
		// stored QR code is used.
		if(!clientRef.equals("")) {
			mUploadDataTask.setQRCode(clientRef);
		} else {
			mUploadDataTask.setQRCode(mUserPreferences.getQRCode());
		}
		
		mUploadDataTask.setGeoLocatie("" + mUserPreferences.getGeoLat() + "," + mUserPreferences.getGeoLon());
		
		int idIndex = 0;
		int docIndex = 0;
		Iterator<Map.Entry<Integer,List<Document>>> iterator = mDocumentsByType.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<Integer, List<Document>> entry = iterator.next();
			List<Document> documents = entry.getValue();

			if (documents != null) {
				for (Document document : documents) {
					if ((document.type & DocumentSelection.TYPE_ID) == document.type) {
						// Document is Id
						switch (idIndex) {
						case 0:
							mUploadDataTask.setIdImage1Path(document.path);
							break;
						case 1:
							mUploadDataTask.setIdImage2Path(document.path);
							break;
						}
						idIndex++;
					} else if ((document.type & DocumentSelection.TYPE_DOC_TAX) == document.type) {
						// Document is of type Taxform
						if(mUserPreferences != null && mUserPreferences.isPermanentUser()) {
							mUploadDataTask.setTaxformImagePath(document.path);
						}
					} else if ((document.type & DocumentSelection.TYPE_DOC) == document.type) {
						// Document is of type Extra
						if(mUserPreferences != null && mUserPreferences.isPermanentUser()) {
							switch(docIndex) {
							case 0:
								mUploadDataTask.setExtraImage1Path(document.path);
								break;
							case 1:
								mUploadDataTask.setExtraImage2Path(document.path);
								break;
							case 2:
								mUploadDataTask.setExtraImage3Path(document.path);
								break;
							case 3:
								mUploadDataTask.setExtraImage4Path(document.path);
								break;
							case 4:
								mUploadDataTask.setExtraImage5Path(document.path);
								break;
							}
							docIndex++;
						}
					}
				}
			}
		}
		
		// The slot mapping above follows the same rules as the service path, with the same limits
		// of two identity pages and five extra pages.
		mUploadDataTask.execute();
	}
	
	/*==============================================================================
	 * Private Member Functions
	 *============================================================================*/

	/**
	 * Fetches the user preferences
	 */
	private void initUserPreferences() {

		mUserPreferences = new UserPreferences(this);

	}

	/**
	 * Fetches the user's scanned documents from the {@link UserPreferences}
	 * Builds up a Map<Integer, List<Document>> where the Integer is the type of
	 * the document and the List<Document> containts all the Documents of that
	 * type.
	 */
	@SuppressLint("UseSparseArrays")
	private void initDocumentsByType() {

		// The map is rebuilt from scratch, so calling this again, as handleUploadData does, drops
		// any in-memory documents that are not stored.
		mDocumentsByType = new HashMap<Integer, List<Document>>();

		if (mUserPreferences != null) {
			// Fetch all the documents
			List<Document> documents = mUserPreferences.getDocumentsAsList();

			// Separate the documents by type
			if (documents != null) {
				List<Document> list;
				for (Document document : documents) {
					// Pages of the same type are appended to one list in stored order.
					if (mDocumentsByType.containsKey(document.type)) {
						list = mDocumentsByType.get(document.type);
					} else {
						list = new ArrayList<Document>();
					}
					list.add(document);
					// The put is needed for a newly created list; for an existing list it stores
					// the same reference again.
					mDocumentsByType.put(document.type, list);
				}
			}

		}
	}

	private void initButtonBack() {
		mButtonBack = (ImageButton) findViewById(R.id.button_back);
		mButtonBack.setOnClickListener(this);
	}

	private void initButtons() {
		mButtonScanId = (ImageButton) findViewById(R.id.button_scan_id);
		mButtonScanDoc = (ImageButton) findViewById(R.id.button_scan_doc);
		mButtonSend = (ImageButton) findViewById(R.id.button_send);
		mButtonScanId.setOnClickListener(this);
		mButtonScanDoc.setOnClickListener(this);
		mButtonSend.setOnClickListener(this);
	}

	private void initDocumentPreviewView() {
		mDocumentPreviewAdapter = new DocumentPreviewAdapter(this);
		if (mUserPreferences != null) {
			List<Document> documents = mUserPreferences.getDocumentsAsList();
			if (documents != null) {
				for (Document document : documents) {
					// Non-permanent users see only identity documents in the preview, although the
					// map still holds every stored type.
					if(!mUserPreferences.isPermanentUser()) {
						if((document.type & DocumentSelection.TYPE_ID) == document.type){
							mDocumentPreviewAdapter.addDocument(document);
						}	
					} else {
						mDocumentPreviewAdapter.addDocument(document);
					}
				}
			}
		}

		mDocumentPreviewView = (DocumentPreviewView) findViewById(R.id.document_preview);
		mDocumentPreviewView.setAdapter(mDocumentPreviewAdapter);

		mDocumentPreviewView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The dialog is kept in a field so onDestroy can destroy it. Each tap
						// replaces the reference with a new dialog.
						Document document = (Document) mDocumentPreviewAdapter
								.getItem(position);
						mDocumentZoomDialog = new DocumentZoomDialog(
								CheckIdActivity.this);
						mDocumentZoomDialog.getWindow().setBackgroundDrawable(
								new ColorDrawable(Color.TRANSPARENT));
						mDocumentZoomDialog.setDocument(document);
						mDocumentZoomDialog.show();
					}

				});

		mDocumentPreviewView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						Document document = (Document) mDocumentPreviewAdapter
								.getItem(position);
						promptRemoveDocument(document);
						// Returning true consumes the long press, so the item click does not also
						// open the zoom dialog.
						return true;
					}

				});
	}

	private void initIdPicker() {
		// The allowed identity types come from preferences as one string, which APIUtils parses
		// into picker entries.
		String allowedIds = mUserPreferences.getScanIdList();
		List<DocumentSelection> idSelections = APIUtils.parseDocumentSelections(allowedIds, DocumentSelection.TYPE_ID);
		
		mIdPicker = (DocumentPickerView) findViewById(R.id.id_picker);
		mIdPicker.setDocumentSelections(idSelections);
		mIdPicker.setDocumentPickerListener(this);
		
		// The button is only ever disabled here, never re-enabled, even when a later call finds
		// selections.
		if(idSelections == null || idSelections.size() == 0) {
			mButtonScanId.setEnabled(false);
		}
	}
	
	private void initDocumentPicker() {
		String allowedIds = mUserPreferences.getScanDocList();
		List<DocumentSelection> documentSelections = APIUtils.parseDocumentSelections(allowedIds, DocumentSelection.TYPE_DOC);
		
		mDocumentPicker = (DocumentPickerView) findViewById(R.id.document_picker);
		mDocumentPicker.setDocumentSelections(documentSelections);
		mDocumentPicker.setDocumentPickerListener(this);
		
		if(documentSelections == null || documentSelections.size() == 0) {
			mButtonScanDoc.setEnabled(false);
		}
		
		// Scanning extra documents is offered only to permanent users.
		if(mUserPreferences != null && !mUserPreferences.isPermanentUser()) {
			mButtonScanDoc.setVisibility(View.GONE);
		}
	}
	
	private void initLoadingView() {
		mLoadingDialog = (LoadingView)findViewById(R.id.loading_view);
	}
	
	/**
	 * Toggles the visibility of the list of Id's
	 */
	private void toggleSelectId() {
		// The picker gets the types already held, presumably so it can reflect them, before it is
		// shown.
		mIdPicker.setCurrentDocumentTypes(mDocumentsByType.keySet());
		mDocumentPicker.setVisibility(View.GONE);
		if (mIdPicker.getVisibility() == View.GONE) {
			// The picker is rebuilt from preferences each time it opens, so list changes in
			// preferences show up without recreating the activity.
			this.initIdPicker();
			mIdPicker.setVisibility(View.VISIBLE);
		} else {
			mIdPicker.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Toggles the visibility of the list of additional documents
	 */
	private void toggleSelectDoc() {
		mDocumentPicker.setCurrentDocumentTypes(mDocumentsByType.keySet());
		mIdPicker.setVisibility(View.GONE);
		if (mDocumentPicker.getVisibility() == View.GONE) {
			this.initDocumentPicker();
			mDocumentPicker.setVisibility(View.VISIBLE);
		} else {
			mDocumentPicker.setVisibility(View.GONE);
		}
	}
	
	private void promptRemoveDocument(Document document) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(getString(R.string.notification_remove_document));

		final Document finalDocument = document;
		builder.setPositiveButton(getString(R.string.button_yes_text),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						removeDocument(finalDocument);
					}

				});

		builder.setNegativeButton(getString(R.string.button_no_text),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}

				});

		AlertDialog alert = builder.create();
		alert.show();
	}

	private void removeDocument(Document documentToBeRemoved) { 
		// Removal works per type. Only the file whose uuid matches is deleted from disk, yet the
		// whole list for that type leaves both the map and the preview.
		if (documentToBeRemoved != null && mDocumentsByType.containsKey(documentToBeRemoved.type)) {

			List<Document> documents = mDocumentsByType.get(documentToBeRemoved.type);
			if(documents != null) {
				for(int i = 0; i < documents.size(); i++) {
					// Uuids are compared with equals, so Document.uuid must be non-null.
					if(documents.get(i).uuid.equals(documentToBeRemoved.uuid)) {
						File file = new File(documents.get(i).path);
						file.delete();
					}
				}
				
			}
			
			mDocumentPreviewAdapter.removeDocumentsByType(documentToBeRemoved.type);
			mDocumentsByType.remove(documentToBeRemoved.type);
		}
		
		// The remaining documents are flattened and written back, so the stored list always
		// matches the map. This runs even when nothing was removed.
		Set<Integer> documentTypes = mDocumentsByType.keySet();
		Iterator<Integer> iterator = documentTypes.iterator();
		List<Document> documentsAsList = new ArrayList<Document>();
		while (iterator.hasNext()) {
			Integer documentType = iterator.next();
			List<Document> documents = mDocumentsByType.get(documentType);

			// Collect the remaining documents
			if (documents != null) {
				for (Document document : documents) {
					documentsAsList.add(document);
				}
			}
		}
		
		mUserPreferences.setDocuments(documentsAsList);
		mUserPreferences.write();
		
		mDocumentPreviewAdapter.notifyDataSetChanged();
	}
	
	private void promptRemoveCurrentId(DocumentSelection documentSelection) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(getString(R.string.notification_remove_current_id));

		final DocumentSelection finalDocumentSelection = documentSelection;
		builder.setPositiveButton(getString(R.string.button_yes_text),
			new DialogInterface.OnClickListener() {
	
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The old identity documents and files are removed before the scanner opens,
					// so the new scan cannot be matched against the old type.
					removeCurrentId();
					dialog.dismiss();
					requestScanDocument(finalDocumentSelection);
				}
	
			});

		builder.setNegativeButton(getString(R.string.button_no_text),
			new DialogInterface.OnClickListener() {
	
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
	
			});

		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private void removeCurrentId() {
		Set<Integer> documentTypes = mDocumentsByType.keySet();
		Iterator<Integer> iterator = documentTypes.iterator();
		List<Document> documentsAsList = new ArrayList<Document>();
		while (iterator.hasNext()) {
			Integer documentType = iterator.next();
			List<Document> documents = mDocumentsByType.get(documentType);

			// Every identity type is cleared, including its files, preview entries and map entry.
			// All other types are carried into the list that is stored again.
			if((documentType & DocumentSelection.TYPE_ID) == documentType) {
				// Remove all the id's from the document list
				if (documents != null) {
					for (Document document : documents) {
						File file = new File(document.path);
						file.delete();
					}
				}
				
				mDocumentPreviewAdapter.removeDocumentsByType(documentType);				
				// Removing through the key-set iterator deletes the map entry without a
				// ConcurrentModificationException.
				iterator.remove();
			} else {
				if(documents != null) {
					for (Document document : documents) {
						documentsAsList.add(document);
					}
				}
			}
		}
		
		mUserPreferences.setDocuments(documentsAsList);
		mUserPreferences.write();
		
		mDocumentPreviewAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Returns the first identity type key found, or -1 if there is none. The caller only compares
	 * the result with -1.
	 */
	private int hasIdInDocuments() {
		Iterator<Map.Entry<Integer,List<Document>>> iterator = mDocumentsByType.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<Integer, List<Document>> entry = iterator.next();
			int type = entry.getKey();
			if((type & DocumentSelection.TYPE_ID) == type) {
				return type;
			}
		}
		return -1;
	}
	
	/**
	 * Brings up the upload data prompt upon which the user can choose to send data with or without the reference number
	 */
	private void uploadDataPromptQuestionV2() {
		EditText editText = (EditText) findViewById(R.id.text_reference_number);
		if(mUserPreferences != null) {
			// The question is shown only when preferences hold non-empty question text.
			boolean includeKlantRefVraag = !TextUtils.isEmpty(mUserPreferences.getKlantRefVraag()) ? true : false;
			boolean doDataCheck = mUserPreferences.getDoDataCheck();
			Log.d("CheckIdActivity", "=====> includeKlantRefVraag="+includeKlantRefVraag+", doDataCheck="+doDataCheck);
			Log.d("RefActivity", "=====> reftext="+editText.getText().toString());
			// When neither the question nor the address check applies, no dialog is shown and the
			// reference field text is sent directly.
			if(includeKlantRefVraag || doDataCheck) {
				LayoutInflater inflater = LayoutInflater.from(this);
	
				final View view = inflater.inflate(R.layout.view_popup_ask_question_v2, null);
				
				ViewGroup containerKlantRefVraag = ((ViewGroup) view.findViewById(R.id.klant_ref_vraag));
				ViewGroup containerDoDataCheck = ((ViewGroup) view.findViewById(R.id.do_data_check));
				
				TextView textQuestion = (TextView) view.findViewById(R.id.text_question);
				final EditText textAnswer = (EditText) view.findViewById(R.id.text_answer);
				final EditText textZipcode = (EditText) view.findViewById(R.id.text_zipcode);
				final EditText textHousenumber = (EditText) view.findViewById(R.id.text_housenumber);
				final EditText textHousenumberExt = (EditText) view.findViewById(R.id.text_housenumber_ext);
				
				if(includeKlantRefVraag) {
					containerKlantRefVraag.setVisibility(View.VISIBLE);
					textQuestion.setText(mUserPreferences.getKlantRefVraag());
				} else {
					containerKlantRefVraag.setVisibility(View.GONE);
				}
				
				if(doDataCheck) {
					containerDoDataCheck.setVisibility(View.VISIBLE);
				} else {
					containerDoDataCheck.setVisibility(View.GONE);
				}
	
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
	
				builder.setView(view);
				
				final boolean includeKlantRef = includeKlantRefVraag;
				final boolean dataCheck = doDataCheck;
				builder.setPositiveButton(getString(R.string.button_yes_text),
						new DialogInterface.OnClickListener() {
	
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The stored QR code is the default client reference. A non-empty
								// answer to the question replaces it.
								String qrcode = mUserPreferences.getQRCode();
								String zipcode = null;
								String housenumber = null;
								String housenumberext = null;
								
								if(includeKlantRef) {
									String answer = textAnswer.getText().toString(); 
									if(!TextUtils.isEmpty(answer)) {
										qrcode = answer;
									}
								}
								
								// Address fields are sent only when the data check is on;
								// otherwise they stay null. Empty fields are sent as empty
								// strings.
								if(dataCheck) {
									zipcode = textZipcode.getText().toString();
									housenumber = textHousenumber.getText().toString();
									housenumberext = textHousenumberExt.getText().toString();
								}
				        		
								uploadDataWithService(qrcode, String.valueOf(mUserPreferences.getMobileId()), zipcode, housenumber, housenumberext);
								dialog.dismiss();
							}
	
						});
	
				builder.setNegativeButton(getString(R.string.button_no_text),
						new DialogInterface.OnClickListener() {
	
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Choosing no still uploads, using the stored QR code and no
								// address data.
								uploadDataWithService(mUserPreferences.getQRCode(), String.valueOf(mUserPreferences.getMobileId()));
								dialog.dismiss();
							}
	
						});
	
				AlertDialog alert = builder.create();
				alert.show();
			} else {
				// The field text must be at least two characters to be attached as client
				// reference. For example, "A" sends neither reference nor mobile id.
				uploadDataWithService(editText.getText().toString(), String.valueOf(mUserPreferences.getMobileId()));
			}
		}
	}
	
	private void showLoadingDialog() {
		mLoadingDialog.setVisibility(View.VISIBLE);
	}
	
	private void hideLoadingDialog() {
		mLoadingDialog.setVisibility(View.GONE);
	}
	
	private void handleScanDocument(int resultCode,
			Intent data) {
		// Check if document has been scanned
		switch (resultCode) {
			case Activity.RESULT_OK:
				// A cancelled scan, or a result without documents, leaves everything unchanged.
				if (data != null && data.hasExtra(Extra.EXTRA_DOCUMENTS)) {
					Parcelable[] returnedDocuments = data.getParcelableArrayExtra(Extra.EXTRA_DOCUMENTS);
					int counter = 0;
					for (Parcelable document : returnedDocuments) {
						// Check if the type of the document already exists
						List<Document> documents;
						if(mDocumentsByType.containsKey(((Document)document).type)) {
							// counter runs over all returned pages. The first page replaces the
							// existing list of its type, and later pages append to whatever list
							// their type holds. For example, with old page A0 and returned A1 and
							// A2, the list becomes [A1], then [A1, A2].
							if(counter == 0) {
								// The new document must replace the previous document
								documents = new ArrayList<Document>();
								mDocumentPreviewAdapter.removeDocumentsByType(((Document) document).type);
							} else {
								// The new document is a multi page document and must be appended to the list
								documents = mDocumentsByType.get(((Document)document).type);
							}
						} else {
							// The document is of a different type than the type of the previous document
							// Create a new list for this type
							documents = new ArrayList<Document>();	
						}
						
						// Add the document
						documents.add((Document) document);
						// Stored again for each page so that newly created lists enter the map.
						mDocumentsByType.put(((Document) document).type, documents);
						mDocumentPreviewAdapter.addDocument((Document) document);
						counter++;
					}
					
					// The whole map is flattened and rewritten to preferences, so a scan also
					// stores its pages.
					Iterator<Map.Entry<Integer,List<Document>>> iterator = mDocumentsByType.entrySet().iterator();
					List<Document> documentsAsList = new ArrayList<Document>();
					while (iterator.hasNext()) {
						Map.Entry<Integer, List<Document>> entry = iterator.next();
						List<Document> documents = entry.getValue();

						// Collect all documents into a single list
						if (documents != null) {
							for (Document document : documents) {
								documentsAsList.add(document);
							}
						}
					}
					
					mUserPreferences.setDocuments(documentsAsList);
					mUserPreferences.write();
					
					mDocumentPreviewAdapter.notifyDataSetChanged();
					// The return skips the break. Both leave the method, with nothing further
					// done.
					return;
				}
				break;
		}
	}

	private void handleUploadData(UploadData result) {
		this.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// The overlay is hidden whether the upload succeeded, failed or returned null.
				hideLoadingDialog();
			}
		});
		
		// A null result only hides the overlay; no message is shown.
		if (result != null && result.SuccesFull) {
			if (mUserPreferences != null) {
				// On success, the stored list, the preview, the in-memory map and the images and
				// upload directories are all cleared.
				mUserPreferences.setDocuments("");
				mUserPreferences.write();
				mDocumentPreviewAdapter.clearDocuments();
				// The map is rebuilt from preferences, which were just emptied.
				initDocumentsByType();
				LocalFileUtils.clearImagesDir(this);
				LocalFileUtils.clearUploadDir(this);
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						mDocumentPreviewAdapter.notifyDataSetChanged();
					}
				});
				
				Toast.makeText(this, getString(R.string.notification_upload_data_ok), Toast.LENGTH_SHORT).show();
				
				// Reset EditText field
				EditText referenceNumber = (EditText)findViewById(R.id.text_reference_number);
				referenceNumber.setText("");
			}
		} else if (result != null) {
			// A result that is not successful shows its ErrorMessage. The documents stay, so they
			// can be sent again.
			AlertDialog.Builder builder = new AlertDialog.Builder(
					this);
			builder.setMessage(result.ErrorMessage);
			builder.setPositiveButton(getString(R.string.button_ok_text),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}

					});
		
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
}
