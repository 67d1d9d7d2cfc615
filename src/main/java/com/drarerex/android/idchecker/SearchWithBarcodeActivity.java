/*
 * Shows a name search screen with a camera barcode reader that can be opened in place of the scan
 * button. Clicks on back, search and scan, and the keyboard's Done action, are all handled here
 * and lead to finishing, starting the result screen or showing the reader. When the window gets
 * focus, a full-screen overlay with a rounded transparent window is drawn over the scan button's
 * position. The same rectangle is rescaled into camera preview coordinates so the reader crops to
 * it. The auto-focus trigger is started and stopped with the reader's visibility and the activity
 * lifecycle, and destroyed together with the reader view.
 */
package com.drarerex.android.idchecker;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.drarerex.android.idchecker.config.Config;
import com.drarerex.android.idchecker.data.Extra;
import com.drarerex.android.idchecker.task.DetectBarcodeTask;
import com.drarerex.android.idchecker.view.BarcodeReaderView;
import com.drarerex.android.idchecker.view.CameraAutoFocusTrigger;

public class SearchWithBarcodeActivity extends BaseActivity implements View.OnClickListener, TextView.OnEditorActionListener,
        BarcodeReaderView.BarcodeReaderListener {

    protected EditText mTextName;
    protected ImageButton mButtonBack;
    protected ImageButton mButtonSearch;
    protected ImageButton mButtonScanBarcode;
    protected BarcodeReaderView mBarcodeReaderView;
    protected CameraAutoFocusTrigger mCameraAutoFocusTrigger;
    protected View mBarcodeReaderFrame;
    protected View mBarcodeReaderOverlay;
    @SuppressLint("InlinedApi")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search_with_barcode_alternative);

        initButtonBack();
        initTextFields();
        initButtonSearch();
        initButtonScanBarcode();
        initBarcodeReaderView();

        initFromIntent();
        
        getSharedPreferences("KeyfotTXT",   Context.MODE_MULTI_PROCESS);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (!isFinishing()) {
            initBarcodeReaderOverlay();
        }
    }

    @SuppressLint("InlinedApi")
	@Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.button_back:
                finish();
                break;
            case R.id.button_search:
                redirectSearchResult();
                break;
            case R.id.button_scan_barcode:
            	// Before the reader opens, the name field is cleared and the stored "Barkey" entry
            	// is removed. commit writes synchronously, so the key is already gone when the
            	// reader starts.
            	mTextName.setText("");
            	SharedPreferences sharedpreferences = getSharedPreferences("KeyfotTXT", Context.MODE_MULTI_PROCESS);
            	SharedPreferences.Editor editor = sharedpreferences.edit();
            	editor.remove("Barkey");
            	editor.commit();
                activateBarcodeReader();
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the Done action is consumed; returning false for other actions lets the system
        // handle them as usual.
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            redirectSearchResult();
            handled = true;
        }
        return handled;
    }

    @Override
    public void onBarcodeRead(boolean success, String barcode) {
    	// A successful read is only shown as a short toast; the barcode is not copied into the
    	// name field and no search starts.
    	if (success) {
    		Toast.makeText(this, barcode, Toast.LENGTH_SHORT).show();
    	}
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        // Auto-focus restarts only if the reader was open before the pause, that is, after
        // activateBarcodeReader made it visible.
        if (mCameraAutoFocusTrigger != null && mBarcodeReaderView.getVisibility() == View.VISIBLE) {
            mCameraAutoFocusTrigger.startTriggeringAutoFocus();
        }
    }

    @Override
    protected void onPause() {
        // Focus triggering is stopped before super.onPause so no focus request is made while the
        // activity goes to the background.
        if (mCameraAutoFocusTrigger != null) {
            mCameraAutoFocusTrigger.stopTriggeringAutoFocus();
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Both objects are released and their fields set to null, so the null checks in onResume
        // and onPause skip them after destruction.
        if (mCameraAutoFocusTrigger != null) {
            mCameraAutoFocusTrigger.destroy();
            mCameraAutoFocusTrigger = null;
        }

        if (mBarcodeReaderView != null) {
            mBarcodeReaderView.destroy();
            mBarcodeReaderView = null;
        }

        super.onDestroy();
    }

    protected void initFromIntent() {
        Bundle arguments = getIntent().getExtras();

        if (arguments != null) {
            // A missing EXTRA_NAME gives null from getString, and setText(null) leaves the field
            // empty.
            mTextName.setText(arguments.getString(Extra.EXTRA_NAME));
        }
    }

    protected void initButtonBack() {
        mButtonBack = (ImageButton) findViewById(R.id.button_back);
        mButtonBack.setOnClickListener(this);
    }

    protected void initTextFields() {
        mTextName = (EditText) findViewById(R.id.text_name);
        mTextName.setOnEditorActionListener(this);
    }

    protected void initButtonSearch() {
        mButtonSearch = (ImageButton) findViewById(R.id.button_search);
        mButtonSearch.setOnClickListener(this);
    }

    protected void initButtonScanBarcode() {
        mButtonScanBarcode = (ImageButton) findViewById(R.id.button_scan_barcode);
        mButtonScanBarcode.setOnClickListener(this);
    }

    protected void initBarcodeReaderView() {
        mBarcodeReaderView = (BarcodeReaderView) findViewById(R.id.barcode_reader);
        mBarcodeReaderView.setFormat(DetectBarcodeTask.FORMAT_1D);
        mBarcodeReaderView.setBarcodeReaderListener(this);

        mCameraAutoFocusTrigger = new CameraAutoFocusTrigger(this);
        // The trigger is pointed at the reader view, which it focuses while triggering runs.
        mCameraAutoFocusTrigger.setAutoFocusable(mBarcodeReaderView);
    }

    protected void initBarcodeReaderOverlay() {
        // The scan button's bounds serve as the reference for the cut-out, so the reader window
        // appears where the button was.
        mBarcodeReaderFrame = findViewById(R.id.button_scan_barcode);
        mBarcodeReaderOverlay = findViewById(R.id.barcode_reader_overlay);

        BitmapFactory.Options bfOptions = new BitmapFactory.Options();
        bfOptions.inDither = false;
        bfOptions.inInputShareable = true;
        bfOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        bfOptions.inPurgeable = true;

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;

        int frameWidth = getResources().getDimensionPixelSize(R.dimen.barcode_reader_width);
        int frameHeight = getResources().getDimensionPixelSize(R.dimen.barcode_reader_height);

        int[] frameLocation = new int[2];
        mBarcodeReaderFrame.getLocationOnScreen(frameLocation);

        // The frame is centred on the reference view. For example, a button at y 900 with height
        // 200 and a frame height of 400 gives frameTop 900 + (200 - 400) / 2 = 800, so the frame
        // extends past the button on both sides.
        float frameTop = frameLocation[1] + (mBarcodeReaderFrame.getHeight() - frameHeight) / 2.0f;
        float frameLeft = frameLocation[0] + (mBarcodeReaderFrame.getWidth() - frameWidth) / 2.0f;
        float frameBottom = frameTop + frameHeight;
        float frameRight = frameLeft + frameWidth;

        float radius = getResources().getDimensionPixelSize(R.dimen.qr_code_reader_background_radius);

        // DST_IN multiplies the existing pixels by the source alpha. With the paint alpha at 0,
        // drawing the rounded rectangle makes that area fully transparent, cutting a window in the
        // background.
        PorterDuffXfermode porterDuffmodeClear = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);

        Paint clearPaint = new Paint();
        clearPaint.setAlpha(0);
        clearPaint.setAntiAlias(true);
        clearPaint.setXfermode(porterDuffmodeClear);

        Bitmap bitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);

        RectF rect = new RectF(frameLeft, frameTop, frameRight, frameBottom);

        // The bitmap is first cleared to transparent, then the background drawable is stretched
        // over the whole screen, and only then is the hole cut. Reversing the last two steps would
        // paint the background over the hole.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        canvas.drawBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.background, bfOptions), null, new Rect(0, 0, screenWidth, screenHeight), null);
        canvas.drawRoundRect(rect, radius, radius, clearPaint);

        mBarcodeReaderOverlay.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));

        // The crop area can only be set once the camera reports a preview size; until then this
        // step is skipped and only the overlay is drawn.
        Camera.Size previewSize = mBarcodeReaderView.getPreviewSize();

        if (previewSize != null) {
            int orientation = getResources().getConfiguration().orientation;

            int width = previewSize.width;
            int height = previewSize.height;

            // Preview sizes are given in landscape terms, so in portrait the width and height are
            // swapped to match the screen axes.
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                width = previewSize.height;
                height = previewSize.width;
            }

            Rect cropArea = new Rect();

            // Each edge is mapped by its fraction of the screen. For example, with a 1080 x 1920
            // screen and a 1280 x 720 preview in portrait (swapped to 720 x 1280), frameLeft 240
            // becomes 240 / 1080 x 720 = 160 and frameTop 800 becomes 800 / 1920 x 1280 = 533
            // after truncation.
            cropArea.top = (int) (1.0F * frameTop / screenHeight * height);
            cropArea.left = (int) (1.0F * frameLeft / screenWidth * width);
            cropArea.bottom = (int) (1.0F * frameBottom / screenHeight * height);
            cropArea.right = (int) (1.0F * frameRight / screenWidth * width);
            
            mBarcodeReaderView.setCropArea(cropArea);
        }
    }

    protected void redirectSearchResult() {
        String name = mTextName.getText().toString();
           
        //Validate
        if (name.trim().length() < Config.MIN_SEARCH_CHARS) {
            new AlertDialog.Builder(this)
            .setTitle(R.string.app_name)
            .setMessage(R.string.notification_search_minimum_chars)
            .create()
            .show();
        }
        else {
            Intent intent = new Intent(this, SearchResultActivity.class);
            // The result screen receives a validate-search action and the name as an extra.
            intent.setAction(SearchResultActivity.ACTION_VALIDATE_SEARCH);
            intent.putExtra(Extra.EXTRA_NAME, name);

            startActivity(intent);
        }
    }

    protected void redirectSearchWithBarcode() {
    	mTextName.getText().toString();
    }

    protected void activateBarcodeReader() {
        // The scan button is hidden and the reader shown in the same place, and focus triggering
        // begins at once.
        mButtonScanBarcode.setVisibility(View.INVISIBLE);
        mBarcodeReaderView.setVisibility(View.VISIBLE);

        mCameraAutoFocusTrigger.startTriggeringAutoFocus();
    }

    protected void deactivateBarcodeReader() {
        // Reverses activateBarcodeReader; since the reader becomes invisible, onResume will no
        // longer restart focusing.
        mButtonScanBarcode.setVisibility(View.VISIBLE);
        mBarcodeReaderView.setVisibility(View.INVISIBLE);

        mCameraAutoFocusTrigger.stopTriggeringAutoFocus();
    }
}
