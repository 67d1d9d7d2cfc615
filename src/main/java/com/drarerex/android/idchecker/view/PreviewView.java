package com.drarerex.android.idchecker.view;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Camera preview base for the reader views. It holds a SurfaceView child, opens the camera when
 * that surface is created and releases it when the surface is destroyed or destroy() is called.
 * Preview and autofocus callbacks may be set before the camera exists; they are applied when it
 * opens.
 */
public class PreviewView extends ViewGroup implements AutoFocusable, SurfaceHolder.Callback {

    protected Camera mCamera;

    /**
     * Longest side allowed for the preview and picture sizes; 0 keeps the camera's own size.
     */
    protected int mPreviewSizeLimit;
    protected int mPictureSizeLimit;

    /**
     * Picks the largest supported picture size, whatever mPictureSizeLimit says.
     */
    protected boolean mUseMaximumPictureSize;

    private SurfaceView mSurfaceView;
    private SurfaceHolder mSurfaceHolder;

    private Camera.PreviewCallback mPreviewCallback;
    private Camera.AutoFocusCallback mAutoFocusCallback;

    private Camera.Size mPreviewSize;
    private Camera.Size mPictureSize;

    // ********************************************************************************
    // View constructors

    public PreviewView(Context context) {
        super(context);
        initSurfaceView();
    }

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSurfaceView();
    }

    public PreviewView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initSurfaceView();
    }

    // ********************************************************************************
    // Layout

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);

        // Every child, the preview surface and any overlay, gets the full size of this view.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(0, 0, r - l, b - t);
        }
    }

    // ********************************************************************************
    // Surface callbacks

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        initCamera();
        startCameraPreview();
    }

    /**
     * Restarts the preview on the changed surface, opening the camera first if it is not open.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (mCamera == null) {
            initCamera();
        }
        stopCameraPreview();
        startCameraPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    // ********************************************************************************
    // Public methods

    /**
     * Called from sensor callbacks or from a Timer thread; the camera may be gone by then.
     */
    @Override
    public void onAutoFocusTriggered() {
        final Camera camera = mCamera;
        if (camera != null) {
            try {
                camera.autoFocus(mAutoFocusCallback);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens the camera, once, applies the chosen sizes and the stored preview callback, and shows
     * the preview on the surface.
     */
    public void initCamera() {
        if (mCamera == null) {
            try {
                mCamera = Camera.open();
            } catch (Exception e) {
                e.printStackTrace();
                mCamera = null;
            }
        }
        if (mCamera == null) {
            return;
        }
        try {
            Camera.Parameters parameters = mCamera.getParameters();
            Camera.Size previewSize = chooseSize(parameters.getSupportedPreviewSizes(), mPreviewSizeLimit, false);
            if (previewSize != null) {
                parameters.setPreviewSize(previewSize.width, previewSize.height);
            }
            Camera.Size pictureSize = chooseSize(parameters.getSupportedPictureSizes(), mPictureSizeLimit, mUseMaximumPictureSize);
            if (pictureSize != null) {
                parameters.setPictureSize(pictureSize.width, pictureSize.height);
            }
            mCamera.setParameters(parameters);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Camera.Parameters parameters = mCamera.getParameters();
            mPreviewSize = parameters.getPreviewSize();
            mPictureSize = parameters.getPictureSize();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Camera sizes are in landscape order; in portrait the preview is turned a quarter
            // turn, and the readers swap width and height to match.
            int orientation = getContext().getResources().getConfiguration().orientation;
            mCamera.setDisplayOrientation(orientation == Configuration.ORIENTATION_PORTRAIT ? 90 : 0);
            mCamera.setPreviewDisplay(mSurfaceHolder);
            mCamera.setPreviewCallback(mPreviewCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void releaseCamera() {
        if (mCamera != null) {
            try {
                mCamera.setPreviewCallback(null);
                mCamera.stopPreview();
                mCamera.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mCamera = null;
        }
    }

    public void startCameraPreview() {
        if (mCamera != null) {
            try {
                mCamera.startPreview();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void stopCameraPreview() {
        if (mCamera != null) {
            try {
                mCamera.stopPreview();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isCameraReadyForUse() {
        return (mCamera != null);
    }

    /**
     * Releases the camera and drops the callbacks. The view does not open the camera again.
     */
    public void destroy() {
        if (mSurfaceHolder != null) {
            mSurfaceHolder.removeCallback(this);
        }
        releaseCamera();
        mPreviewCallback = null;
        mAutoFocusCallback = null;
    }

    /**
     * Stored and applied to the camera now if it is open, otherwise when it opens. Null stops the
     * frames.
     */
    public void setPreviewCallback(Camera.PreviewCallback previewCallback) {
        mPreviewCallback = previewCallback;
        final Camera camera = mCamera;
        if (camera != null) {
            try {
                camera.setPreviewCallback(previewCallback);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Passed to the camera on each autofocus that onAutoFocusTriggered starts.
     */
    public void setAutoFocusCallback(Camera.AutoFocusCallback autoFocusCallback) {
        mAutoFocusCallback = autoFocusCallback;
    }

    /**
     * Null until the camera has been opened.
     */
    public Camera.Size getPreviewSize() {
        return mPreviewSize;
    }

    /**
     * Null until the camera has been opened.
     */
    public Camera.Size getPictureSize() {
        return mPictureSize;
    }

    // ********************************************************************************
    // Private methods

    private void initSurfaceView() {
        mSurfaceView = new SurfaceView(getContext());
        addView(mSurfaceView);

        mSurfaceHolder = mSurfaceView.getHolder();
        mSurfaceHolder.addCallback(this);
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * The largest size whose longer side fits the limit, or the smallest size when none fits.
     * With useMaximum the largest size of all; with no limit (0 or less) null, which keeps the
     * camera's current size.
     */
    private Camera.Size chooseSize(List<Camera.Size> sizes, int limit, boolean useMaximum) {
        if (sizes == null || sizes.isEmpty() || (!useMaximum && limit <= 0)) {
            return null;
        }
        Camera.Size largest = null;
        Camera.Size smallest = null;
        Camera.Size best = null;
        for (Camera.Size size : sizes) {
            int area = size.width * size.height;
            if (largest == null || area > largest.width * largest.height) {
                largest = size;
            }
            if (smallest == null || area < smallest.width * smallest.height) {
                smallest = size;
            }
            if (Math.max(size.width, size.height) <= limit
                    && (best == null || area > best.width * best.height)) {
                best = size;
            }
        }
        if (useMaximum) {
            return largest;
        }
        return (best != null) ? best : smallest;
    }
}
