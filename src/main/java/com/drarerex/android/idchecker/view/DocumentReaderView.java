/*
 * Camera preview that counts down, then captures a still image of a document, and can run face
 * detection on preview frames. startTimerForTakingPicture schedules a fixed-rate task. Each tick
 * before mTimerDelay reports progress and plays a sound; the tick that reaches it switches mMode
 * to prepare and asks for autofocus. onAutoFocus then calls takePicture, and onPictureTaken passes
 * the JPEG bytes to the listener or restarts the preview. mMode records these stages for the is...
 * getters. When face detection is on, preview frames start at most one DetectFaceTask at a time,
 * and onTaskFinished pushes its faces into a FaceMarkerView child laid over the whole view.
 */
package com.drarerex.android.idchecker.view;

import android.content.Context;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.drarerex.android.idchecker.task.BaseTask;
import com.drarerex.android.idchecker.task.DetectFaceTask;
import com.drarerex.android.idchecker.task.TaskListener;

import java.util.Timer;
import java.util.TimerTask;

public class DocumentReaderView extends PreviewView implements TaskListener, Camera.AutoFocusCallback, Camera.PreviewCallback, Camera.PictureCallback {

    /**
     * The minimum gap, in milliseconds, between the starts of two face-detection tasks.
     */
    private static final long FACE_DETECTION_INTERVAL = 1000;

    /**
     * With the defaults, elapsed time reaches 500, 1000 and so on up to 4000 on the eighth tick.
     * Ticks 1 to 7 report progress, and the eighth starts the capture.
     */
    private static final long DEFAULT_TIMER_INTERVAL = 500;
    private static final long DEFAULT_TIMER_DELAY = 4000;

    /**
     * Stages of one capture: preview, waiting for autofocus, waiting for the JPEG, then showing
     * the captured snapshot.
     */
    private static final int MODE_PREVIEW = 1;
    private static final int MODE_PREPARE_FOR_TAKING_PICTURE = 2;
    private static final int MODE_TAKING_PICTURE = 3;
    private static final int MODE_PREVIEW_SNAPSHOT = 4;

    public interface DocumentReaderListener {
        /**
         * Receives the JPEG bytes delivered by the camera's picture callback.
         */
        void onDocumentRead(byte[] data);
        /**
         * Receives the number of ticks so far, starting at 1.
         */
        void onDocumentReaderTimerTick(int countDown);
        void onDocumentReaderTimerFinished();
    }

    private int mMode;
    private boolean mFaceDetectionEnabled;
    /**
     * Wall-clock time at which the last face-detection task was started.
     */
    private long mLastFaceDetection;

    private long mTimerInterval;
    private long mTimerDelay;
    /**
     * Milliseconds counted so far in the current countdown, advanced by one interval per tick.
     */
    private long mTimerElapsed;
    private int mTimerTickCount;
    private boolean mIsTimerStarted;
    private Timer mTimer;
    private TimerTask mTakePictureTask;

    private MediaPlayer mMediaPlayer;

    private FaceMarkerView mFaceMarkerView;
    private DetectFaceTask mDetectFaceTask;

    private DocumentReaderListener mDocumentReaderListener;

    /**
     * Each constructor runs the same three setup steps after the superclass constructor.
     */
    public DocumentReaderView(Context context) {
        super(context);
        init();
        initMediaPlayer();
        initFaceMarkerView();
    }

    public DocumentReaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        initMediaPlayer();
        initFaceMarkerView();
    }

    public DocumentReaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
        initMediaPlayer();
        initFaceMarkerView();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Only on a changed layout is the face marker stretched over the view's full measured
        // area; other children keep the layout the superclass gave them.
        for (int i = 0; changed && (i < getChildCount()); i++) {
            View child = getChildAt(i);
            if (child.equals(mFaceMarkerView)) {
                child.layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
            }
        }
    }


    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        // The mode check ignores autofocus callbacks that the timer did not request. The success
        // flag is not read, so the picture is taken even if focusing failed.
        if (mMode == MODE_PREPARE_FOR_TAKING_PICTURE) {
            mMode = MODE_TAKING_PICTURE;
            mCamera.takePicture(null, null, null, this);
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (mFaceDetectionEnabled) {
            long timestamp = System.currentTimeMillis();
            // Frames are dropped while a task is running or less than 1000 ms have passed. With
            // frames at 0, 400 and 1000 ms, the frame at 0 starts a task, and the one at 1000
            // starts another only if the first has finished.
            if (mDetectFaceTask == null && (timestamp - mLastFaceDetection) >= FACE_DETECTION_INTERVAL) {
                mLastFaceDetection = timestamp;
                Camera.Size previewSize = camera.getParameters().getPreviewSize();
                mDetectFaceTask = new DetectFaceTask(data, previewSize.width, previewSize.height, getWidth(), getHeight(), 1);
                mDetectFaceTask.registerListener(this);
                mDetectFaceTask.execute();
            }
        }
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        // A null or empty result goes back to preview mode and restarts the preview, ignoring any
        // error from that call.
        if (data != null && data.length > 0) {
            // The preview stays stopped after takePicture, so restartCameraPreview is needed to
            // leave snapshot mode.
            mMode = MODE_PREVIEW_SNAPSHOT;
            playShutterSound();
            if (mDocumentReaderListener != null) {
                mDocumentReaderListener.onDocumentRead(data);
            }
        } else {
            mMode = MODE_PREVIEW;
            try {
                mCamera.startPreview();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onTaskFinished(BaseTask task) {
        // The results are copied into the marker view before the task is released; clearing
        // mDetectFaceTask lets onPreviewFrame start the next task.
        if (task.getTaskId() == DetectFaceTask.TASK_ID) {
            mFaceMarkerView.setFaces(mDetectFaceTask.getFaces());
            mFaceMarkerView.setScaleFactors(mDetectFaceTask.getScaleFactors());
            mFaceMarkerView.invalidate();
            mDetectFaceTask.clearListeners();
            mDetectFaceTask.destroy();
            mDetectFaceTask = null;
        }
    }

    @Override
    public void destroy() {
        // The media player is released before stopTimerForTakingPicture runs, so that call skips
        // stopping it.
        super.destroy();
        if (mDetectFaceTask != null) {
            mDetectFaceTask.cancel(true);
            mDetectFaceTask.clearListeners();
            mDetectFaceTask.destroy();
            mDetectFaceTask = null;
        }
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        stopTimerForTakingPicture();
        mDocumentReaderListener = null;
        mFaceMarkerView = null;
    }

    @Override
    public void initCamera() {
        super.initCamera();
    }

    @Override
    public void releaseCamera() {
        super.releaseCamera();
    }

    @Override
    public void startCameraPreview() {
        super.startCameraPreview();
    }

    @Override
    public void stopCameraPreview() {
        super.stopCameraPreview();
    }

    @Override
    public boolean isCameraReadyForUse() {
        return super.isCameraReadyForUse();
    }

    /**
     * Cancels any earlier task and timer, so only one countdown runs. mTimerElapsed is zeroed only
     * by init and stopTimerForTakingPicture, while the tick count restarts here.
     */
    public void startTimerForTakingPicture() {
        mIsTimerStarted = true;
        if (mTakePictureTask != null) {
            mTakePictureTask.cancel();
            mTakePictureTask = null;
        }
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }
        mTimer = new Timer();
        mTakePictureTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own thread, so the listener callbacks below are not on the
                // UI thread.
                mTimerElapsed += mTimerInterval;
                mTimerTickCount++;
                if (mTimerElapsed >= mTimerDelay) {
                    if (mDocumentReaderListener != null) {
                        mDocumentReaderListener.onDocumentReaderTimerFinished();
                    }
                    mMode = MODE_PREPARE_FOR_TAKING_PICTURE;
                    boolean autoFocusFailed = false;
                    try {
                        // Clearing the preview callback stops face detection from starting tasks
                        // during the capture.
                        setPreviewCallback(null);
                        mCamera.autoFocus(DocumentReaderView.this);
                    } catch (Exception e) {
                        autoFocusFailed = true;
                        e.printStackTrace();
                    }
                    // If starting autofocus threw, the picture is taken directly. A null camera
                    // also lands in the catch, but then no picture is attempted.
                    if (mCamera != null && autoFocusFailed) {
                        Log.d("DocumentReaderView", "=====> auto focus failed...");
                        mMode = MODE_TAKING_PICTURE;
                        try {
                            mCamera.takePicture(null, null, null, DocumentReaderView.this);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Ends the countdown after the capture request, which also resets the
                    // counters.
                    stopTimerForTakingPicture();
                } else {
                    if (mDocumentReaderListener != null) {
                        mDocumentReaderListener.onDocumentReaderTimerTick(mTimerTickCount);
                    }
                    playSingleAdjustCameraSound();
                }
            }
        };
        mTimerTickCount = 0;
        // The first tick comes one interval after the start, and later ticks follow at that fixed
        // rate.
        mTimer.scheduleAtFixedRate(mTakePictureTask, mTimerInterval, mTimerInterval);
    }

    public void stopTimerForTakingPicture() {
        mIsTimerStarted = false;
        mTimerElapsed = 0;
        mTimerTickCount = 0;
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
        }
        if (mTakePictureTask != null) {
            mTakePictureTask.cancel();
            mTakePictureTask = null;
        }
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }
    }

    public void restartCameraPreview() {
        // The preview callback is set again only when face detection is on, because the countdown
        // cleared it before capturing.
        mMode = MODE_PREVIEW;
        if (mCamera != null) {
            try {
                if (mFaceDetectionEnabled) {
                    setPreviewCallback(this);
                }
                mCamera.startPreview();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isPreviewing() {
        return (mMode == MODE_PREVIEW);
    }

    public boolean isPreparingForTakingPicture() {
        return (mMode == MODE_PREPARE_FOR_TAKING_PICTURE);
    }

    public boolean isTakingPicture() {
        return (mMode == MODE_TAKING_PICTURE);
    }

    public boolean isPreviewingSnapshot() {
        return (mMode == MODE_PREVIEW_SNAPSHOT);
    }

    public boolean isTimerStarted() {
        return mIsTimerStarted;
    }

    public long getTimerInterval() {
        return mTimerInterval;
    }

    public void setTimerInterval(long timerInterval) {
        mTimerInterval = timerInterval;
    }

    public long getTimerDelay() {
        return mTimerDelay;
    }

    public void setTimerDelay(long timerDelay) {
        mTimerDelay = timerDelay;
    }

    public boolean isFaceDetectionEnabled() {
        return mFaceDetectionEnabled;
    }

    public void setFaceDetectionEnabled(boolean faceDetectionEnabled) {
        mFaceDetectionEnabled = faceDetectionEnabled;
        // Registers this view for preview frames exactly while detection is on.
        if (mFaceDetectionEnabled) {
            setPreviewCallback(this);
        } else {
            setPreviewCallback(null);
        }
    }

    public void setDocumentReaderListener(DocumentReaderListener documentReaderListener) {
        this.mDocumentReaderListener = documentReaderListener;
    }

    /**
     * Sets the default mode and timer values, along with size values on fields inherited from
     * PreviewView.
     */
    private void init() {
        mMode = MODE_PREVIEW;
        mFaceDetectionEnabled = false;
        mPreviewSizeLimit = 640;
        mPictureSizeLimit = 1800;
        mUseMaximumPictureSize = false;
        mTimerElapsed = 0;
        mTimerInterval = DEFAULT_TIMER_INTERVAL;
        mTimerDelay = DEFAULT_TIMER_DELAY;
    }

    private void initMediaPlayer() {
        mMediaPlayer = new MediaPlayer();
    }

    private void initFaceMarkerView() {
        mFaceMarkerView = new FaceMarkerView(getContext());
        addView(mFaceMarkerView);
    }

    /**
     * Stops and resets the shared player, loads a raw resource addressed by its numeric id,
     * prepares it synchronously and plays it at 40% volume. Errors are only printed.
     */
    private void playSingleAdjustCameraSound() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
        }
        try {
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(getContext(), Uri.parse("android.resource://" + getContext().getPackageName() + "/2130968580"));
            mMediaPlayer.prepare();
            mMediaPlayer.setVolume(0.4f, 0.4f);
            mMediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same sequence with another resource; failures are swallowed without output.
     */
    private void playAdjustCameraSound() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
        }
        try {
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(getContext(), Uri.parse("android.resource://" + getContext().getPackageName() + "/2130968579"));
            mMediaPlayer.prepare();
            mMediaPlayer.setVolume(0.4f, 0.4f);
            mMediaPlayer.start();
        } catch (Exception e) {
        }
    }

    /**
     * Played once per successful capture; failures are swallowed silently.
     */
    private void playShutterSound() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
        }
        try {
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(getContext(), Uri.parse("android.resource://" + getContext().getPackageName() + "/2130968577"));
            mMediaPlayer.prepare();
            mMediaPlayer.setVolume(0.4f, 0.4f);
            mMediaPlayer.start();
        } catch (Exception e) {
        }
    }

    public String getMode() {
        // Readable label for the current stage; a value outside the four modes yields OTHER.
        String mode = "OTHER";
        switch (mMode) {
            case MODE_PREVIEW:
                mode = "PREVIEW";
                break;
            case MODE_PREPARE_FOR_TAKING_PICTURE:
                mode = "PREPARE FOR TAKING PICTURE";
                break;
            case MODE_TAKING_PICTURE:
                mode = "TAKING PICTURE";
                break;
            case MODE_PREVIEW_SNAPSHOT:
                mode = "PREVIEW SNAPSHOT";
                break;
        }
        return mode;
    }

}
