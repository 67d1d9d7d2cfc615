/*
 * Decodes barcodes from live preview frames rather than from captured pictures. The parent
 * constructors call init, which this class overrides without calling super, so only the preview
 * callback is set and no auto-focus callback is. onPreviewFrame starts a
 * DetectBarcodeFromPreviewTask only when the interval has passed and no task is pending. The
 * parent's onTaskFinished reports the result and nulls the task, which lets the next frame
 * through. The auto-focus and picture callbacks are empty, so the parent's take-picture path never
 * runs here.
 */
package com.drarerex.android.idchecker.view;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;

import com.drarerex.android.idchecker.task.DetectBarcodeFromPreviewTask;
import com.drarerex.android.idchecker.task.DetectBarcodeTask;
import com.drarerex.android.idchecker.task.TaskListener;

public class BarcodeReaderLiveView extends BarcodeReaderView implements Camera.PreviewCallback, TaskListener
{
	/**
	 * Minimum gap in milliseconds between frames handed to a decode task, compared against
	 * System.currentTimeMillis differences.
	 */
	protected static final long DEFAULT_DETECT_BARCODE_INTERVAL = 500;
	
	protected long mDetectBarcodeInterval;
	protected long mLastDetectBarcode;
	
	public BarcodeReaderLiveView(Context context)
	{
		super(context);
	}
	
	public BarcodeReaderLiveView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public BarcodeReaderLiveView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	@Override
	public void onAutoFocus(boolean success, Camera camera)
	{
	}
	
	@Override
	public void onPictureTaken(byte[] data, Camera camera)
	{
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera)
	{
		final long currentTime = System.currentTimeMillis();
		
		// With mLastDetectBarcode at 0 the first frame passes; after a start at 1000, a frame at
		// 1200 is skipped and one at 1500 passes with the default 500.
		if (currentTime - mLastDetectBarcode >= mDetectBarcodeInterval)
		{
			// Only one decode runs at a time; frames that arrive while it is pending are dropped
			// rather than queued.
			if (mDetectBarcodeTask == null)
			{
				try
				{
					final Camera.Size previewSize = camera.getParameters().getPreviewSize();
					final int currentOrientation = getContext().getResources().getConfiguration().orientation;
					
					// Stamped only when a task is actually being built, so frames dropped because
					// a task is busy don't delay the next attempt.
					mLastDetectBarcode = currentTime;
					
					mDetectBarcodeTask = new DetectBarcodeFromPreviewTask(data, previewSize.width, previewSize.height, mCamera.getParameters().getPreviewFormat(), currentOrientation, mFormat);
					mDetectBarcodeTask.setCropArea(mCropArea);
					mDetectBarcodeTask.registerListener(this);
					mDetectBarcodeTask.execute();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	protected void init()
	{
		mFormat = DetectBarcodeTask.FORMAT_QR;
		
		// The limit is the larger screen dimension, e.g. 1920 for a 1080 by 1920 display, in
		// either orientation.
		mPreviewSizeLimit = getContext().getResources().getDisplayMetrics().widthPixels;
		
		if (mPreviewSizeLimit < getContext().getResources().getDisplayMetrics().heightPixels)
		{
			mPreviewSizeLimit = getContext().getResources().getDisplayMetrics().heightPixels;
		}
		
		mLastDetectBarcode = 0;
		mDetectBarcodeInterval = DEFAULT_DETECT_BARCODE_INTERVAL;
		
		mDetectBarcodeTask = null;
		
		// Frames now arrive in onPreviewFrame; no auto-focus callback is set here.
		setPreviewCallback(this);
	}
}
