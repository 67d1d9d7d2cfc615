/*
 * Runs a camera screen that captures each side of a selected document, shows each capture as a
 * still for the user to accept, saves accepted pictures as JPEG files and returns the saved
 * Document records as the activity result. onCreate reads the DocumentSelection from the intent
 * and wires the views. Tilt callbacks show or hide the take button and restart a stalled preview.
 * The reader view hands the picture bytes to onDocumentRead, which keeps them in mData and
 * switches to save/retake buttons. save() starts a SaveDocumentBitmapTask, and its completion adds
 * a record and either finishes with all sides or asks the user to turn the document, whose
 * dismissal leads back to retake().
 */
package com.drarerex.android.idchecker;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.drarerex.android.idchecker.data.Document;
import com.drarerex.android.idchecker.data.DocumentSelection;
import com.drarerex.android.idchecker.data.Extra;
import com.drarerex.android.idchecker.task.BaseTask;
import com.drarerex.android.idchecker.task.SaveDocumentBitmapTask;
import com.drarerex.android.idchecker.task.TaskListener;
import com.drarerex.android.idchecker.util.ImageUtils;
import com.drarerex.android.idchecker.util.KeyguardUtils;
import com.drarerex.android.idchecker.util.LocalFileUtils;
import com.drarerex.android.idchecker.view.CameraAutoFocusTrigger;
import com.drarerex.android.idchecker.view.DocumentReaderView;
import com.drarerex.android.idchecker.view.LoadingView;
import com.drarerex.android.idchecker.view.TiltDetector;
import com.drarerex.android.idchecker.view.TiltIndicatorView;
import com.drarerex.android.idchecker.view.TurnDocumentAroundView;
import com.sileria.android.Kit;
import com.sileria.android.SlidingTray;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class DocumentReaderActivity extends BaseActivity implements 
        View.OnClickListener,
        SlidingTray.OnDrawerCloseListener,
        SlidingTray.OnDrawerOpenListener,
        SlidingTray.OnDrawerScrollListener,
        TiltDetector.TiltDetectorListener,
        DocumentReaderView.DocumentReaderListener,
        TurnDocumentAroundView.TurnDocumentAroundListener,
        TaskListener
{   
    /**
     * Limit on counted stalled tilt callbacks; the counter resets only when the limit is passed,
     * so the 31st counted callback restarts the preview.
     */
    protected static final int MAX_TAKING_PICTURE_ERROR_COUNTER = 30;
    
    protected View mToolbarControl;
    
    protected View mDocumentReaderControl;
    
    protected CameraAutoFocusTrigger mCameraAutoFocusTrigger;
    
    protected TiltDetector mTiltDetector;
    
    protected TiltIndicatorView mTiltIndicatorView;
    
    protected DocumentReaderView mDocumentReaderView;
    
    protected ImageView mDocumentPlaceholder;
    
    protected ImageView mDocumentPreviewSnapshot;
    
    protected ImageButton mButtonCancel;
    
    protected ImageButton mButtonTake;
    
    protected ImageButton mButtonSave;
    
    protected ImageButton mButtonRetake;
    
    protected SlidingTray mManualView;
    
    protected DocumentSelection mDocumentSelection;
    
    /**
     * Bytes of the last captured picture waiting for save or retake; null means nothing is
     * pending, and both save() and retake() clear it.
     */
    protected byte[] mData;
    
    /**
     * Records of sides already saved, in the order their save tasks finished.
     */
    protected List<Document> mDocuments;
    
    /**
     * Number of sides saved so far; it is also the sideIndex of the next saved document and is
     * compared with numberOfSides to decide when to finish.
     */
    protected int mCounter;
    
    protected TurnDocumentAroundView mTurnDocumentAroundView;
    
    /**
     * Only the most recent save task is kept; save() cancels and destroys an older one before
     * starting a new one.
     */
    protected SaveDocumentBitmapTask mSaveDocumentBitmapTask;
    
    protected LoadingView mLoadingDialog;
    
    /**
     * Counts tilt callbacks seen while capture preparation is under way but the timer is not
     * running.
     */
    protected int mTakingPictureErrorCounter;
    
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Kit.init(getApplicationContext());
        KeyguardUtils.disableKeyguard(this);
        
        setContentView(R.layout.activity_document_reader_landscape);
        
        // init() must run before initFromIntent(), because the list and counter have to exist even
        // when the activity is cancelled right away.
        init();
        initFromIntent();
        // Without a selection, cancel() has already called finish(); returning here skips the
        // steps below that read mDocumentSelection and would otherwise fail.
        if (isFinishing()) {
            return;
        }
        
        // Order matters: the auto-focus trigger must exist before initDocumentReaderView hands it
        // the reader view, and the tilt detector must exist before the indicator is bound to it.
        initCameraAutoFocusTrigger();
        initToolbarControl();
        initDocumentReaderControl();
        initTiltDetector();
        initTiltIndicatorView();
        initDocumentReaderView();
        initDocumentPlaceholder();
        initDocumentPreviewSnapshot();
        initButtons();
        initManualView();
        initLoadingView();
        initTurnDocumentAroundView();
        
        // Runs last because it changes the manual tray and the placeholder, which are only looked
        // up in the steps above.
        adjustOrientation();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true marks every touch that reaches the activity as handled.
        return true;
    }
    
    public void take() {
        Toast toast = Toast.makeText(getApplicationContext(), "Start taking picture", Toast.LENGTH_SHORT);
        toast.show();
        
        // The capture runs later under the reader view's timer; its bytes arrive through
        // onDocumentRead.
        this.mDocumentReaderView.startTimerForTakingPicture();
    }
    
    @Override
    public void onBackPressed() {
        // Back closes the turn-around prompt first, then the loading overlay, and only then
        // leaves; closing the prompt fires onTurnDocumentAroundHidden, which retakes.
        if (mTurnDocumentAroundView.isShowing()) {
            mTurnDocumentAroundView.hide();
        } else if (mLoadingDialog.getVisibility() == View.VISIBLE) {
            hideLoadingDialog();
        } else {
            // finish() without setResult leaves the activity's default result, RESULT_CANCELED.
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.button_take:
            take();
            break;
        case R.id.button_save:
            save();
            break;
        case R.id.button_retake:
            retake();
            break;
        case R.id.button_cancel:
            cancel();
            break;
        }
    }
    
    /**
     * Scrolling the tray stops the timer, auto-focus and tilt listening; only onDrawerClosed
     * restarts the last two, and the timer needs another press of take.
     */
    public void onScrollEnded() {
        if (mDocumentReaderView != null) {
            mDocumentReaderView.stopTimerForTakingPicture();
        }
        
        if (mCameraAutoFocusTrigger != null) {
            mCameraAutoFocusTrigger.stopTriggeringAutoFocus();
        }
        
        if (mTiltDetector != null) {
            mTiltDetector.stopListeningToSensor();
        }
    }

    public void onScrollStarted() {
        if (mDocumentReaderView != null) {
            mDocumentReaderView.stopTimerForTakingPicture();
        }
        
        if (mCameraAutoFocusTrigger != null) {
            mCameraAutoFocusTrigger.stopTriggeringAutoFocus();
        }
        
        if (mTiltDetector != null) {
            mTiltDetector.stopListeningToSensor();
        }
    }

    @Override
    public void onDrawerOpened() {
        if (mDocumentReaderView != null) {
            mDocumentReaderView.stopTimerForTakingPicture();
        }
        
        if (mCameraAutoFocusTrigger != null) {
            mCameraAutoFocusTrigger.stopTriggeringAutoFocus();
        }
        
        if (mTiltDetector != null) {
            mTiltDetector.stopListeningToSensor();
        }
    }

    @Override
    public void onDrawerClosed() {
        if (mCameraAutoFocusTrigger != null) {
            mCameraAutoFocusTrigger.startTriggeringAutoFocus();
        }
        
        if (mTiltDetector != null) {
            mTiltDetector.startListeningToSensor();
        }
    }

    @Override
    public void onTiltStatusReturned(boolean tilt) {
        // restart the preview when preparing the picture keeps stalling
        if (!mDocumentReaderView.isTimerStarted() && mDocumentReaderView.isPreparingForTakingPicture()) {
            // Example: with the timer stopped and preparation still running on every callback, the
            // counter reaches 31, goes back to 0 and the camera preview restarts.
            mTakingPictureErrorCounter++;
            
            if (mTakingPictureErrorCounter > MAX_TAKING_PICTURE_ERROR_COUNTER) {
                mTakingPictureErrorCounter = 0;
                mDocumentReaderView.restartCameraPreview();
            }
        }
        
        // While tilted, a running countdown is stopped unless preparation or capture has already
        // begun, and the take button is hidden so capture can only start while level.
        if (tilt) {
            if (mDocumentReaderView.isTimerStarted() && 
                    !mDocumentReaderView.isPreparingForTakingPicture() && !mDocumentReaderView.isTakingPicture()) {
                mDocumentReaderView.stopTimerForTakingPicture();
            }
            
            mButtonTake.setVisibility(View.GONE);
        } else {
            mButtonTake.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDocumentReaderTimerTick(int sec) {
        
    }

    @Override
    public void onDocumentReaderTimerFinished() {
        
    }
    
    @Override
    public void onDocumentRead(byte[] data) {
        // A null picture is ignored, and the screen stays in capture mode.
        if (data != null) {
            mData = data;
            
            // mData has to be set first, because the snapshot is decoded from it.
            activatePreviewSnapshot();
            
            mButtonCancel.setVisibility(View.GONE);
            mButtonTake.setVisibility(View.GONE);
            mButtonRetake.setVisibility(View.VISIBLE);
            mButtonSave.setVisibility(View.VISIBLE);
        }
    }
    
    @Override
    public void onTurnDocumentAroundShown(TurnDocumentAroundView view) {
        
    }

    @Override
    public void onTurnDocumentAroundHidden(TurnDocumentAroundView view) {
        retake();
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
        
        // Tilt listening resumes here, while auto-focus resumes only when the manual tray closes.
        if (mTiltDetector != null) {
            mTiltDetector.startListeningToSensor();
        }
    }
    
    @Override
    protected void onPause() {
        // Sensor-driven work is stopped before super.onPause() so it no longer runs while the
        // activity is paused.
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
        
        if (mCameraAutoFocusTrigger != null) {
            mCameraAutoFocusTrigger.destroy();
            mCameraAutoFocusTrigger = null;
        }
        
        if (mTiltDetector != null) {
            // Listeners are cleared before stopping so the detector no longer calls back into this
            // activity.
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
        
        // Pairs with Kit.init in onCreate.
        Kit.destroy();
        
        super.onDestroy();
    }

    @Override
    protected void refresh() {
        
    }
    
    protected void init() {
        mDocuments = new ArrayList<Document>();
        mCounter = 0;
    }
    
    protected void initFromIntent() {
        Bundle extras = getIntent().getExtras();
        
        if (extras != null) {
            mDocumentSelection = (DocumentSelection) extras.getParcelable(Extra.EXTRA_DOCUMENT_SELECTION);
        }
        
        // A missing extras bundle or a missing selection both end the activity with
        // RESULT_CANCELED.
        if (mDocumentSelection == null) {
            cancel();
        }
    }
    
    protected void initCameraAutoFocusTrigger() {
        mCameraAutoFocusTrigger = new CameraAutoFocusTrigger(this);
        // Auto-focus is driven by the accelerometer method, with the sensor interval set to 5000.
        mCameraAutoFocusTrigger.setMethod(CameraAutoFocusTrigger.METHOD_ACCELEROMETER);
        mCameraAutoFocusTrigger.setSensorInterval(5000L);
    }
    
    protected void initToolbarControl() {
        mToolbarControl = findViewById(R.id.toolbar_control);
    }
    
    protected void initDocumentReaderControl() {
        mDocumentReaderControl = findViewById(R.id.document_reader_control);
    }
    
    protected void initTiltDetector() {
        mTiltDetector = new TiltDetector(this);
        mTiltDetector.registerTiltDetectorListener(this);
    }
    
    protected void initTiltIndicatorView() {
        mTiltIndicatorView = (TiltIndicatorView) findViewById(R.id.tilt_indicator);
        mTiltIndicatorView.setTiltDetector(mTiltDetector);
    }
    
    protected void initDocumentReaderView() {
        mDocumentReaderView = (DocumentReaderView) findViewById(R.id.document_reader);
        mDocumentReaderView.setDocumentReaderListener(this);
        
        mCameraAutoFocusTrigger.setAutoFocusable(mDocumentReaderView);
        
        // The mask test holds only when type has no bits outside TYPE_ID, so face detection is on
        // for pure ID selections and off when any other type bit is set.
        if ((mDocumentSelection.type & DocumentSelection.TYPE_ID) == mDocumentSelection.type) {
            mDocumentReaderView.setFaceDetectionEnabled(true);
        }
    }
    
    protected void initDocumentPlaceholder() {
        mDocumentPlaceholder = (ImageView) findViewById(R.id.document_placeholder);
        
        // Same mask test as for face detection: the outline is shown only for ID selections.
        if ((mDocumentSelection.type & DocumentSelection.TYPE_ID) == mDocumentSelection.type) {
            mDocumentPlaceholder.setVisibility(View.VISIBLE);
        } else {
            mDocumentPlaceholder.setVisibility(View.GONE);
        }
    }
    
    protected void initDocumentPreviewSnapshot() {
        mDocumentPreviewSnapshot = (ImageView) findViewById(R.id.document_preview_snapshot);
        mDocumentPreviewSnapshot.setVisibility(View.GONE);
    }
    
    protected void initButtons() {
        mButtonCancel = (ImageButton) findViewById(R.id.button_cancel);
        mButtonCancel.setOnClickListener(this);
        
        mButtonRetake = (ImageButton) findViewById(R.id.button_retake);
        mButtonRetake.setOnClickListener(this);
        
        mButtonSave = (ImageButton) findViewById(R.id.button_save);
        mButtonSave.setOnClickListener(this);        
        
        mButtonTake = (ImageButton) findViewById(R.id.button_take);
        mButtonTake.setOnClickListener(this);
    }
    
    protected void initManualView() {
        mManualView = (SlidingTray) findViewById(R.id.manual_view);
        // adjustOrientation sets the same value again in both of its branches.
        mManualView.setOrientation(3);
        mManualView.setOnDrawerCloseListener(this);
        mManualView.setOnDrawerOpenListener(this);
        mManualView.setOnDrawerScrollListener(this);
    }
    
    protected void initLoadingView() {
        mLoadingDialog = (LoadingView) findViewById(R.id.loading_view);
    }
    
    protected void initTurnDocumentAroundView() {
        mTurnDocumentAroundView = (TurnDocumentAroundView) findViewById(R.id.turn_document_around_view);
        mTurnDocumentAroundView.setTurnDocumentAroundListener(this);
    }
    
    protected void adjustOrientation() {
        // Any format other than landscape is treated as portrait, both for the screen orientation
        // and for the manual and placeholder images.
        if (mDocumentSelection.format == DocumentSelection.FORMAT_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            
            mManualView.setOrientation(3);
            ((ImageView) mManualView.findViewById(R.id.content)).setImageResource(R.drawable.manual_landscape_content);
            ((ImageView) mManualView.findViewById(R.id.handle)).setImageResource(R.drawable.manual_landscape_handle);
            
            mDocumentPlaceholder.setImageResource(R.drawable.doc_landscape_placeholder);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            
            mManualView.setOrientation(3);
            ((ImageView) mManualView.findViewById(R.id.content)).setImageResource(R.drawable.manual_portrait_content);
            ((ImageView) mManualView.findViewById(R.id.handle)).setImageResource(R.drawable.manual_portrait_handle);
            
            mDocumentPlaceholder.setImageResource(R.drawable.doc_portrait_placeholder);
        }
    }
    
    protected void promptTurnDocumentAround() {
        mTurnDocumentAroundView.show();
    }
    
    protected void showLoadingDialog() {
        mLoadingDialog.setVisibility(View.VISIBLE);
    }
    
    protected void hideLoadingDialog() {
        mLoadingDialog.setVisibility(View.GONE);
    }

    protected void save() {
        if (mData != null) {
            // save() is called from onClick on the UI thread, so the overlay is shown right away,
            // before the task starts.
            runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    showLoadingDialog();
                }
            });
            
            // The same random UUID names the JPEG file and the Document record, which links each
            // record to its file.
            String uuid = UUID.randomUUID().toString();
            String path = LocalFileUtils.getUploadDir(this).getAbsolutePath() + 
                    File.separator + uuid + ".jpg";
            File file = new File(path);
            
            Document document = new Document();
            document.uuid = uuid;
            // sideIndex starts at 0 for the first side and counts up with each finished save.
            document.sideIndex = mCounter;
            document.type = mDocumentSelection.type;
            
            // Dropping the older task means only the newest save reports to onTaskFinished.
            if (mSaveDocumentBitmapTask != null) {
                mSaveDocumentBitmapTask.cancel(true);
                mSaveDocumentBitmapTask.destroy();
                mSaveDocumentBitmapTask = null;
            }
            
            mSaveDocumentBitmapTask = new SaveDocumentBitmapTask(mData, file, document, mDocumentSelection.format);
            mSaveDocumentBitmapTask.registerListener(this);
            mSaveDocumentBitmapTask.execute();
            
            // The bytes now belong to the task; pressing save again without a new capture goes to
            // retake().
            mData = null;
        } else {
            retake();
        }
    }
    
    protected void retake() {
        // The pending bytes are released and a garbage collection is requested before the camera
        // restarts.
        if (mData != null) {
            mData = null;
            System.gc();
        }
        
        // The snapshot bitmap is recycled and hidden before the live preview restarts underneath
        // it.
        deactivatePreviewSnapshot();
        mDocumentReaderView.restartCameraPreview();
        
        mButtonCancel.setVisibility(View.VISIBLE);
        mButtonTake.setVisibility(View.VISIBLE);
        mButtonRetake.setVisibility(View.GONE);
        mButtonSave.setVisibility(View.GONE);
        
        if (mCameraAutoFocusTrigger != null) {
            // Auto-focus stays off after a retake until the manual tray is closed again.
            mCameraAutoFocusTrigger.stopTriggeringAutoFocus();
        }
    }
    
    protected void cancel() {
        setResult(RESULT_CANCELED);
        finish();
    }
    
    protected void activatePreviewSnapshot() {
        // The camera picture size and the view size set the decode sample size, so the snapshot is
        // decoded at reduced resolution instead of full size.
        Camera.Size pictureSize = mDocumentReaderView.getPictureSize();
        
        int reqWidth = mDocumentReaderView.getWidth();
        int reqHeight = mDocumentReaderView.getHeight();
        
        if (mData != null && pictureSize != null) {
            BitmapFactory.Options bfOptions = new BitmapFactory.Options();
            bfOptions.inSampleSize = ImageUtils.calculateInSampleSize(
                    pictureSize.width, pictureSize.height, reqWidth, reqHeight);
            
            Bitmap previewSnapshot = BitmapFactory.decodeByteArray(mData, 0, mData.length, bfOptions);
            
            int orientation = getResources().getConfiguration().orientation;
            
            // In portrait the decoded picture is rotated 90 degrees about its centre; createBitmap
            // with the matrix returns a new bitmap with width and height swapped.
            if (previewSnapshot != null && orientation == Configuration.ORIENTATION_PORTRAIT) {
                Matrix matrix = new Matrix();
                matrix.postRotate(90, previewSnapshot.getWidth() / 2, previewSnapshot.getHeight() / 2);
                
                previewSnapshot = Bitmap.createBitmap(previewSnapshot, 0, 0, 
                        previewSnapshot.getWidth(), previewSnapshot.getHeight(), matrix, true);
            }
            
            mDocumentPreviewSnapshot.setImageBitmap(previewSnapshot);
            mDocumentPreviewSnapshot.setVisibility(View.VISIBLE);
            // FIT_XY stretches the snapshot to fill the view exactly, without keeping its aspect
            // ratio.
            mDocumentPreviewSnapshot.setScaleType(ImageView.ScaleType.FIT_XY);
        } else {
            // With no bytes or no known picture size, any old snapshot is cleared instead of
            // shown.
            deactivatePreviewSnapshot();
        }
    }
    
    protected void deactivatePreviewSnapshot() {
        // The drawable's callback is detached and its bitmap recycled, then the drawable is
        // removed so the view never draws a recycled bitmap.
        if (mDocumentPreviewSnapshot.getDrawable() != null) {
            mDocumentPreviewSnapshot.getDrawable().setCallback(null);
            if (mDocumentPreviewSnapshot.getDrawable() instanceof BitmapDrawable) {
                ((BitmapDrawable) mDocumentPreviewSnapshot.getDrawable()).getBitmap().recycle();
            }
            mDocumentPreviewSnapshot.setImageDrawable(null);
        }
        
        mDocumentPreviewSnapshot.setVisibility(View.GONE);
    }
    
    /**
     * Example with numberOfSides 2: the first save brings the counter to 1, so the turn-around
     * prompt appears; the second brings it to 2 and the activity finishes with RESULT_OK and both
     * records.
     */
    protected void handleSaveDocumentBitmap(Document document) {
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
            // UI changes go through runOnUiThread because this is reached from the task's
            // completion callback.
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
