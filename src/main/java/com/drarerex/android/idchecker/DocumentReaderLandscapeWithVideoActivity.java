/*
 * Runs a countdown camera capture for each side of a document and returns the saved sides to the
 * caller. The DocumentSelection from the intent sets the frame size, through its format, and how
 * many sides are needed. Tilt reports enable or disable the start button and swap the overlay that
 * cuts a window around the frame. Captured JPEG bytes arrive in onDocumentRead and are shown with
 * retake and save buttons. save passes the bytes and a crop rectangle, mapped from screen to
 * picture coordinates, to a background task; each finished save adds a Document until
 * numberOfSides is reached and the array is returned with RESULT_OK.
 */
package com.drarerex.android.idchecker;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.drarerex.android.idchecker.data.Document;
import com.drarerex.android.idchecker.data.DocumentSelection;
import com.drarerex.android.idchecker.data.Extra;
import com.drarerex.android.idchecker.preference.UserPreferences;
import com.drarerex.android.idchecker.task.BaseTask;
import com.drarerex.android.idchecker.task.SaveDocumentBitmapTask;
import com.drarerex.android.idchecker.task.TaskListener;
import com.drarerex.android.idchecker.util.ImageUtils;
import com.drarerex.android.idchecker.util.LocalFileUtils;
import com.drarerex.android.idchecker.view.CameraAutoFocusTrigger;
import com.drarerex.android.idchecker.view.DocumentReaderView;
import com.drarerex.android.idchecker.view.LoadingView;
import com.drarerex.android.idchecker.view.PhotoZoomDialog;
import com.drarerex.android.idchecker.view.TiltDetector;
import com.drarerex.android.idchecker.view.TiltIndicatorView;
import com.drarerex.android.idchecker.view.TouchImageView;
import com.drarerex.android.idchecker.view.VerticalTextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class DocumentReaderLandscapeWithVideoActivity extends BaseActivity implements View.OnClickListener, TiltDetector.TiltDetectorListener, DocumentReaderView.DocumentReaderListener, TaskListener {
	/**
	 * Request code used when launching the help video activity.
	 */
	protected static final int				REQUEST_SHOW_HELP_VIDEO								= 1;

	/**
	 * Prefix for cached crop files in the images dir, joined with "_" and mPreviewUUID.
	 */
	protected static final String			PREVIEW												= "preview";
	protected static final int				MAX_TAKING_PICTURE_ERROR_COUNTER					= 30;
	/**
	 * File names in the images dir for cached overlay bitmaps, one for each combination of format
	 * and tilt state, so each overlay is drawn once and later decoded from disk.
	 */
	protected static final String			LANDSCAPE_NOT_TILTED								= "document_reader_format_landscape_not_tilted";
	protected static final String			LANDSCAPE_TILTED									= "document_reader_format_landscape_tilted";
	protected static final String			PORTRAIT_NOT_TILTED									= "document_reader_format_portrait_not_tilted";
	protected static final String			PORTRAIT_TILTED										= "document_reader_format_portrait_tilted";
	
	/**
	 * Number of sides saved so far; it is also the sideIndex of the next Document and is compared
	 * against numberOfSides.
	 */
	protected int							mCounter;
	protected TiltDetector					mTiltDetector;
	protected DocumentSelection				mDocumentSelection;
	protected DocumentReaderView			mDocumentReaderView;
	protected VerticalTextView				mTextInstruction;
	protected ImageButton					mButtonStart;
	protected ImageButton					mButtonHelp;
	protected ImageButton					mButtonCancel;
	protected ImageButton					mButtonRetake;
	protected ImageButton					mButtonSave;
	protected ImageButton					mButtonClose;
	/**
	 * Overlays held in memory for each tilt state; once set, adjustOrientation reuses them without
	 * touching the disk.
	 */
	protected Bitmap						mOverlayBackgroundTilted;
	protected Bitmap						mOverlayBackgroundNotTilted;
	protected View							mDocumentReaderFrame;
	protected View							mDocumentReaderOverlay;
	protected ImageView						mTimerTickerCount;
	protected ImageView						mDocumentPreviewSnapshot;
	/**
	 * True while a captured shot is shown; it blocks the start button and lets a tap on the
	 * overlay open the zoom view.
	 */
	protected boolean						mDocumentPreviewSnapshotActivated;
	/**
	 * JPEG bytes of the latest capture; null when nothing is pending, and cleared by save after
	 * the handoff and by retake.
	 */
	protected byte[]						mData;
	protected List<Document>				mDocuments;
	protected CameraAutoFocusTrigger		mCameraAutoFocusTrigger;
	/**
	 * At most one save task is kept; save cancels and destroys the previous one before starting a
	 * new one.
	 */
	protected SaveDocumentBitmapTask		mSaveDocumentBitmapTask;
	protected int							mTakingPictureErrorCounter;
	protected TouchImageView				mDocumentPreviewZoom;
	protected View							mDocumentPreviewZoomOverlay;
	protected PhotoZoomDialog				mPhotoZoomDialog;
	/**
	 * Random id that names the cached crop file of the current capture; a new id for each shot
	 * keeps an older crop from being shown for a new one.
	 */
	protected String						mPreviewUUID;
	/**
	 * Decode options for the overlay bitmaps; ARGB_8888 keeps the transparent window cut into
	 * them.
	 */
	protected BitmapFactory.Options			mBfOptions;
	protected LoadingView					mLoadingDialog;
	protected TiltIndicatorView				mTiltIndicatorView;
	protected View							mToolbarControl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_document_reader_landscape_with_video);
		
		init();
		initFromIntent();
		// cancel() in initFromIntent has finished the activity with mDocumentSelection null, and
		// initDocumentReaderView reads its format, so setup stops here.
		if (isFinishing()) {
			return;
		}
		// The trigger must exist before initDocumentReaderView, which hands the reader view to it
		// via setAutoFocusable.
		initCameraAutoFocusTrigger();
		initToolbarControl();
		initTiltDetector();
		initTextInstruction();
		initDocumentReaderView();
		initDocumentPreviewSnapshot();
		initButtons();
		initDocumentPreviewZoom();
		initLoadingView();
		
		// Runs last so the help video starts only after every view is set up.
		initWithUserPreferences();
	}

	@Override
	public void onBackPressed() {
		// Back closes the topmost layer first, the zoom overlay and then the loading view, and
		// only finishes the activity when neither is shown.
		if (mDocumentPreviewZoomOverlay.getVisibility() == View.VISIBLE) {
			hideDocumentPreviewZoomOverlay();
		} else if (mLoadingDialog.getVisibility() == View.VISIBLE) {
			hideLoadingDialog();
		} else {
			finish();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The start button is disabled while the last tilt report said tilted.
		adjustOrientation(!mButtonStart.isEnabled());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.document_reader_overlay:
				// A tap on the overlay opens the zoom only while a captured shot is on screen.
				if (mDocumentPreviewSnapshotActivated) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showDocumentPreviewZoomOverlay();
						}
					});
				}
				break;
			case R.id.button_start:
				// Start is ignored while the device is tilted (button disabled), while a countdown
				// is running or while a shot waits for retake or save.
				if (mButtonStart.isEnabled() && !mDocumentReaderView.isTimerStarted() && !mDocumentPreviewSnapshotActivated) {
					mDocumentReaderView.startTimerForTakingPicture();
				}
				break;
			case R.id.button_help:
				playHelpVideo();
				break;
			case R.id.button_cancel:
				cancel();
				break;
			case R.id.button_retake:
				retake();
				break;
			case R.id.button_save:
				save();
				break;
			case R.id.button_close:
				hideDocumentPreviewZoomOverlay();
				break;
		}
	}

	@Override
	public void onTiltStatusReturned(boolean isTilted) {
		// The button's enabled state records the last tilt report; adjustOrientation then picks
		// the red or green bordered overlay.
		if (isTilted) {
			mButtonStart.setEnabled(false);
			adjustOrientation(isTilted);
		} else {
			mButtonStart.setEnabled(true);
			adjustOrientation(isTilted);
		}
	}

	@Override
	public void onDocumentRead(byte[] data) {
		// Null data is ignored and the screen stays in capture mode.
		if (data != null) {
			mData = data;
			// A fresh id makes showDocumentPreviewZoomOverlay crop this shot instead of reading
			// the previous shot's cached file.
			mPreviewUUID = UUID.randomUUID().toString();
			
			activatePreviewSnapshot();
			
			// Cancel is hidden while the shot awaits a decision; retake puts it back.
			mButtonCancel.setVisibility(View.GONE);
			mButtonRetake.setVisibility(View.VISIBLE);
			mButtonSave.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onDocumentReaderTimerTick(final int count) {
		// The tick count maps to the countdown digit in reverse order
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The error drawable serves as a "no digit" marker: any count other than 1, 2 or
				// 3, such as 0 or 4, keeps it and hides the image.
				int resId = R.drawable.countdown_error_rotated;
				switch (count) {
					case 3:
						resId = R.drawable.countdown_1_rotated;
						break;
					case 2:
						resId = R.drawable.countdown_2_rotated;
						break;
					case 1:
						resId = R.drawable.countdown_3_rotated;
						break;
				}
				if (resId != R.drawable.countdown_error_rotated) {
					mTimerTickerCount.setImageResource(resId);
					mTimerTickerCount.setVisibility(View.VISIBLE);
				} else {
					mTimerTickerCount.setVisibility(View.GONE);
				}
			}
		});
	}
	
	@Override
	public void onDocumentReaderTimerFinished() {
		// Hide countdown timer
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The image is reset to the marker drawable as well as hidden, so no digit from
				// the last tick is left on it.
				mTimerTickerCount.setImageResource(R.drawable.countdown_error_rotated);
				mTimerTickerCount.setVisibility(View.GONE);
			}
		});
	}

	@Override
	public void onTaskFinished(BaseTask task) {
		// Only results of the save task are handled; other tasks are ignored.
		if (task.getTaskId().equals(SaveDocumentBitmapTask.TASK_ID)) {
			Document document = ((SaveDocumentBitmapTask) task).getDocument();
			handleSaveDocumentBitmap(document);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Both helpers are null when onCreate returned early after cancel. Sensors start here and
		// stop in onPause, so they only run while the screen is in front.
		if (mCameraAutoFocusTrigger != null) {
			mCameraAutoFocusTrigger.startTriggeringAutoFocus();
		}
		if (mTiltDetector != null) {
			mTiltDetector.startListeningToSensor();
		}
	}

	@Override
	protected void onPause() {
		if (mCameraAutoFocusTrigger != null) {
			mCameraAutoFocusTrigger.stopTriggeringAutoFocus();
		}
		if (mTiltDetector != null) {
			mTiltDetector.stopListeningToSensor();
		}
		
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// A running save still writes its file, but its result no longer reaches this screen.
		if (mSaveDocumentBitmapTask != null) {
			mSaveDocumentBitmapTask.clearListeners();
		}
		// Each helper is destroyed and then nulled so the null checks in onPause and onResume skip
		// it afterwards.
		if (mCameraAutoFocusTrigger != null) {
			mCameraAutoFocusTrigger.destroy();
			mCameraAutoFocusTrigger = null;
		}
		if (mTiltDetector != null) {
			mTiltDetector.clearTiltDetectorListeners();
			mTiltDetector.stopListeningToSensor();
			mTiltDetector = null;
		}
		if (mTiltIndicatorView != null) {
			mTiltIndicatorView.destroy();
			mTiltIndicatorView = null;
		}
		if (mDocumentReaderView != null) {
			mDocumentReaderView.destroy();
			mDocumentReaderView = null;
		}
		
		super.onDestroy();
	}

	@Override
	protected void refresh() {
	}

	protected void init() {
		// Runs before the intent is read, so the document list and counters exist even when the
		// activity cancels right away.
		mDocuments = new ArrayList<Document>();
		mCounter = 0;
		mDocumentPreviewSnapshotActivated = false;
		
		mBfOptions = new BitmapFactory.Options();
		mBfOptions.inDither = false;
		mBfOptions.inInputShareable = true;
		mBfOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
		mBfOptions.inPurgeable = true;
	}

	protected void initFromIntent() {
		// getExtras() returns null when the intent carries no extras, which leaves
		// mDocumentSelection null and leads to cancel.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			mDocumentSelection = (DocumentSelection) bundle.getParcelable(Extra.EXTRA_DOCUMENT_SELECTION);
		}
		// Without DOCUMENT_SELECTION the activity ends with RESULT_CANCELED.
		if (mDocumentSelection == null) {
			cancel();
		}
	}

	protected void initWithUserPreferences() {
		// Demo video.
		UserPreferences userPreferences = new UserPreferences(this);
		userPreferences.read();
		
		// Permanent users see the video only until hasViewedHelpVideo is set; other users see it
		// each time the screen opens.
		if (userPreferences.isPermanentUser()) {
			if (!userPreferences.hasViewedHelpVideo()) {
				playHelpVideo();
			}
		} else {
			playHelpVideo();
		}
	}

	protected void initCameraAutoFocusTrigger() {
		mCameraAutoFocusTrigger = new CameraAutoFocusTrigger(this);
		// Autofocus is driven by the accelerometer; the interval value 5000 is passed as it is.
		mCameraAutoFocusTrigger.setMethod(CameraAutoFocusTrigger.METHOD_ACCELEROMETER);
		mCameraAutoFocusTrigger.setSensorInterval(5000L);
	}

	protected void initToolbarControl() {
		mToolbarControl = findViewById(R.id.toolbar_control);
	}

	protected void initTiltDetector() {
		mTiltDetector = new TiltDetector(this);
		mTiltDetector.registerTiltDetectorListener(this);
	}

	protected void initTextInstruction() {
		mTextInstruction = (VerticalTextView) findViewById(R.id.text_instruction);
		mTextInstruction.setTopDown(false);
	}

	protected void initDocumentReaderView() {
		mDocumentReaderView = (DocumentReaderView) findViewById(R.id.document_reader);
		mDocumentReaderOverlay = findViewById(R.id.document_reader_overlay);
		mDocumentReaderFrame = findViewById(R.id.document_reader_frame);
		mTimerTickerCount = (ImageView) findViewById(R.id.timer_ticker_count);
		
		mDocumentReaderView.setDocumentReaderListener(this);
		// Face detection is turned off for document capture.
		mDocumentReaderView.setFaceDetectionEnabled(false);
		mCameraAutoFocusTrigger.setAutoFocusable(mDocumentReaderView);
		
		// Screen adaptation.
		int widthFrame = 0, heightFrame = 0;
		// For the landscape format the card's height dimension becomes the frame width and its
		// width becomes the frame height, so the card is framed turned sideways; a format that is
		// neither leaves the frame 0 by 0.
		if (mDocumentSelection.format == DocumentSelection.FORMAT_LANDSCAPE) {
			widthFrame = getResources().getDimensionPixelSize(R.dimen.id_card_height);
			heightFrame = getResources().getDimensionPixelSize(R.dimen.id_card_width);
		} else if (mDocumentSelection.format == DocumentSelection.FORMAT_PORTRAIT) {
			widthFrame = getResources().getDimensionPixelSize(R.dimen.id_passport_width);
			heightFrame = getResources().getDimensionPixelSize(R.dimen.id_passport_height);
		}
		
		RelativeLayout.LayoutParams paramsLayoutDocumentReaderFrame = (RelativeLayout.LayoutParams) mDocumentReaderFrame.getLayoutParams();
		paramsLayoutDocumentReaderFrame.width = widthFrame;
		paramsLayoutDocumentReaderFrame.height = heightFrame;
		mDocumentReaderFrame.setLayoutParams(paramsLayoutDocumentReaderFrame);
		
		RelativeLayout.LayoutParams paramsLayoutTimerTickerCount = (RelativeLayout.LayoutParams) mTimerTickerCount.getLayoutParams();
		// Centres the countdown image over the frame: leftMargin = frame leftMargin + (frame width
		// − image width) / 2, e.g. 20 + (400 − 100) / 2 = 170.
		paramsLayoutTimerTickerCount.leftMargin = paramsLayoutDocumentReaderFrame.leftMargin + (widthFrame - paramsLayoutTimerTickerCount.width) / 2;
		mTimerTickerCount.setLayoutParams(paramsLayoutTimerTickerCount);
		
		mDocumentReaderOverlay.setOnClickListener(this);
	}

	protected void initDocumentPreviewSnapshot() {
		mDocumentPreviewSnapshot = (ImageView) findViewById(R.id.document_preview_snapshot);
		
		// The snapshot stays hidden until a capture arrives.
		mDocumentPreviewSnapshot.setVisibility(View.GONE);
	}

	protected void initButtons() {
		mButtonStart = (ImageButton) findViewById(R.id.button_start);
		mButtonStart.setOnClickListener(this);
		mButtonHelp = (ImageButton) findViewById(R.id.button_help);
		mButtonHelp.setOnClickListener(this);
		mButtonCancel = (ImageButton) findViewById(R.id.button_cancel);
		mButtonCancel.setOnClickListener(this);
		mButtonRetake = (ImageButton) findViewById(R.id.button_retake);
		mButtonRetake.setOnClickListener(this);
		mButtonSave = (ImageButton) findViewById(R.id.button_save);
		mButtonSave.setOnClickListener(this);
		mButtonClose = (ImageButton) findViewById(R.id.button_close);
		mButtonClose.setOnClickListener(this);
	}

	protected void initDocumentPreviewZoom() {
		mDocumentPreviewZoomOverlay = findViewById(R.id.document_preview_zoom_overlay);
		mDocumentPreviewZoom = (TouchImageView) findViewById(R.id.document_preview_zoom);
	}
	
	protected void initLoadingView() {
		mLoadingDialog = (LoadingView) findViewById(R.id.loading_view);
		
		// Adjust frame dimensions.
		mLoadingDialog.setFrameLoadingDimension(getResources().getDimensionPixelSize(R.dimen.loading_dialog_height), getResources().getDimensionPixelSize(R.dimen.loading_dialog_width));
	}

	protected void adjustOrientation(boolean isTilted) {
		// Three levels are tried in turn: the bitmap already in memory, the cached PNG on disk,
		// and drawing a new one.
		if (isTilted) {
			if (mOverlayBackgroundTilted != null) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mDocumentReaderOverlay.setBackgroundDrawable(new BitmapDrawable(getResources(), mOverlayBackgroundTilted));
					}
				});
				return;
			}
		} else {
			if (mOverlayBackgroundNotTilted != null) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mDocumentReaderOverlay.setBackgroundDrawable(new BitmapDrawable(getResources(), mOverlayBackgroundNotTilted));
					}
				});
				return;
			}
		}
		
		// The cache file depends only on format and tilt state, e.g. landscape and tilted reads
		// LANDSCAPE_TILTED.
		File backgroundFile = null;
		if (isTilted) {
			if (mDocumentSelection.format == DocumentSelection.FORMAT_LANDSCAPE) {
				backgroundFile = new File(LocalFileUtils.getImagesDir(this).getAbsolutePath() + File.separator + LANDSCAPE_TILTED);
			} else if (mDocumentSelection.format == DocumentSelection.FORMAT_PORTRAIT) {
				backgroundFile = new File(LocalFileUtils.getImagesDir(this).getAbsolutePath() + File.separator + PORTRAIT_TILTED);
			}
		} else {
			if (mDocumentSelection.format == DocumentSelection.FORMAT_LANDSCAPE) {
				backgroundFile = new File(LocalFileUtils.getImagesDir(this).getAbsolutePath() + File.separator + LANDSCAPE_NOT_TILTED);
			} else if (mDocumentSelection.format == DocumentSelection.FORMAT_PORTRAIT) {
				backgroundFile = new File(LocalFileUtils.getImagesDir(this).getAbsolutePath() + File.separator + PORTRAIT_NOT_TILTED);
			}
		}
		
		boolean generateBackgroundOverlay = true;
		
		// Any failure while decoding leaves generateBackgroundOverlay true, so the overlay is
		// drawn from scratch below.
		if (backgroundFile.exists()) {
			try {
				FileInputStream fis = new FileInputStream(backgroundFile);
				if (isTilted) {
					mOverlayBackgroundTilted = BitmapFactory.decodeFileDescriptor(fis.getFD(), null, mBfOptions);
				} else {
					mOverlayBackgroundNotTilted = BitmapFactory.decodeFileDescriptor(fis.getFD(), null, mBfOptions);
				}
				fis.close();
				generateBackgroundOverlay = false;
				
				final boolean finalIsTilted = isTilted;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (finalIsTilted) {
							mDocumentReaderOverlay.setBackgroundDrawable(new BitmapDrawable(getResources(), mOverlayBackgroundTilted));
						} else {
							mDocumentReaderOverlay.setBackgroundDrawable(new BitmapDrawable(getResources(), mOverlayBackgroundNotTilted));
						}
					}
				});
			} catch (Exception e) {
			}
		}
		
		if (generateBackgroundOverlay) {
			Bitmap overlayBackground;
			Canvas canvas;
			Paint paint;
			Paint paintBackground;
			Paint paintBorder;
			RectF rectF;
			int radius = 0;
			int borderWidth = 0;
			int widthScreen, heightScreen;
			float left, top, right, bottom, width, height;
			
			DisplayMetrics displayMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			widthScreen = displayMetrics.widthPixels;
			heightScreen = displayMetrics.heightPixels;
			width = 0;
			height = 0;
			if (mDocumentSelection.format == DocumentSelection.FORMAT_LANDSCAPE) {
				width = getResources().getDimensionPixelSize(R.dimen.id_card_height);
				height = getResources().getDimensionPixelSize(R.dimen.id_card_width);
			} else if (mDocumentSelection.format == DocumentSelection.FORMAT_PORTRAIT) {
				width = getResources().getDimensionPixelSize(R.dimen.id_passport_width);
				height = getResources().getDimensionPixelSize(R.dimen.id_passport_height);
			}
			// Frame rectangle: left is a fixed margin and top centres the frame vertically, e.g.
			// (1080 − 600) / 2 = 240 on a 1080 pixel tall screen.
			int[] locationOnScreen = new int[2];
			locationOnScreen[0] = getResources().getDimensionPixelSize(R.dimen.document_reader_frame_margin);
			locationOnScreen[1] = (int) ((heightScreen - height) / 2);
			top = locationOnScreen[1];
			left = locationOnScreen[0];
			bottom = top + height;
			right = left + width;
			borderWidth = getResources().getDimensionPixelSize(R.dimen.qr_code_reader_background_padding);
			radius = getResources().getDimensionPixelSize(R.dimen.qr_code_reader_background_radius);
			// Background
			PorterDuffXfermode pdModeClear = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
			paint = new Paint();
			paint.setAlpha(0x00);
			paint.setAntiAlias(true);
			paint.setXfermode(pdModeClear);
			paintBackground = new Paint();
			paintBackground.setColor(getResources().getColor(R.color.document_reader_background));
			paintBorder = new Paint();
			paintBorder.setStyle(Paint.Style.STROKE);
			if (isTilted) {
				// The border is drawn in the status_nok colour while tilted and in status_ok
				// otherwise.
				paintBorder.setColor(getResources().getColor(R.color.status_nok));
			} else {
				paintBorder.setColor(getResources().getColor(R.color.status_ok));
			}
			paintBorder.setStrokeWidth(borderWidth);
			overlayBackground = Bitmap.createBitmap(widthScreen, heightScreen, Bitmap.Config.ARGB_8888);
			canvas = new Canvas(overlayBackground);
			rectF = new RectF(left, top, right, bottom);
			// The bitmap is cleared first, then the fingerprint_landscape image is stretched to
			// the full screen before the window is cut out.
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			canvas.drawBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.fingerprint_landscape, mBfOptions), null, new Rect(0, 0, widthScreen, heightScreen), null);
			canvas.drawRoundRect(rectF, radius, radius, paint);
			canvas.drawRoundRect(rectF, radius, radius, paintBorder);
			// Keeping the new bitmap in memory means later tilt changes take the fast path at the
			// top of the method.
			if (isTilted) {
				mOverlayBackgroundTilted = overlayBackground;
			} else {
				mOverlayBackgroundNotTilted = overlayBackground;
			}
			mDocumentReaderOverlay.setBackgroundDrawable(new BitmapDrawable(getResources(), overlayBackground));
			try {
				// Cache on disk so that we do not need to do it again.
				FileOutputStream fos = new FileOutputStream(backgroundFile);
				// PNG keeps the transparent window; a failed write is ignored, and the overlay is
				// simply drawn again next time.
				overlayBackground.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.close();
			} catch (Exception e) {
			}
		}
	}

	protected void playHelpVideo() {
		Intent intent = new Intent(this, HelpVideoActivity.class);
		startActivityForResult(intent, REQUEST_SHOW_HELP_VIDEO);
	}

	protected void promptTurnDocumentAround() {
		// Sets the instruction text, then resets to capture mode for the next side.
		mTextInstruction.setText(getString(R.string.label_turn_document_around));
		retake();
	}
	
	protected void showDocumentPreviewZoomOverlay() {
		// The id is normally set in onDocumentRead; without a capture mData is null, no file is
		// written, and the overlay is not shown.
		if (mPreviewUUID == null) {
			mPreviewUUID = UUID.randomUUID().toString();
		}
		File filePreviewOutput = new File(LocalFileUtils.getImagesDir(this).getAbsolutePath() + File.separator + PREVIEW + "_" + mPreviewUUID);
		Bitmap documentPreviewBitmap;
		FileInputStream fis = null;
		FileOutputStream fos;
		BitmapFactory.Options bfOptions = new BitmapFactory.Options();
		bfOptions.inDither = false;
		bfOptions.inInputShareable = true;
		// RGB_565 halves memory compared with ARGB_8888; the preview needs no transparency.
		bfOptions.inPreferredConfig = Bitmap.Config.RGB_565;
		bfOptions.inPurgeable = true;
		
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		int widthScreen = displayMetrics.widthPixels;
		int heightScreen = displayMetrics.heightPixels;
		// The crop is made only once per capture; later opens decode the cached JPEG.
		if (!filePreviewOutput.exists()) {
			int widthFrame = 0, heightFrame = 0;
			if (mDocumentSelection.format == DocumentSelection.FORMAT_LANDSCAPE) {
				widthFrame = getResources().getDimensionPixelSize(R.dimen.id_card_height);
				heightFrame = getResources().getDimensionPixelSize(R.dimen.id_card_width);
			} else if (mDocumentSelection.format == DocumentSelection.FORMAT_PORTRAIT) {
				widthFrame = getResources().getDimensionPixelSize(R.dimen.id_passport_width);
				heightFrame = getResources().getDimensionPixelSize(R.dimen.id_passport_height);
			}
			
			int[] locationOnScreenFrame = new int[2];
			mDocumentReaderFrame.getLocationOnScreen(locationOnScreenFrame);
			
			float topFrame = 0, leftFrame = 0, rightFrame = 0, bottomFrame = 0;
			topFrame = locationOnScreenFrame[1];
			leftFrame = locationOnScreenFrame[0];
			bottomFrame = topFrame + heightFrame;
			rightFrame = leftFrame + widthFrame;
			
			if (mData != null) {
				Bitmap documentPreviewSnapshotBitmap = BitmapFactory.decodeByteArray(mData, 0, mData.length, bfOptions);
				// Frame edges are scaled from screen to bitmap pixels: with a 1920x1080 screen, a
				// 3264x1836 bitmap and the frame at (40, 240) with size 856x540, the crop is left
				// 68, top 408, right 1523, bottom 1326.
				int left = (int) ((leftFrame / widthScreen) * documentPreviewSnapshotBitmap.getWidth());
				int top = (int) ((topFrame / heightScreen) * documentPreviewSnapshotBitmap.getHeight());
				int right = (int) ((rightFrame / widthScreen) * documentPreviewSnapshotBitmap.getWidth());
				int bottom = (int) ((bottomFrame / heightScreen) * documentPreviewSnapshotBitmap.getHeight());
				documentPreviewSnapshotBitmap = Bitmap.createBitmap(documentPreviewSnapshotBitmap, left, top, right - left, bottom - top);
				try {
					// Cache on disk so that we do not need to do it again.
					fos = new FileOutputStream(filePreviewOutput);
					documentPreviewSnapshotBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					fos.close();
				} catch (Exception e) {
				}
			}
		}
		
		if (filePreviewOutput.exists()) {
			try {
				fis = new FileInputStream(filePreviewOutput);
				documentPreviewBitmap = BitmapFactory.decodeFileDescriptor(fis.getFD(), null, bfOptions);
				mDocumentPreviewZoom.setImageBitmap(documentPreviewBitmap);
				RelativeLayout.LayoutParams paramsLayoutDocumentPreviewZoom = (RelativeLayout.LayoutParams) mDocumentPreviewZoom.getLayoutParams();
				
				int width = documentPreviewBitmap.getWidth();
				int height = documentPreviewBitmap.getHeight();
				// A wide bitmap takes the full screen width and a height of (height / width) ×
				// screen height; e.g. 1455x918 on 1920x1080 gives 1920x681, then 90% gives
				// 1728x612.
				if (width > height) {
					paramsLayoutDocumentPreviewZoom.width = widthScreen;
					paramsLayoutDocumentPreviewZoom.height = (int) (((float) height / (float) width) * heightScreen);
				} else {
					paramsLayoutDocumentPreviewZoom.height = heightScreen;
					paramsLayoutDocumentPreviewZoom.width = (int) (((float) width / (float) height) * widthScreen);
				}
				paramsLayoutDocumentPreviewZoom.width = (int) (0.9F * paramsLayoutDocumentPreviewZoom.width);
				paramsLayoutDocumentPreviewZoom.height = (int) (0.9F * paramsLayoutDocumentPreviewZoom.height);
				paramsLayoutDocumentPreviewZoom.addRule(RelativeLayout.CENTER_IN_PARENT);
				mDocumentPreviewZoom.setLayoutParams(paramsLayoutDocumentPreviewZoom);
				mDocumentPreviewZoomOverlay.setVisibility(View.VISIBLE);
				// Places the close button at the top left corner of the centred image, e.g. ((1920
				// − 1728) / 2, (1080 − 612) / 2) = (96, 234).
				RelativeLayout.LayoutParams paramsLayoutButtonClose = (RelativeLayout.LayoutParams) mButtonClose.getLayoutParams();
				paramsLayoutButtonClose.leftMargin = (widthScreen - paramsLayoutDocumentPreviewZoom.width) / 2;
				paramsLayoutButtonClose.topMargin = (heightScreen - paramsLayoutDocumentPreviewZoom.height) / 2;
				mButtonClose.setLayoutParams(paramsLayoutButtonClose);
				fis.close();
			} catch (Exception e) {
			} finally {
				// Closed here as well when decoding or laying out failed.
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
					}
				}
			}
		}
	}

	protected void hideDocumentPreviewZoomOverlay() {
		mDocumentPreviewZoomOverlay.setVisibility(View.GONE);
		// The callback is detached and the decoded bitmap recycled to free its pixels at once; the
		// drawable is then removed so the view never draws a recycled bitmap.
		if (mDocumentPreviewZoom.getDrawable() != null) {
			mDocumentPreviewZoom.getDrawable().setCallback(null);
			if (mDocumentPreviewZoom.getDrawable() instanceof BitmapDrawable) {
				((BitmapDrawable) mDocumentPreviewZoom.getDrawable()).getBitmap().recycle();
			}
			mDocumentPreviewZoom.setImageDrawable(null);
		}
	}
	
	protected void showLoadingDialog() {
		mLoadingDialog.setVisibility(View.VISIBLE);
	}
	
	protected void hideLoadingDialog() {
		mLoadingDialog.setVisibility(View.GONE);
	}

	protected void startTimerForTakingPicture() {
		// Does nothing unless the camera preview is running and no countdown is in progress.
		if (!mDocumentReaderView.isPreviewing() || mDocumentReaderView.isTimerStarted()) {
			return;
		}
		
		mDocumentReaderView.startTimerForTakingPicture();
	}
	
	protected void save() {
		if (mData != null) {
			// The loading view stays up until handleSaveDocumentBitmap either finishes the
			// activity or hides it for the next side.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showLoadingDialog();
				}
			});
			
			File file;
			Document document;
			String uuid;
			BitmapFactory.Options bfOptions;
			
			// The same id names the JPEG in the upload dir and the Document; sideIndex is
			// mCounter, so the first side is 0.
			uuid = UUID.randomUUID().toString();
			file = new File(LocalFileUtils.getUploadDir(this).getAbsolutePath() + File.separator + uuid + ".jpg");
			document = new Document();
			document.uuid = uuid;
			document.sideIndex = mCounter;
			document.type = mDocumentSelection.type;
			bfOptions = new BitmapFactory.Options();
			bfOptions.inDither = false;
			bfOptions.inInputShareable = true;
			bfOptions.inPreferredConfig = Bitmap.Config.RGB_565;
			bfOptions.inPurgeable = true;
			Camera.Size pictureSize = mDocumentReaderView.getPictureSize();
			
			DisplayMetrics displayMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			int widthScreen = displayMetrics.widthPixels;
			int heightScreen = displayMetrics.heightPixels;
			int widthFrame = 0, heightFrame = 0;
			if (mDocumentSelection.format == DocumentSelection.FORMAT_LANDSCAPE) {
				widthFrame = getResources().getDimensionPixelSize(R.dimen.id_card_height);
				heightFrame = getResources().getDimensionPixelSize(R.dimen.id_card_width);
			} else if (mDocumentSelection.format == DocumentSelection.FORMAT_PORTRAIT) {
				widthFrame = getResources().getDimensionPixelSize(R.dimen.id_passport_width);
				heightFrame = getResources().getDimensionPixelSize(R.dimen.id_passport_height);
			}
			int[] locationOnScreenFrame = new int[2];
			mDocumentReaderFrame.getLocationOnScreen(locationOnScreenFrame);
			float topFrame = 0, leftFrame = 0, rightFrame = 0, bottomFrame = 0;
			topFrame = locationOnScreenFrame[1];
			leftFrame = locationOnScreenFrame[0];
			bottomFrame = topFrame + heightFrame;
			rightFrame = leftFrame + widthFrame;
			// Same screen to picture mapping as the zoom preview, but scaled to the camera picture
			// size instead of a decoded bitmap, e.g. a frame left of 40 on a 1920 wide screen with
			// a 3264 wide picture gives 68.
			int left = (int) ((leftFrame / widthScreen) * pictureSize.width);
			int top = (int) ((topFrame / heightScreen) * pictureSize.height);
			int right = (int) ((rightFrame / widthScreen) * pictureSize.width);
			int bottom = (int) ((bottomFrame / heightScreen) * pictureSize.height);
			
			// A previous save still running is cancelled and destroyed before the new task is
			// registered, so only one task reports to this screen.
			if (mSaveDocumentBitmapTask != null) {
				mSaveDocumentBitmapTask.cancel(true);
				mSaveDocumentBitmapTask.destroy();
				mSaveDocumentBitmapTask = null;
			}
			mSaveDocumentBitmapTask = new SaveDocumentBitmapTask(mData, file, document, mDocumentSelection.format);
			mSaveDocumentBitmapTask.registerListener(this);
			mSaveDocumentBitmapTask.setCropArea(new Rect(left, top, right, bottom));
			mSaveDocumentBitmapTask.execute();
			// Cleared after the handoff, so a second tap on save takes the else branch and returns
			// to capture mode instead of saving twice.
			mData = null;
		} else {
			retake();
		}
	}
	
	protected void retake() {
		// Drops the pending shot; System.gc() only asks the runtime to collect the large byte
		// array.
		if (mData != null) {
			mData = null;
			System.gc();
		}
		
		deactivatePreviewSnapshot();
		
		// Restarts the camera preview, then restores the capture mode button set: help and cancel
		// shown, retake and save hidden.
		mDocumentReaderView.restartCameraPreview();
		
		mButtonHelp.setVisibility(View.VISIBLE);
		mButtonCancel.setVisibility(View.VISIBLE);
		mButtonRetake.setVisibility(View.GONE);
		mButtonSave.setVisibility(View.GONE);
	}
	
	protected void cancel() {
		// Ends with RESULT_CANCELED and no documents, even if some sides were already saved.
		setResult(RESULT_CANCELED);
		finish();
	}

	protected void activatePreviewSnapshot() {
		// The flag is set first; when bytes or picture size are missing, deactivatePreviewSnapshot
		// clears it again right away.
		mDocumentPreviewSnapshotActivated = true;
		
		Camera.Size pictureSize = mDocumentReaderView.getPictureSize();
		int reqWidth = mDocumentReaderView.getWidth();
		int reqHeight = mDocumentReaderView.getHeight();
		if ((mData == null) || (pictureSize == null)) {
			deactivatePreviewSnapshot();
			return;
		}
		
		Bitmap documentBitmap;
		Matrix matrix;
		BitmapFactory.Options bfOptions;
		
		bfOptions = new BitmapFactory.Options();
		// ImageUtils picks a sample size from the picture size and the reader view's size, so the
		// snapshot is decoded near screen size, not at full resolution.
		bfOptions.inSampleSize = ImageUtils.calculateInSampleSize(pictureSize.width, pictureSize.height, reqWidth, reqHeight);
		documentBitmap = BitmapFactory.decodeByteArray(mData, 0, mData.length, bfOptions);
		int orientation = getResources().getConfiguration().orientation;
		// In portrait the bitmap is turned 90 degrees about its centre; createBitmap with the
		// matrix returns a bitmap with width and height swapped.
		if ((documentBitmap != null) && (orientation == Configuration.ORIENTATION_PORTRAIT)) {
			matrix = new Matrix();
			matrix.postRotate(90, documentBitmap.getWidth() / 2, documentBitmap.getHeight() / 2);
			documentBitmap = Bitmap.createBitmap(documentBitmap, 0, 0, documentBitmap.getWidth(), documentBitmap.getHeight(), matrix, true);
		}
		mDocumentPreviewSnapshot.setImageBitmap(documentBitmap);
		mDocumentPreviewSnapshot.setVisibility(View.VISIBLE);
		// FIT_XY stretches the snapshot over the whole view, whatever its aspect ratio.
		mDocumentPreviewSnapshot.setScaleType(ImageView.ScaleType.FIT_XY);
	}

	protected void deactivatePreviewSnapshot() {
		mDocumentPreviewSnapshotActivated = false;
		// Same release steps as the zoom view: detach the callback, recycle the bitmap, then
		// remove the drawable before hiding the view.
		if (mDocumentPreviewSnapshot.getDrawable() != null) {
			mDocumentPreviewSnapshot.getDrawable().setCallback(null);
			if (mDocumentPreviewSnapshot.getDrawable() instanceof BitmapDrawable) {
				((BitmapDrawable) mDocumentPreviewSnapshot.getDrawable()).getBitmap().recycle();
			}
			mDocumentPreviewSnapshot.setImageDrawable(null);
		}
		mDocumentPreviewSnapshot.setVisibility(View.GONE);
	}
	
	protected void handleSaveDocumentBitmap(Document document) {
		// With numberOfSides 2, the first save brings the counter to 1 and prompts to turn the
		// document; the second brings it to 2 and returns both Documents with RESULT_OK.
		mDocuments.add(document);
		mCounter++;
		if (mCounter >= mDocumentSelection.numberOfSides) {
			Document[] documents = new Document[mDocuments.size()];
			mDocuments.toArray(documents);
			Intent intent = new Intent();
			intent.putExtra(Extra.EXTRA_DOCUMENTS, documents);
			setResult(RESULT_OK, intent);
			finish();
		} else {
			// UI changes are posted through runOnUiThread; the loading view is hidden only on this
			// path, since the other path finishes the activity.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					hideLoadingDialog();
					promptTurnDocumentAround();
				}
			});
		}
	}

}
