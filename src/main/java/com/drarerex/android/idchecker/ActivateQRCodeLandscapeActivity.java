/*
 * Runs the landscape QR activation screen. On creation it builds the views and, unless launched
 * with the reactivation action, validates the QR code already held in the user preferences.
 * initBarcodeReaderOverlay draws a full-screen background with a transparent rounded window over
 * the reader frame, then maps that frame into camera preview coordinates as the decoder's crop
 * area. handleValidateQRCode stores every setting from a successful result and redirects; an error
 * result opens AlertDialogActivity, and scanning restarts when that dialog returns; a null result
 * restarts scanning at once.
 */
package com.drarerex.android.idchecker;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.google.analytics.tracking.android.EasyTracker;
import com.drarerex.android.idchecker.data.Extra;
import com.drarerex.android.idchecker.data.ValidateQRCode;
import com.drarerex.android.idchecker.util.KeyguardUtils;
import com.drarerex.android.idchecker.view.BarcodeReaderLiveView;
import com.drarerex.android.idchecker.view.VerticalTextView;

public class ActivateQRCodeLandscapeActivity extends ActivateQRCodeActivity {

	protected static final int REQUEST_ACTIVATE_LOCATION = 4;
	protected static final int REQUEST_DISPLAY_VALIDATE_QR_CODE_ERROR = 8;
	
	protected int mRequestCodeActivateLocation;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		KeyguardUtils.disableKeyguard(this);
		setContentView(R.layout.activity_activate_qr_code_landscape);
		init();
		initUserPreferences();
		initVerticalTextViews();
		initBarcodeReaderView();
		initButtonNoQRCode();
		// The null check comes first so a launch without an action still validates; only the
		// reactivation action skips validating the stored code.
		if (getIntent().getAction() == null || !getIntent().getAction().equals("ACTION_REACTIVATE_APP")) {
			validateQRCodeFromUserPreferences();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			// Any result from the error dialog, whatever its result code, re-attaches the live
			// view as preview callback and restarts autofocus, so scanning resumes after the
			// message is closed.
			case REQUEST_DISPLAY_VALIDATE_QR_CODE_ERROR:
				mBarcodeReaderView.setPreviewCallback((BarcodeReaderLiveView) mBarcodeReaderView);
				mCameraAutoFocusTrigger.startTriggeringAutoFocus();
				break;
		}
	}
	
	@Override
	public void onStart()	{
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}
	
	@Override
	public void onStop()	{
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
	
	protected void initVerticalTextViews() {
		((VerticalTextView) findViewById(R.id.text_title_activation)).setTopDown(false);
		((VerticalTextView) findViewById(R.id.text_scan_qr_code)).setTopDown(false);
	}
	
	@Override
	protected void initBarcodeReaderOverlay() {
		mBarcodeReaderFrame = findViewById(R.id.barcode_reader_frame);
		mBarcodeReaderOverlay = findViewById(R.id.barcode_reader_overlay);
		
		final BitmapFactory.Options bfOptions = new BitmapFactory.Options();
		// ARGB_8888 keeps an alpha channel, which the transparent window drawn below depends on.
		bfOptions.inDither = false;
		bfOptions.inInputShareable = true;
		bfOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
		bfOptions.inPurgeable = true;
		
		final DisplayMetrics displayMetrics = new DisplayMetrics();
		
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		
		int screenWidth = displayMetrics.widthPixels;
		int screenHeight = displayMetrics.heightPixels;
		int frameWidth = getResources().getDimensionPixelSize(R.dimen.qr_code_reader_width);
		int frameHeight = getResources().getDimensionPixelSize(R.dimen.qr_code_reader_height);
		
		int[] frameLocation = new int[2];
		
		// Screen coordinates of the frame are used both for the window in the full-screen bitmap
		// and for the crop area, so both line up with the same on-screen rectangle.
		mBarcodeReaderFrame.getLocationOnScreen(frameLocation);
		
		float frameTop = frameLocation[1];
		float frameLeft = frameLocation[0];
		float frameBottom = frameTop + frameHeight;
		float frameRight = frameLeft + frameWidth;
		float borderWidth = getResources().getDimensionPixelSize(R.dimen.qr_code_reader_background_padding);
		float radius = getResources().getDimensionPixelSize(R.dimen.qr_code_reader_background_radius);

		// With DST_IN the destination keeps only as much alpha as the paint has; an alpha of 0
		// therefore erases the bitmap inside the shape rather than painting over it.
		final PorterDuffXfermode porterDuffmodeClear = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
		
		final Paint clearPaint = new Paint();
		clearPaint.setAlpha(0);
		clearPaint.setAntiAlias(true);
		clearPaint.setXfermode(porterDuffmodeClear);
		
		final Paint borderPaint = new Paint();
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setColor(getResources().getColor(R.color.qr_code_reader_border));
		borderPaint.setStrokeWidth(borderWidth);
		
		final Bitmap bitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(bitmap);
		final RectF rect = new RectF(frameLeft, frameTop, frameRight, frameBottom);
		
		// Start from a fully transparent bitmap, then scale the whole background drawable over it
		// to the screen size.
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		canvas.drawBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.background_landscape, bfOptions), null, new Rect(0, 0, screenWidth, screenHeight), null);
		// The window is erased first and the border stroked afterwards; in the other order the
		// erase would also wipe the inner half of the border.
		canvas.drawRoundRect(rect, radius, radius, clearPaint);
		canvas.drawRoundRect(rect, radius, radius, borderPaint);

		mBarcodeReaderOverlay.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
		
		// The crop area is set only when the reader view reports a preview size.
		Camera.Size previewSize = mBarcodeReaderView.getPreviewSize();
		
		if (previewSize != null) {
			int orientation = getResources().getConfiguration().orientation;
			int width = previewSize.width;
			int height = previewSize.height;
			// Preview sizes are taken as landscape, so in portrait the width and height are
			// swapped to match the screen axes.
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				width = previewSize.height;
				height = previewSize.width;
			}
			Rect cropArea = new Rect();
			// Each edge is scaled from screen pixels to preview pixels and truncated; e.g. a
			// 1280x720 screen, frame at left 400, top 160, right 880, bottom 560, and a 640x480
			// preview give left 200, top 106, right 440, bottom 373.
			cropArea.top = (int) (1.0f * frameTop / screenHeight * height);
			cropArea.left = (int) (1.0f * frameLeft / screenWidth * width);
			cropArea.bottom = (int) (1.0f * frameBottom / screenHeight * height);
			cropArea.right = (int) (1.0f * frameRight / screenWidth * width);
			mBarcodeReaderView.setCropArea(cropArea);
		}
	}
	
	@Override
	protected void requestActivateLocation(String provider) {
	}
	
	@Override
	protected void handleValidateQRCode(String qrCode, ValidateQRCode result) {
		// Success needs a non-null result with SuccesFull set and ErrorID 0; anything else goes to
		// the error or retry branches.
		if (result != null && result.SuccesFull && result.ErrorID == 0) {
			if (mUserPreferences != null) {
				mUserPreferences.setQRCode(qrCode);
				mUserPreferences.setPermanentUser(result.IsPermanentUser);
				mUserPreferences.setKlantRefVraag(result.KlantRefVraag);
				mUserPreferences.setDoDataCheck(result.DoDataCheck);
				mUserPreferences.setBackgroundColor(result.Achtergrondkleur);
				mUserPreferences.setCompression3G(result.Compressie3G);
				mUserPreferences.setCompressionWifi(result.CompressieWifi);
				mUserPreferences.setForegroundColor(result.Voorgrondkleur);
				mUserPreferences.setMobileId(result.mobileuserid);
				mUserPreferences.setResHeight3G(result.ResHoogte3G);
				mUserPreferences.setResHeightWifi(result.ResHoogteWifi);
				mUserPreferences.setResWidth3G(result.ResBreedte3G);
				mUserPreferences.setResWidthWifi(result.ResBreedteWifi);
				mUserPreferences.setScanDocList(result.ScanDocList);
				mUserPreferences.setScanFormsArray(result.ScanFormsArray);
				mUserPreferences.setScanIdList(result.ScanIDlist);
				mUserPreferences.setUserId(result.userid);
				// All settings are written together after being set, so they are persisted as one
				// batch before the redirect.
				mUserPreferences.write();
				mIsQRValidated = true;
				if (mIsQRValidated) {
					redirectWhenReady();
				}
			}
		} else if (result != null) {
			// Launches the error screen only when no dialog of this activity is showing, so errors
			// do not stack.
			if (mAlertDialog == null || !mAlertDialog.isShowing()) {
				final Intent intent = new Intent(this, AlertDialogActivity.class);
				intent.putExtra(Extra.EXTRA_ALERT_DIALOG_TITLE, getString(R.string.app_name));
				intent.putExtra(Extra.EXTRA_ALERT_DIALOG_MESSAGE, result.ErrorMessage);
				startActivityForResult(intent, REQUEST_DISPLAY_VALIDATE_QR_CODE_ERROR);
				// Zero animations make the dialog activity appear over the scanner without a
				// transition.
				overridePendingTransition(0, 0);
			}
		} else {
			// A null result shows no message; scanning simply restarts.
			mBarcodeReaderView.setPreviewCallback((BarcodeReaderLiveView) mBarcodeReaderView);
			mCameraAutoFocusTrigger.startTriggeringAutoFocus();
		}		
	}
}
