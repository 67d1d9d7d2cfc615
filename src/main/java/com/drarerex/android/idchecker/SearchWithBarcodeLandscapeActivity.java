/*
 * Runs barcode search with a landscape layout for camera scanning and a portrait layout for typing
 * a name, switching between them in onConfigurationChanged instead of a fresh layout. A click on
 * the scan button locks the screen to landscape and a click on the vertical name field locks it to
 * portrait. Each orientation change then swaps which name field is visible, rearranges the content
 * and buttons, and swaps the overlay image. The overlay is a screen-sized image with a transparent
 * rounded window over the scan button, built once and cached as a landscape PNG and a rotated
 * portrait PNG in the images directory. The window's position, scaled into camera preview
 * coordinates, becomes the reader's crop area.
 */
package com.drarerex.android.idchecker;

import android.content.Intent;
import android.content.pm.ActivityInfo;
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
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.drarerex.android.idchecker.config.Config;
import com.drarerex.android.idchecker.data.Extra;
import com.drarerex.android.idchecker.util.LocalFileUtils;
import com.drarerex.android.idchecker.util.SoftKeyboardUtils;
import com.drarerex.android.idchecker.view.VerticalEditText;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class SearchWithBarcodeLandscapeActivity extends
		SearchWithBarcodeActivity {
	
	/**
	 * File name of the cached landscape overlay PNG in the images directory; it is always written
	 * together with the portrait file named below.
	 */
	protected static final String BACKGROUND_LANDSCAPE = "barcode_landscape";
	
	protected static final String BACKGROUND_PORTRAIT = "barcode_portrait";

	/**
	 * Window decor view; initRootView registers a global layout listener on it.
	 */
	protected View mRootView;
	
	/**
	 * Vertical text field shown in landscape in place of mTextName; each orientation change copies
	 * the real field's text into it, and a click on it requests portrait.
	 */
	protected VerticalEditText mTextFakeName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the init calls below, because they look up their views by
		// id.
		setContentView(R.layout.activity_search_with_barcode_landscape);
		
		initRootView();

		initButtonBack();
		initTextFields();
		initButtonSearch();
		initButtonScanBarcode();
		initBarcodeReaderView();
		
		initFromIntent();
		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Only the portrait and landscape values are handled; any other orientation value leaves
		// the current layout untouched.
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			configureForPortraitOrientation();
		} else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			configureForLandscapeOrientation();
		}
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		
			// Requests landscape and starts the reader directly, because
			// configureForLandscapeOrientation only starts it when the scan button is not visible.
			case R.id.button_scan_barcode:
				disableTextName();
				activateBarcodeReader();
				break;
			// Requests portrait; configureForPortraitOrientation then stops the reader and brings
			// back the editable field with the keyboard.
			case R.id.text_fake_name:
				enableTextName();
				break;
			// Any other id, such as the search button, falls through to the base class handling.
			default:
				super.onClick(view);
		}		
	}
	
	@Override
	public void onBarcodeRead(boolean success, String barcodeNumber) {
		// A failed read does nothing. On success the number is put in the name field and
		// SearchResultActivity gets only the barcode extra, with no search action set, unlike
		// redirectSearchResult.
		if (success == true) {
			mTextName.setText(barcodeNumber);
			Intent intent = new Intent(this, SearchResultActivity.class);
    		intent.putExtra(Extra.EXTRA_BARCODE_NUMBER, barcodeNumber);
			startActivity(intent);
		}
	}
	
	@Override
	protected void initButtonBack() {
		// ========================================================
		// There is no button back in landscape orientation
		// ========================================================
	}
	
	@Override
	protected void initTextFields() {
		// The real name field sends both editor actions and clicks to this activity's handlers.
		mTextName = (EditText) findViewById(R.id.text_name);
		mTextName.setOnEditorActionListener(this);
		mTextName.setOnClickListener(this);
		
		mTextFakeName = (VerticalEditText) findViewById(R.id.text_fake_name);
		// The vertical field is only wired up when the layout contains it.
		if (mTextFakeName != null) {
			mTextFakeName.setOnClickListener(this);
			mTextFakeName.setTopDown(false);
		}
	}

	@Override
	protected void initBarcodeReaderOverlay() {
		// Both cache paths are built from the same images directory, and the two file names differ
		// only in orientation.
		File bgLandscapeFile = new File(LocalFileUtils.getImagesDir(this).getAbsolutePath() + File.separator
				+ BACKGROUND_LANDSCAPE);
		File bgPortraitFile = new File(LocalFileUtils.getImagesDir(this).getAbsolutePath() + File.separator
				+ BACKGROUND_PORTRAIT);
		
		// The scan button itself is the frame; the overlay window is centred on it.
		mBarcodeReaderFrame = findViewById(R.id.button_scan_barcode);
		mBarcodeReaderOverlay = findViewById(R.id.barcode_reader_overlay);
		
		Bitmap bitmap = null;
		
		BitmapFactory.Options bfOptions = new BitmapFactory.Options();
		
		// Options for decoding the bitmaps
		bfOptions.inDither = false;
    	bfOptions.inInputShareable = true;
    	bfOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
    	bfOptions.inPurgeable = true;
		
    	// ============================================================================================
		// This measures of the screen are for portrait orientation,
		// but will be valid in landscape orientation since we are
		// only going to take these measures for the width and height of the screen. 
		// ============================================================================================
		DisplayMetrics displayMetrics = new DisplayMetrics();
		// Metrics are read in whatever orientation is current, so width and height follow the
		// screen as it is now.
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		int screenWidth = displayMetrics.widthPixels;
		int screenHeight = displayMetrics.heightPixels;
		
		// The following values corresponds to the landscape orientation
		// of the device, so the width is actually the height
		int frameWidth = getResources().getDimensionPixelSize(R.dimen.barcode_reader_height);
		int frameHeight = getResources().getDimensionPixelSize(R.dimen.barcode_reader_width);
		
		// Getting the absolute position of the framing
		int[] frameLocation = new int[2];
		// Screen coordinates of the button's top-left corner; they and getWidth/getHeight are only
		// meaningful once the button has been laid out.
		mBarcodeReaderFrame.getLocationOnScreen(frameLocation);
		
		// Finding out the position of the framing. 
		// This code also works in landscape orientation
		float frameTop = frameLocation[1] + (mBarcodeReaderFrame.getHeight() - frameHeight) / 2.0f;
		float frameLeft = frameLocation[0] + (mBarcodeReaderFrame.getWidth() - frameWidth) / 2.0f;
		float frameBottom = frameTop + frameHeight;
		float frameRight = frameLeft + frameWidth;
		float frameRadius = getResources().getDimensionPixelSize(R.dimen.qr_code_reader_background_radius);
		
		// If either cached file is missing or empty, both are rebuilt and rewritten, so the pair
		// stays consistent.
		if (!bgLandscapeFile.exists() || bgLandscapeFile.length() == 0 
				|| !bgPortraitFile.exists() || bgPortraitFile.length() == 0) {
			
			// ==================================================================================
			// The following statements creates the background image (this only is executed once)
			// ==================================================================================
			PorterDuffXfermode porterDuffModeClear = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
	
			Paint paint = new Paint();
			paint.setAlpha(0);
			paint.setAntiAlias(true);
			paint.setXfermode(porterDuffModeClear);
			
			// A screen-sized bitmap lets the frame's screen coordinates be used directly as canvas
			// coordinates.
			bitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			RectF rectF = new RectF(frameLeft, frameTop, frameRight, frameBottom);
			
			// Starts from fully transparent pixels before the background image is drawn.
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			
			// A null source rect draws the whole resource, stretched to the destination rect
			// covering the full screen.
			canvas.drawBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.background_landscape, bfOptions),
					null, new Rect(0, 0, screenWidth, screenHeight), null);
			
			// Cuts the rounded window at the frame position with the clearing paint.
			canvas.drawRoundRect(rectF, frameRadius, frameRadius, paint);
			
			// The background for landscape orientation was created, so let's set it
			mBarcodeReaderOverlay.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
			
			try {
				// The background for landscape orientation will be saved to the images directory
				FileOutputStream fos = new FileOutputStream(bgLandscapeFile);
				// PNG keeps the alpha channel of the window; the quality value has no effect for
				// PNG.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.close();
				
	        	// Let's go now to build the background for portrait orientation.
	    		fos = new FileOutputStream(bgPortraitFile);
				Matrix matrix = new Matrix();
	    		// Rotating 90 degrees about the centre, then creating the bitmap with that matrix,
	    		// swaps its size. For example, 1280x720 becomes 720x1280 for the portrait cache.
	    		matrix.postRotate(90.0f, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	    		bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	    		bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}else{
			
			// There is no reason here to check if the background for portrait orientation already exists
			
			try {
				// The background for landscape orientation will be restored from the images directory
				FileInputStream fis = new FileInputStream(bgLandscapeFile);
				// Only the landscape copy is decoded here; the portrait copy is read by
				// configureForPortraitOrientation.
				mBarcodeReaderOverlay.setBackgroundDrawable(new BitmapDrawable(getResources(),
						BitmapFactory.decodeFileDescriptor(fis.getFD(), null, bfOptions)));
				fis.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Cropping is skipped entirely while the reader view has no preview size.
		Camera.Size previewSize = mBarcodeReaderView.getPreviewSize();
		if (previewSize != null) {
			int deviceOrientation = getResources().getConfiguration().orientation;
			int previewWidth = previewSize.width;
			int previewHeight = previewSize.height;
			
			// In portrait the preview's width and height are swapped so they line up with the
			// screen axes used for the frame.
			if (deviceOrientation == Configuration.ORIENTATION_PORTRAIT) {
				previewWidth = previewSize.height;
				previewHeight = previewSize.width;
			}
			
			Rect cropArea = new Rect();
			// Scales each frame edge from screen to preview pixels. For example, frameTop 200 on a
			// 720-pixel-high screen with a 480-pixel-high preview gives 200 / 720 * 480 = 133.3,
			// truncated to 133. The 1.0f forces float division.
			cropArea.top =  (int) (1.0f * frameTop / screenHeight * previewHeight);
			cropArea.left =  (int) (1.0f * frameLeft / screenWidth * previewWidth);
			cropArea.bottom = (int) (1.0f * frameBottom / screenHeight * previewHeight);
			cropArea.right = (int) (1.0f * frameRight / screenWidth * previewWidth);
			
			mBarcodeReaderView.setCropArea(cropArea);
		}
	}
	
	@Override
	protected void redirectSearchResult() {
		String name = mTextName.getText().toString();
		
		// Length is checked after trimming, but the untrimmed text is what gets sent.
		if (name.trim().length() < Config.MIN_SEARCH_CHARS) {
			Intent intent = new Intent(this, AlertDialogActivity.class);
			intent.putExtra(Extra.EXTRA_ALERT_DIALOG_TITLE, getString(R.string.app_name));
			intent.putExtra(Extra.EXTRA_ALERT_DIALOG_MESSAGE, getString(R.string.notification_search_minimum_chars));
			startActivity(intent);
			// Opens the alert with no transition animation.
			overridePendingTransition(0, 0);
		} else {
			Intent intent = new Intent(SearchWithBarcodeLandscapeActivity.this, SearchResultActivity.class);
			// The validate-search action distinguishes this name search from the barcode launch in
			// onBarcodeRead.
			intent.setAction(SearchResultActivity.ACTION_VALIDATE_SEARCH);
			intent.putExtra(Extra.EXTRA_NAME, name);
			startActivity(intent);
		}
	}
	
	protected void initRootView() {
		// Each call adds another listener; it runs on every layout pass of the window.
		mRootView = getWindow().getDecorView().getRootView();
		mRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				int heightDiff = mRootView.getRootView().getHeight() - mRootView.getHeight();
			}
		});
	}
	
	/**
	 * Applies the portrait layout: the reader is stopped first, then the overlay is swapped, the
	 * content is stacked vertically, and the editable field gets focus and the keyboard.
	 */
	protected void configureForPortraitOrientation() {
		File bgPortraitFile = new File(LocalFileUtils.getImagesDir(this).getAbsolutePath() + File.separator
				+ BACKGROUND_PORTRAIT);
		File bgLandscapeFile = new File(LocalFileUtils.getImagesDir(this).getAbsolutePath() + File.separator
				+ BACKGROUND_LANDSCAPE);
		
		Bitmap bitmap = null;
		
		BitmapFactory.Options bfOptions = new BitmapFactory.Options();
		
		// Options for decoding the bitmaps
		bfOptions.inDither = false;
    	bfOptions.inInputShareable = true;
    	bfOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
    	bfOptions.inPurgeable = true;
    	
    	// Disabling barcode reader before reconfiguring the views
    	deactivateBarcodeReader();
    	
    	// Uses the cached portrait image when it exists and is non-empty.
    	if (bgPortraitFile.exists() && bgPortraitFile.length() > 0) {
    		try {
				FileInputStream fis = new FileInputStream(bgPortraitFile);
				bitmap = BitmapFactory.decodeFileDescriptor(fis.getFD(), null, bfOptions);
				fis.close();
				
				if (mBarcodeReaderOverlay != null) {
					mBarcodeReaderOverlay.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
    	} else {
    		// The in-memory fallback runs only when the landscape cache is missing too. If just
    		// the portrait file is missing, the current background stays unrotated.
    		if (!bgLandscapeFile.exists() || bgLandscapeFile.length() <= 0) {
    			if (mBarcodeReaderOverlay != null && 
    					mBarcodeReaderOverlay.getBackground() instanceof BitmapDrawable) {
    				bitmap = ((BitmapDrawable) mBarcodeReaderOverlay.getBackground()).getBitmap(); 
    				bitmap = Bitmap.createBitmap(bitmap);

    				if (bitmap != null) {
    					Matrix matrix = new Matrix();
    					// Turns the current landscape background 90 degrees to fit portrait; the
    					// result is shown but not written to the cache.
    					matrix.postRotate(90.0f, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    					bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    					
    					mBarcodeReaderOverlay.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
    				}
    			}
    		}
    	}	
    	
		LinearLayout layoutContent = (LinearLayout) findViewById(R.id.content);
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) layoutContent.getLayoutParams();
		layoutParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
		layoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
		layoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.set_1_button_height);
		layoutParams.leftMargin = 0;
		// Passing 0 removes the vertical-centre rule set by the landscape layout, and 1 turns on
		// horizontal centring.
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
		layoutContent.setLayoutParams(layoutParams);
		layoutContent.setOrientation(LinearLayout.VERTICAL);
		
		// Name
		mTextName.setVisibility(View.VISIBLE);
		// The field was made unfocusable in landscape, so focusability is restored before focus
		// and the keyboard are requested.
		mTextName.setFocusable(true);
		mTextName.setFocusableInTouchMode(true);
		mTextName.requestFocus();
		SoftKeyboardUtils.openSoftKeyboard(this);
		
		// Fake Name
		mTextFakeName.setVisibility(View.GONE);
		// The hidden vertical field keeps a copy of the typed name for when landscape returns.
		mTextFakeName.setText(mTextName.getText());
		
		// Button scan barcode
		LinearLayout.LayoutParams layoutParamsScanBarcode = (LinearLayout.LayoutParams) mButtonScanBarcode.getLayoutParams();
		// Portrait uses the set_5 width and height; the landscape method applies the same two
		// resources swapped.
		layoutParamsScanBarcode.width = getResources().getDimensionPixelSize(R.dimen.set_5_button_width);
		layoutParamsScanBarcode.height = getResources().getDimensionPixelSize(R.dimen.set_5_button_height);
		layoutParamsScanBarcode.leftMargin = 0;
		layoutParamsScanBarcode.rightMargin = 0;
		layoutParamsScanBarcode.topMargin = getResources().getDimensionPixelSize(R.dimen.set_1_button_margin_top);
		layoutParamsScanBarcode.bottomMargin = getResources().getDimensionPixelSize(R.dimen.set_1_button_margin_bottom);
		
		mButtonScanBarcode.setLayoutParams(layoutParamsScanBarcode);
		mButtonScanBarcode.setImageResource(R.drawable.button_scan_barcode);
		
		// Button search
		LinearLayout.LayoutParams layoutParamsSearch = (LinearLayout.LayoutParams) mButtonSearch.getLayoutParams();
		// The search button gets the set_1 size; the landscape method swaps width and height.
		layoutParamsSearch.width = getResources().getDimensionPixelSize(R.dimen.set_1_button_width);
		layoutParamsSearch.height = getResources().getDimensionPixelSize(R.dimen.set_1_button_height);
		layoutParamsSearch.leftMargin = 0;
		layoutParamsSearch.rightMargin = 0;
		layoutParamsSearch.topMargin = getResources().getDimensionPixelSize(R.dimen.set_1_button_margin_top);
		layoutParamsSearch.bottomMargin = getResources().getDimensionPixelSize(R.dimen.set_1_button_margin_bottom);
		
		mButtonSearch.setLayoutParams(layoutParamsSearch);
		mButtonSearch.setImageResource(R.drawable.button_search);
	}
	
	/**
	 * Mirrors configureForPortraitOrientation: the reader is started, the landscape overlay
	 * restored, the content laid out horizontally, and the editable field hidden behind the
	 * vertical one.
	 */
	protected void configureForLandscapeOrientation() {
		File bgLandscapeFile = new File(LocalFileUtils.getImagesDir(this).getAbsolutePath() + File.separator
				+ BACKGROUND_LANDSCAPE);
		File bgPortraitFile = new File(LocalFileUtils.getImagesDir(this).getAbsolutePath() + File.separator
				+ BACKGROUND_PORTRAIT);

		Bitmap bitmap = null;
		
		BitmapFactory.Options bfOptions = new BitmapFactory.Options();
		
		// Options for decoding the bitmaps
		bfOptions.inDither = false;
    	bfOptions.inInputShareable = true;
    	bfOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
    	bfOptions.inPurgeable = true;
    	
    	// The reader is started here only when the scan button is not visible; the scan button's
    	// own click starts it directly.
    	if (mButtonScanBarcode.getVisibility() != View.VISIBLE) {
    		activateBarcodeReader();
    	}
    	
    	// Uses the cached landscape image when it exists and is non-empty.
    	if (bgLandscapeFile.exists() && bgLandscapeFile.length() > 0) {
			try {
				FileInputStream fis = new FileInputStream(bgLandscapeFile);
				bitmap = BitmapFactory.decodeFileDescriptor(fis.getFD(), null, bfOptions);
				fis.close();
				
				if (mBarcodeReaderOverlay != null) {
					mBarcodeReaderOverlay.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
    	} else {
    		// The in-memory fallback runs only when the portrait cache is also missing; it turns
    		// the current background back by -90 degrees without saving it.
    		if (!bgPortraitFile.exists() || bgPortraitFile.length() <= 0) {
    			if (mBarcodeReaderOverlay != null && 
    					mBarcodeReaderOverlay.getBackground() instanceof BitmapDrawable) {
    				bitmap = ((BitmapDrawable) mBarcodeReaderOverlay.getBackground()).getBitmap();
    				bitmap = Bitmap.createBitmap(bitmap);

    				if (bitmap != null) {
    					Matrix matrix = new Matrix();
    					matrix.postRotate(-90.0f, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    					mBarcodeReaderOverlay.setBackgroundDrawable(new BitmapDrawable(getResources(), 
    							Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true)));
    				}
    			}
    		}
    	}

		LinearLayout layoutContent = (LinearLayout) findViewById(R.id.content);
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) layoutContent.getLayoutParams();
		layoutParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
		layoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
		layoutParams.topMargin = 0;
		layoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.set_1_button_height);
		// Clears horizontal centring from portrait and centres the content vertically, with a left
		// margin taking the place of portrait's top margin.
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, 1);
		layoutContent.setLayoutParams(layoutParams);
		layoutContent.setOrientation(LinearLayout.HORIZONTAL);
		
		// Name
		mTextName.setVisibility(View.GONE);
		// Making the field unfocusable and clearing focus keeps the keyboard from reopening for a
		// hidden field.
		mTextName.setFocusable(false);
		mTextName.setFocusableInTouchMode(false);
		mTextName.clearFocus();
		
		// Fake name
		mTextFakeName.setVisibility(View.VISIBLE);
		// The vertical field shows whatever was typed in portrait.
		mTextFakeName.setText(mTextName.getText());
		
		// The hidden field's window token is used to dismiss the keyboard, which is still open
		// from portrait.
		SoftKeyboardUtils.hideSoftKeyboard(this, mTextName.getWindowToken());
		
		// Button scan barcode
		LinearLayout.LayoutParams layoutParamsScanBarcode = (LinearLayout.LayoutParams) mButtonScanBarcode.getLayoutParams();
		// The set_5 width and height are swapped relative to portrait, and the side margins take
		// the top and bottom values.
		layoutParamsScanBarcode.width = getResources().getDimensionPixelSize(R.dimen.set_5_button_height);
		layoutParamsScanBarcode.height = getResources().getDimensionPixelSize(R.dimen.set_5_button_width);
		layoutParamsScanBarcode.topMargin = 0;
		layoutParamsScanBarcode.bottomMargin = 0;
		layoutParamsScanBarcode.leftMargin = getResources().getDimensionPixelSize(R.dimen.set_1_button_margin_top);
		layoutParamsScanBarcode.rightMargin = getResources().getDimensionPixelSize(R.dimen.set_1_button_margin_bottom);
		
		mButtonScanBarcode.setLayoutParams(layoutParamsScanBarcode);
		mButtonScanBarcode.setImageResource(R.drawable.button_scan_barcode_landscape);
		
		// Button search
		LinearLayout.LayoutParams layoutParamsSearch = (LinearLayout.LayoutParams) mButtonSearch.getLayoutParams();
		// The search button's set_1 width and height are swapped as well, with the landscape image
		// set below.
		layoutParamsSearch.width = getResources().getDimensionPixelSize(R.dimen.set_1_button_height);
		layoutParamsSearch.height = getResources().getDimensionPixelSize(R.dimen.set_1_button_width);
		layoutParamsSearch.topMargin = 0;
		layoutParamsSearch.bottomMargin = 0;
		layoutParamsSearch.leftMargin = getResources().getDimensionPixelSize(R.dimen.set_1_button_margin_top);
		layoutParamsSearch.rightMargin = getResources().getDimensionPixelSize(R.dimen.set_1_button_margin_bottom);
		
		mButtonSearch.setLayoutParams(layoutParamsSearch);
		mButtonSearch.setImageResource(R.drawable.button_search_landscape);
	}
	
	protected void enableTextName() {
		// Locks the screen to portrait; the layout itself changes in
		// configureForPortraitOrientation once onConfigurationChanged reports the new orientation.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	protected void disableTextName() {
		// Locks the screen to landscape; the landscape layout and overlay are applied by
		// configureForLandscapeOrientation on the resulting configuration change.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}
}
