package com.drarerex.android.idchecker.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;

import com.drarerex.android.idchecker.data.Document;
import com.drarerex.android.idchecker.data.DocumentSelection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * {@link BaseTask} subclass that saves the document image, cropping and rotating it when necessary.
 */
public class SaveDocumentBitmapTask extends BaseTask {
	/**
	 * Task ID
	 */
	public static final String TASK_ID = SaveDocumentBitmapTask.class.getSimpleName();
	/**
	 * Global variables
	 */
	private byte[] mData;
	private File mFile;
	private Document mDocument;
	private int mFormat;
	private Rect mCropArea;
	
	/**
	 * Class constructor
	 * @param data
	 * @param file
	 */
	public SaveDocumentBitmapTask(byte[] data, File file, Document document, int format) {
		mData = data;
		mFile = file;
		mDocument = document;
		mFormat = format;
	}
	
	@Override
	public String getTaskId() {
		return TASK_ID;
	}
	
	public void destroy() {
		// Take care of the big data
		mData = null;
		System.gc();
	}
	
	public void setCropArea(Rect area) {
		mCropArea = area;
	}
	
	public Document getDocument() {
		return mDocument;
	}

	@Override
	protected Void doInBackground(Void... params) {
		FileOutputStream fos = null;
		try {
			// Create output stream to write on
			fos = new FileOutputStream(mFile);
			// Get incoming bitmap
			BitmapFactory.Options bfOptions = new BitmapFactory.Options();
			bfOptions.inDither = false;
			bfOptions.inInputShareable = true;
			bfOptions.inPreferredConfig = Bitmap.Config.RGB_565;
			bfOptions.inPurgeable = true;
			// RGB_565 takes 2 bytes per pixel instead of 4, halving the decoded size. The alpha it
			// drops cannot be stored in JPEG anyway.
			Bitmap bitmap = BitmapFactory.decodeByteArray(mData, 0, mData.length, bfOptions);
			// Crop the bitmap when necessary
			if (mCropArea != null) {
				// mCropArea is in decoded-bitmap pixels and must lie inside the bitmap, or
				// createBitmap throws and the path is not set. For example, Rect(10, 20, 110, 70)
				// keeps a 100 x 50 region.
				bitmap = Bitmap.createBitmap(bitmap, mCropArea.left, mCropArea.top, mCropArea.right-mCropArea.left, mCropArea.bottom-mCropArea.top);
			}
			// Take care of the big data
			mData = null;
			System.gc();
			// Rotate the bitmap when necessary
			if (mFormat == DocumentSelection.FORMAT_PORTRAIT || mFormat == DocumentSelection.FORMAT_LANDSCAPE) {
				Matrix matrix = new Matrix();
				matrix.postRotate(90, (bitmap.getWidth()/2), (bitmap.getHeight()/2));
				// Formats 1 and 2 are turned 90 degrees clockwise, so width and height swap and
				// 640 x 480 becomes 480 x 640.
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			}
			
			// Save the bitmap on the file system 
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			// Recycle the bitmap
			bitmap.recycle();
			
			System.gc();
			
			// Set bitmap path
			mDocument.path = mFile.exists() ? mFile.getAbsolutePath() : null;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Close the stream
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}
		
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		// Notify listeners
		notifyListeners();
	}
}
