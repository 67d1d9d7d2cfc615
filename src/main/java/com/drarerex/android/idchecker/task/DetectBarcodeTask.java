/*
 * Decodes a QR code or a 1D barcode from an encoded still image and hands the ZXing Result to
 * registered listeners. The constructor stores the frame and builds a MultiFormatReader limited to
 * the chosen format family. doInBackground decodes, rotates, crops and scans the image off the UI
 * thread. onPostExecute then notifies listeners on the UI thread, where getResult can be read.
 * Subclasses override doInBackground but keep the same fields and reader setup.
 */
package com.drarerex.android.idchecker.task;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.client.android.DecodeFormatManager;
import com.google.zxing.client.android.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

public class DetectBarcodeTask extends BaseTask {
    public static final String TASK_ID = DetectBarcodeTask.class.getSimpleName();

    public static final int FORMAT_QR = 1;
    public static final int FORMAT_1D = 2;

    /**
     * Longest side, in pixels, that the target size computed in doInBackground is capped to.
     */
    protected static final int MAX_IMAGE_SIZE = 240;
    

    protected byte[] mData;
    protected int mPictureWidth;
    protected int mPictureHeight;
    protected int mPreviewFormat;
    protected int mOrientation;
    /**
     * Optional region to scan, set through setCropArea before the task runs; it is applied after
     * any rotation, so it uses rotated coordinates.
     */
    protected Rect mCropArea;
    protected int mFormat;

    protected BinaryBitmap mBinaryBitmap;
    protected MultiFormatReader mMultiFormatReader;
    protected RGBLuminanceSource mRGBSource;
    protected Bitmap mBitmap;
    protected Result mResult;

    public DetectBarcodeTask(byte[] data, int pictureWidth, int pictureHeight, int previewFormat, int orientation, int format) {
        mData = data;
        mPictureWidth = pictureWidth;
        mPictureHeight = pictureHeight;
        mPreviewFormat = previewFormat;
        mOrientation = orientation;
        // Any format value other than FORMAT_1D or FORMAT_QR falls back to QR, so the reader is
        // never built without a format family.
        mFormat = FORMAT_QR;
        switch (format) {
        case FORMAT_QR:
        case FORMAT_1D:
            mFormat = format;
            break;
        }

        // Must follow the assignment of mFormat, since initBarcodeReader picks the format family
        // from it.
        initBarcodeReader();
    }

    public String getTaskId() {
        return TASK_ID;
    }

    /**
     * Releases the bitmap, reader, frame and result; afterwards getResult returns null and the
     * task has nothing left to decode with.
     */
    public void destroy() {
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
        mMultiFormatReader = null;
        mResult = null;
        mData = null;
        mBinaryBitmap = null;
        System.gc();
    }

    public Rect getCropArea() {
        return mCropArea;
    }

    public void setCropArea(Rect cropArea) {
        this.mCropArea = cropArea;
    }

    public Result getResult() {
        return mResult;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Keeps the aspect ratio while capping the longer side: a 640x480 picture gives 240x180.
        if (mData != null && mData.length > 0) {
            // resize image
            int dstWidth = mPictureWidth;
            int dstHeight = mPictureHeight;
            if (mPictureWidth > mPictureHeight) {
                if (mPictureWidth > MAX_IMAGE_SIZE) {
                    dstWidth = MAX_IMAGE_SIZE;
                    dstHeight = (int) (((float) mPictureHeight / (float) mPictureWidth) * dstWidth);
                }
            } else {
                if (mPictureHeight > MAX_IMAGE_SIZE) {
                    dstHeight = MAX_IMAGE_SIZE;
                    dstWidth = (int) (((float) mPictureWidth / (float) mPictureHeight) * dstHeight);
                }
            }

            BitmapFactory.Options bfOptions = new BitmapFactory.Options();
            bfOptions.inDither = false;
            bfOptions.inInputShareable = true;
            bfOptions.inPreferredConfig = Bitmap.Config.RGB_565;
            bfOptions.inPurgeable = true;
            // inSampleSize 2 halves each side while decoding, so a 640x480 JPEG becomes a 320x240
            // bitmap.
            bfOptions.inSampleSize = 2;
            bfOptions.outWidth = dstWidth;
            bfOptions.outHeight = dstHeight;
            mBitmap = BitmapFactory.decodeByteArray(mData, 0, mData.length, bfOptions);
            
            // Portrait images are turned 90 degrees about the centre into landscape before
            // cropping.
            if (mBitmap != null && mOrientation == Configuration.ORIENTATION_PORTRAIT) {
                // rotate image into landscape mode
                Matrix matrix = new Matrix();
                matrix.postRotate(90, mBitmap.getWidth() / 2, mBitmap.getHeight() / 2);
                mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), matrix, true);
            }
            if (mBitmap != null && mCropArea != null) {
                mBitmap = Bitmap.createBitmap(mBitmap, mCropArea.left, mCropArea.top, mCropArea.width(), mCropArea.height());
            }
            if (mBitmap != null) {
                mRGBSource = new RGBLuminanceSource(mBitmap);
                mBitmap.recycle();
                mBitmap = null;
                // The encoded frame is dropped here, once its pixels have been turned into a
                // luminance source, so it is not held during the decode.
                mData = null;
                System.gc();

                mBinaryBitmap = new BinaryBitmap(new HybridBinarizer(mRGBSource));
                try {
                    // A missing barcode leaves mResult null and logs the stack trace; the task
                    // still completes and listeners are still notified.
                    mResult = mMultiFormatReader.decodeWithState(mBinaryBitmap);
                } catch (NotFoundException e) {
                    // fall thru, it means there is no QR Code in image
                    e.printStackTrace();
                }
                // The reader is used once and then released, so an instance decodes a single
                // image.
                mMultiFormatReader = null;
                mBinaryBitmap = null;
                System.gc();
            }

        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        notifyListeners();
    }

    /**
     * Restricts the reader to QR_CODE_FORMATS or ONE_D_FORMATS through the POSSIBLE_FORMATS hint,
     * so it does not try other symbologies.
     */
    protected void initBarcodeReader() {
        Collection<BarcodeFormat> decodeFormats = EnumSet.noneOf(BarcodeFormat.class);
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);

        switch (mFormat) {
        case FORMAT_QR:
            decodeFormats.addAll(DecodeFormatManager.QR_CODE_FORMATS);
            break;
        case FORMAT_1D:
            decodeFormats.addAll(DecodeFormatManager.ONE_D_FORMATS);
            break;
        }
        hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        mMultiFormatReader = new MultiFormatReader();
        mMultiFormatReader.setHints(hints);
    }
}
