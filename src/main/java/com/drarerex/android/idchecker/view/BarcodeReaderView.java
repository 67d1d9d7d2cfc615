/*
 * Camera view that decodes a barcode from a full picture taken after a successful auto-focus.
 * onAutoFocus takes the picture, and onPictureTaken wraps its bytes with the picture size,
 * orientation, crop area and format in a DetectBarcodeTask and runs it. onTaskFinished then hands
 * the text to the listener and disposes of the task. mDetectBarcodeTask also serves as a busy
 * flag: while it is non-null, no new picture or task is started. destroy cancels any pending task
 * and drops the listener.
 */
package com.drarerex.android.idchecker.view;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.AttributeSet;

import com.google.zxing.Result;
import com.drarerex.android.idchecker.task.BaseTask;
import com.drarerex.android.idchecker.task.DetectBarcodeTask;
import com.drarerex.android.idchecker.task.TaskListener;

public class BarcodeReaderView extends PreviewView implements Camera.AutoFocusCallback, Camera.PictureCallback, TaskListener
{
	/**
	 * Gets true with the decoded text when a Result exists, otherwise false with null.
	 */
	public interface BarcodeReaderListener
	{
		public abstract void onBarcodeRead(boolean success, String text);
	}
	
	protected Rect mCropArea;
	protected int mFormat;
	
	protected BarcodeReaderListener mBarcodeReaderListener;
	protected DetectBarcodeTask mDetectBarcodeTask;
	
	public BarcodeReaderView(Context context)
	{
		super(context);
		init();
	}
	
	public BarcodeReaderView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}
	
	public BarcodeReaderView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}
	
	@Override
	public void onAutoFocus(boolean success, Camera camera)
	{
		// Failed or unsuccessful focus, or a decode still running, means no picture; an exception
		// from takePicture is swallowed, so the view simply waits for the next focus.
		if (success && mDetectBarcodeTask == null)
		{
			try
			{
				// Only the last callback is set, so onPictureTaken receives the compressed image
				// data, not the raw data.
				mCamera.takePicture(null, null, null, this);
			}
			catch (Exception e)
			{}
		}
	}

	@Override
	public void onPictureTaken(byte[] data, Camera camera)
	{
		if (mDetectBarcodeTask == null)
		{
			try
			{
				final Camera.Size pictureSize = camera.getParameters().getPictureSize();
				final int currentOrientation = getContext().getResources().getConfiguration().orientation;
				
				mDetectBarcodeTask = new DetectBarcodeTask(data, pictureSize.width, pictureSize.height, mCamera.getParameters().getPreviewFormat(), currentOrientation, mFormat);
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
	
	@Override
	public void onTaskFinished(BaseTask task)
	{
		// Other task types finishing are ignored.
		if (task.getTaskId() == DetectBarcodeTask.TASK_ID)
		{
			// Read from the field, not the parameter, so this relies on the finished task being
			// the one currently stored.
			final Result result = mDetectBarcodeTask.getResult();
			
			String text = null;
			boolean success = false;
			
			if (result != null)
			{
				// String.valueOf makes a null text into the string "null", so success follows only
				// from a non-null Result.
				text = String.valueOf(result.getText());
				success = true;
			}
			
			if (mBarcodeReaderListener != null)
			{
				mBarcodeReaderListener.onBarcodeRead(success, text);
			}
			
			// Nulling the field reopens onAutoFocus, onPictureTaken and the live view's
			// onPreviewFrame for the next read.
			mDetectBarcodeTask.clearListeners();
			mDetectBarcodeTask.destroy();
			mDetectBarcodeTask = null;
		}
	}
	
	public void destroy()
	{
		super.destroy();
		
		if (mDetectBarcodeTask != null)
		{
			// A pending task is cancelled, stripped of listeners and released, leaving the field
			// null as after onTaskFinished.
			mDetectBarcodeTask.cancel(true);
			mDetectBarcodeTask.clearListeners();
			mDetectBarcodeTask.destroy();
			mDetectBarcodeTask = null;
		}
		
		mBarcodeReaderListener = null;
	}
	
	/**
	 * Camera.takePicture stops the preview, so it has to be restarted before the next focus and
	 * capture cycle.
	 */
	public void restartCameraPreview()
	{
		if (mCamera != null)
		{
			try
			{
				mCamera.startPreview();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	public int getFormat()
	{
		return mFormat;
	}
	
	public void setFormat(int format)
	{
		// Values other than the two known formats are ignored, keeping the current one.
		switch (format)
		{
			case DetectBarcodeTask.FORMAT_QR:
			case DetectBarcodeTask.FORMAT_1D:
				mFormat = format;
				break;
		}
	}
	
	public Rect getCropArea()
	{
		return mCropArea;
	}

	public void setCropArea(Rect cropArea)
	{
		mCropArea = cropArea;
	}

	public void setBarcodeReaderListener(BarcodeReaderListener barcodeReaderListener)
	{
		mBarcodeReaderListener = barcodeReaderListener;
	}
	
	protected void init()
	{
		mFormat = DetectBarcodeTask.FORMAT_QR;
		// Picture path only; the live subclass sets mPreviewSizeLimit instead.
		mPictureSizeLimit = 320;
		
		mDetectBarcodeTask = null;
		
		// Focus results arrive in onAutoFocus, which starts the capture.
		setAutoFocusCallback(this);
	}
}
