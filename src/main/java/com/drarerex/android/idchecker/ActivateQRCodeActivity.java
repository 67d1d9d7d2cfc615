/*
 * Activates the app by scanning a QR code with the camera, checking it with a background task, and
 * then routing the user onward. A successful read stops autofocus and decoding and starts
 * ValidateQRCodeTask. onTaskFinished hands the result to handleValidateQRCode, which stores the
 * returned settings in UserPreferences and then asks for a location. onLocationChanged saves the
 * coordinates and calls redirectWhenReady, which opens LoginActivity or CheckIdActivity depending
 * on the permanent-user flag. The two flags mIsQRValidated and mIsLocationRequested gate that
 * redirect. A rejected code shows an error dialog, and pressing OK re-arms scanning.
 */
package com.drarerex.android.idchecker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import com.google.analytics.tracking.android.EasyTracker;
import com.drarerex.android.idchecker.data.ValidateQRCode;
import com.drarerex.android.idchecker.preference.UserPreferences;
import com.drarerex.android.idchecker.task.BaseTask;
import com.drarerex.android.idchecker.task.TaskListener;
import com.drarerex.android.idchecker.task.ValidateQRCodeTask;
import com.drarerex.android.idchecker.util.ConnectionUtils;
import com.drarerex.android.idchecker.util.KeyguardUtils;
import com.drarerex.android.idchecker.util.LocaleUtils;
import com.drarerex.android.idchecker.view.BarcodeReaderLiveView;
import com.drarerex.android.idchecker.view.BarcodeReaderView;
import com.drarerex.android.idchecker.view.CameraAutoFocusTrigger;

public class ActivateQRCodeActivity extends BaseActivity implements BarcodeReaderView.BarcodeReaderListener, View.OnClickListener, LocationListener, TaskListener
{
	/**
	 * Request codes that onActivityResult matches to pick a result handler; any other code is
	 * ignored.
	 */
	protected static final int REQUEST_ACTIVATE_GPS_LOCATION = 1;
	protected static final int REQUEST_ACTIVATE_NETWORK_LOCATION = 2;

	public static final String ACTION_REACTIVATE_APP = "ACTION_REACTIVATE_APP";

	/**
	 * Kept so that repeated rejections reuse one visible dialog instead of stacking several.
	 */
	protected AlertDialog mAlertDialog;
	protected BarcodeReaderView mBarcodeReaderView;
	protected CameraAutoFocusTrigger mCameraAutoFocusTrigger;
	/**
	 * Set only after a location fix has been stored. It is one of the two conditions for leaving
	 * this screen.
	 */
	protected boolean mIsLocationRequested;
	protected boolean mIsQRValidated;
	protected ImageButton mButtonNoQRCode;
	protected View mBarcodeReaderFrame;
	protected View mBarcodeReaderOverlay;
	protected UserPreferences mUserPreferences;
	/**
	 * Holds at most one validation in flight; starting a new one cancels the old one first.
	 */
	protected ValidateQRCodeTask mValidateQRCodeTask;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		KeyguardUtils.disableKeyguard(this);

		setContentView(R.layout.activity_activate_qr_code_alternative);

		// The preferences and reader view must exist before the stored-code check below, because a
		// validation result reads and writes both.
		init();
		initUserPreferences();
		initBarcodeReaderView();
		initButtonNoQRCode();

		// a stored QR code is validated right away unless the app is being reactivated
        if (getIntent().getAction() == null || (!getIntent().getAction().equals(ACTION_REACTIVATE_APP)))
        {
        	validateQRCodeFromUserPreferences();
        }
	}

	@Override
	public void onStart()
	{
		super.onStart();

		 EasyTracker easyTracker = EasyTracker.getInstance(this);
		 easyTracker.activityStart(this);
	}

	@Override
	public void onStop()
	{
		super.onStop();

		 EasyTracker easyTracker = EasyTracker.getInstance(this);
	     easyTracker.activityStop(this);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		// This runs on every focus change, gained or lost. It rebuilds the overlay here rather
		// than in onCreate because the frame's on-screen position is only valid once the layout is
		// done.
		initBarcodeReaderOverlay();
	}

	@Override
	public void onBarcodeRead(boolean isSuccess, String qrCode)
	{
		if (isSuccess)
		{
			// Decoding and autofocus are paused while the code is checked. handleValidateQRCode or
			// the error dialog resumes them when the code is rejected.
			validateQRCode(qrCode);

			if (mCameraAutoFocusTrigger != null)
			{
				mCameraAutoFocusTrigger.stopTriggeringAutoFocus();
			}

			if (mBarcodeReaderView != null)
			{
				mBarcodeReaderView.setPreviewCallback(null);
			}
		}
		else
		{
			if (mBarcodeReaderView != null)
			{
				// A failed decode re-attaches the callback so the next preview frame is tried. The
				// cast requires the view to be a BarcodeReaderLiveView.
				mBarcodeReaderView.setPreviewCallback((BarcodeReaderLiveView) mBarcodeReaderView);
			}
		}
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.button_no_qr_code:
			{
				redirectNoQRCode();

				break;
			}
		}
	}

	@Override
	public void onLocationChanged(Location location)
	{
		if (mUserPreferences != null)
		{
			// Coordinates are narrowed to float before being stored.
			mUserPreferences.setGeoLat((float) location.getLatitude());
			mUserPreferences.setGeoLon((float) location.getLongitude());
			mUserPreferences.write();

			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			// Updates are removed after the first fix, so only one location is saved per
			// activation.
			locationManager.removeUpdates(this);

			mIsLocationRequested = true;

			redirectWhenReady();
		}
	}

	@Override
	public void onProviderDisabled(String provider)
	{
		// empty
	}

	@Override
	public void onProviderEnabled(String provider)
	{
		// empty
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
		// empty
	}

	@Override
	public void onTaskFinished(BaseTask baseTask)
	{
		if (baseTask.getTaskId().equals(ValidateQRCodeTask.TASK_ID))
		{
			String qrCode = ((ValidateQRCodeTask) baseTask).getQRCode();
			getApplicationContext();
			ValidateQRCode validateQRCode = ((ValidateQRCodeTask) baseTask).getValidateQRCode();

			handleValidateQRCode(qrCode, validateQRCode);
		}
	}

	public void validateQRCode(String qrCode)
	{
		if (mValidateQRCodeTask != null)
		{
			// The old task is cancelled and its listeners cleared so a stale result can no longer
			// reach onTaskFinished.
			mValidateQRCodeTask.cancel(true);
			mValidateQRCodeTask.clearListeners();
			mValidateQRCodeTask = null;
		}

		String language = null;

		if (mUserPreferences != null)
		{
			language = mUserPreferences.getLanguage();
		}

		if (TextUtils.isEmpty(language))
		{
			language = LocaleUtils.getCurrentLanguage();
		}

		// only English and Dutch are supported, fall back to English
		if (TextUtils.isEmpty(language) || !(language.equalsIgnoreCase("en") || language.equalsIgnoreCase("nl")))
		{
			language = "en";
		}

		mValidateQRCodeTask = new ValidateQRCodeTask(qrCode, language);
		mValidateQRCodeTask.registerListener(this);
		mValidateQRCodeTask.execute();
	}

	public void redirectNoQRCode()
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("http://product-info.example"));

		startActivity(intent);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		if (mCameraAutoFocusTrigger != null)
		{
			mCameraAutoFocusTrigger.startTriggeringAutoFocus();
		}
	}

	@Override
	protected void onPause()
	{
		// Autofocus is triggered only between onResume and onPause, while the screen is in the
		// foreground.
		if (mCameraAutoFocusTrigger != null)
		{
			mCameraAutoFocusTrigger.stopTriggeringAutoFocus();
		}

		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		// The task is cancelled and detached first so its result cannot reach this activity after
		// it is torn down.
		if (mValidateQRCodeTask != null)
		{
			mValidateQRCodeTask.cancel(true);
			mValidateQRCodeTask.clearListeners();
			mValidateQRCodeTask = null;
		}

		if (mCameraAutoFocusTrigger != null)
		{
			mCameraAutoFocusTrigger.destroy();
			mCameraAutoFocusTrigger = null;
		}

		if (mBarcodeReaderView != null)
		{
			mBarcodeReaderView.destroy();
			mBarcodeReaderView = null;
		}

		if (mUserPreferences != null)
		{
			mUserPreferences.destroy();
		}

		// A location fix still awaited no longer reaches this screen.
		((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);

		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_ACTIVATE_GPS_LOCATION)
		{
			handleResultRequestActivateGPSLocation(resultCode, data);
		}
		else if (requestCode == REQUEST_ACTIVATE_NETWORK_LOCATION)
		{
			handleResultRequestActivateNetworkLocation(resultCode, data);
		}
	}

	@Override
	protected void refresh()
	{
		// empty
	}

	protected void init()
	{
		mIsQRValidated = false;
		mIsLocationRequested = false;
	}

	protected void initUserPreferences()
	{
		mUserPreferences = new UserPreferences(this);
	}

	protected void initBarcodeReaderView()
	{
		mBarcodeReaderView = (BarcodeReaderView) findViewById(R.id.barcode_reader);
		mBarcodeReaderView.setBarcodeReaderListener(this);

		mCameraAutoFocusTrigger = new CameraAutoFocusTrigger(this);
		mCameraAutoFocusTrigger.setAutoFocusable(mBarcodeReaderView);
	}

	// draws the background with a transparent rounded window over the reader frame
	// and limits barcode decoding to the matching part of the camera preview
	protected void initBarcodeReaderOverlay()
	{
		mBarcodeReaderFrame = findViewById(R.id.barcode_reader_frame);
		mBarcodeReaderOverlay = findViewById(R.id.barcode_reader_overlay);

		// inPurgeable and inInputShareable only apply to the decoded background image. The overlay
		// bitmap itself is created separately at full display size.
		BitmapFactory.Options bfOptions=new BitmapFactory.Options();
		bfOptions.inDither=false;
		bfOptions.inInputShareable=true;
		bfOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
		bfOptions.inPurgeable=true;

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		int outerWidth = metrics.widthPixels;
		int outerHeight = metrics.heightPixels;
		int innerWidth = getResources().getDimensionPixelSize(R.dimen.qr_code_reader_width);
		int innerHeight = getResources().getDimensionPixelSize(R.dimen.qr_code_reader_height);
		int[] point = new int[2];
		mBarcodeReaderFrame.getLocationOnScreen(point);

		// The transparent window starts at the frame's screen position and spans the fixed reader
		// dimensions, not the frame view's measured size.
		float top = point[1];
		float left = point[0];
		float bottom = top + innerHeight;
		float right = left + innerWidth;
		float borderWidth = getResources().getDimensionPixelSize(R.dimen.qr_code_reader_background_padding);
		float roundWidth = getResources().getDimensionPixelSize(R.dimen.qr_code_reader_background_radius);

		// DST_IN keeps existing pixels scaled by the source alpha. With this paint's alpha at 0,
		// it erases everything inside the rounded rectangle and leaves a see-through hole.
		PorterDuffXfermode porterDuffmodeClear = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);

		Paint clear = new Paint();
		clear.setAlpha(0);
		clear.setAntiAlias(true);
		clear.setXfermode(porterDuffmodeClear);

		Paint border = new Paint();
		border.setStyle(Paint.Style.STROKE);
		border.setColor(getResources().getColor(R.color.qr_code_reader_border));
		border.setStrokeWidth(borderWidth);

		Bitmap bitmap = Bitmap.createBitmap(outerWidth, outerHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		RectF rectF = new RectF(left, top, right, bottom);

		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		canvas.drawBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.background, bfOptions), null, new Rect(0, 0, outerWidth, outerHeight), null);
		canvas.drawRoundRect(rectF, roundWidth, roundWidth, clear);
		// The stroke is drawn after the hole is cut, so the border outlines the hole's edge.
		canvas.drawRoundRect(rectF, roundWidth, roundWidth, border);

		mBarcodeReaderOverlay.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));

		// A null size, for example before the camera preview is set up, leaves the crop area
		// unchanged.
		Camera.Size size = mBarcodeReaderView.getPreviewSize();

		if (size != null)
		{
			int orientation = getResources().getConfiguration().orientation;
			int width = size.width;
			int height = size.height;

			if (orientation == Configuration.ORIENTATION_PORTRAIT)
			{
				// In portrait the camera frame is sideways relative to the screen, so its width
				// and height are swapped before mapping.
				width = size.height;
				height = size.width;
			}

			Rect rect = new Rect();
			// Each edge is scaled from screen pixels to preview pixels. For example, a 1080x1920
			// screen with a 1280x720 preview in portrait gives width 720 and height 1280. A frame
			// at left 240 and top 600, sized 600x600, then maps to left 160, top 400, right 560
			// and bottom 800.
			rect.top = (int) (1f * top / outerHeight * height);
			rect.left = (int) (1f * left / outerWidth * width);
			rect.bottom = (int) (1f * bottom / outerHeight * height);
			rect.right = (int) (1f * right / outerWidth * width);

			mBarcodeReaderView.setCropArea(rect);
		}
	}

	protected void initButtonNoQRCode()
	{
		mButtonNoQRCode = (ImageButton) findViewById(R.id.button_no_qr_code);
		mButtonNoQRCode.setOnClickListener(this);
	}

	protected void requestLocation()
	{
		// Nothing is requested while offline. When both mobile and Wi-Fi report true, mobile takes
		// precedence.
		if (ConnectionUtils.isConnected(this))
		{
			boolean isMobile = ConnectionUtils.isOnMobile(this);
			boolean isWIFI = ConnectionUtils.isOnWIFI(this);

			// on mobile, get the location by GPS
			if (isMobile)
			{
				requestLocationByGPS();
			}
			// on wifi, get the location by wifi
			else if (isWIFI)
			{
				requestLocationByWifi();
			}
		}
	}

	protected void requestLocationByGPS()
	{
		if (ConnectionUtils.isGPSLocationActivated(this))
		{
			// if GPS Provider is activated, start getting location updates
			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			// With a minimum time and distance of 0, every GPS update is delivered, on the main
			// looper. onLocationChanged stops them after the first one.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this, getMainLooper());
		}
		else
		{
			// otherwise ask for the GPS Provider to be activated
			requestActivateLocation(LocationManager.GPS_PROVIDER);
		}
	}

	protected void requestLocationByWifi()
	{
		// empty
	}

	protected void requestActivateLocation(String provider)
	{
		// empty
	}

	protected void validateQRCodeFromUserPreferences()
	{
		if (mUserPreferences != null)
		{
			// With no stored code, nothing is validated and the user has to scan one.
			String qrCode = mUserPreferences.getQRCode();

			if (!TextUtils.isEmpty(qrCode))
			{
				validateQRCode(qrCode);
			}
		}
	}

	protected void handleResultRequestActivateGPSLocation(int resultCode, Intent data)
	{
		// empty
	}

	protected void handleResultRequestActivateNetworkLocation(int resultCode, Intent data)
	{
		// Network updates start only if the user confirmed and Wi-Fi location is now enabled;
		// otherwise the result is just logged.
		if (resultCode == RESULT_OK && ConnectionUtils.isWifiLocationActivated(this))
		{
			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
		}
		else
		{
			Log.d("XXX", "=====> activateNetworkLocation failed");
		}
	}

	protected void handleValidateQRCode(String qrCode, ValidateQRCode validateQRCode)
	{
		// Success requires a non-null result with SuccesFull set and ErrorID equal to 0. A
		// non-null failure shows the server's message, and a null result silently re-arms
		// scanning.
		if (validateQRCode != null && validateQRCode.SuccesFull && validateQRCode.ErrorID == 0)
		{
			if (mUserPreferences != null)
			{
				mUserPreferences.setQRCode(qrCode);
				mUserPreferences.setPermanentUser(validateQRCode.IsPermanentUser);
				mUserPreferences.setKlantRefVraag(validateQRCode.KlantRefVraag);
				mUserPreferences.setDoDataCheck(validateQRCode.DoDataCheck);
				mUserPreferences.setBackgroundColor(validateQRCode.Achtergrondkleur);
				mUserPreferences.setCompression3G(validateQRCode.Compressie3G);
				mUserPreferences.setCompressionWifi(validateQRCode.CompressieWifi);
				mUserPreferences.setForegroundColor(validateQRCode.Voorgrondkleur);
				mUserPreferences.setMobileId(validateQRCode.mobileuserid);
				mUserPreferences.setResHeight3G(validateQRCode.ResHoogte3G);
				mUserPreferences.setResHeightWifi(validateQRCode.ResHoogteWifi);
				mUserPreferences.setResWidth3G(validateQRCode.ResBreedte3G);
				mUserPreferences.setResWidthWifi(validateQRCode.ResBreedteWifi);
				mUserPreferences.setScanDocList(validateQRCode.ScanDocList);
				mUserPreferences.setScanFormsArray(validateQRCode.ScanFormsArray);
				mUserPreferences.setScanIdList(validateQRCode.ScanIDlist);
				mUserPreferences.setUserId(validateQRCode.userid);
				// All returned settings are saved together before any redirect, so the next
				// activity can read them from UserPreferences.
				mUserPreferences.write();

				mIsQRValidated = true;

				// mIsQRValidated was just set, so this check depends only on whether a location
				// fix was already stored. If none was, a location request is started, and its fix
				// later calls redirectWhenReady.
				if (mIsQRValidated && mIsLocationRequested)
				{
					redirectWhenReady();
				}
				else
				{
					requestLocation();
				}
			}
		}
		else if (validateQRCode != null)
		{
			// When a dialog is already showing, this rejection is dropped, and scanning resumes
			// only once that dialog's OK is pressed.
			if (mAlertDialog == null || (!mAlertDialog.isShowing()))
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				builder.setMessage(validateQRCode.ErrorMessage);
				builder.setPositiveButton(getString(R.string.button_ok_text), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();

						mBarcodeReaderView.setPreviewCallback((BarcodeReaderLiveView) mBarcodeReaderView);
						mCameraAutoFocusTrigger.startTriggeringAutoFocus();
					}
				});

				mAlertDialog = builder.create();
				mAlertDialog.show();
			}
		}
		else
		{
			mBarcodeReaderView.setPreviewCallback((BarcodeReaderLiveView) mBarcodeReaderView);
			mCameraAutoFocusTrigger.startTriggeringAutoFocus();
		}
	}

	protected void redirectWhenReady()
	{
		// Nothing happens until validation has succeeded. finish() removes this screen so going
		// back does not return to the scanner.
		if (mIsQRValidated)
		{
			if (mUserPreferences.isPermanentUser())
			{
				Intent intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
				finish();
			}
			else
			{
				Intent intent = new Intent(this, CheckIdActivity.class);
				startActivity(intent);
				finish();
			}
		}
	}
}
