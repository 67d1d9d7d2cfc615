/*
 * Decodes a barcode from one camera preview frame, reusing the reader, crop area and result fields
 * of its parent and leaving the decoded Result in mResult for listeners to read after
 * onPostExecute. NV21 or NV16 frames go straight to ZXing as a luminance plane, rotated first for
 * 1D scans. Any other format is decoded as an encoded image, turned to landscape when needed,
 * cropped and then scanned. The reader is nulled after one pass, so each instance decodes a single
 * frame.
 */
package com.drarerex.android.idchecker.task;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.client.android.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.drarerex.android.idchecker.util.TimeLogger;

public class DetectBarcodeFromPreviewTask extends DetectBarcodeTask {
    public DetectBarcodeFromPreviewTask(byte[] data, int pictureWidth, int pictureHeight, int previewFormat, int orientation, int format) {
        super(data, pictureWidth, pictureHeight, previewFormat, orientation, format);
    }

    @Override
    protected Void doInBackground(Void... params) {
        TimeLogger.log("DetectBarcodeFromPreviewTask", "====================> Begin detect QR code.");

        // A null or empty frame skips decoding and leaves mResult null.
        if (mData != null && mData.length > 0) {
            // scaled size (not used for decoding)
            int dstWidth = mPictureWidth;
            int dstHeight = mPictureHeight;
            if (mPictureWidth > mPictureHeight) {
                if (mPictureWidth > MAX_IMAGE_SIZE) {
                    dstWidth = MAX_IMAGE_SIZE;
                    dstHeight = (int) (((float)mPictureHeight / (float)mPictureWidth) * dstWidth);
                }
            } else {
                if (mPictureHeight > MAX_IMAGE_SIZE) {
                    dstHeight = MAX_IMAGE_SIZE;
                    dstWidth = (int) (((float)mPictureWidth / (float)mPictureHeight) * dstHeight);
                }
            }

            // For these YUV formats the first width*height bytes are the luminance plane, which is
            // all the decoder reads.
            if (mPreviewFormat == ImageFormat.NV21 || mPreviewFormat == ImageFormat.NV16) {
                // rotate the luminance data for 1D barcodes
                if (mFormat == FORMAT_1D) {
                    // Rotates the luminance plane 90 degrees clockwise: pixel (x, y) lands at row
                    // x, column H-1-y of a plane H wide. With W=4 and H=2, pixel (3, 1) at index 7
                    // moves to 3*2+2-1-1 = 6. Only the first W*H bytes are written.
                    byte[] rotated = new byte[mData.length];
                    for (int y = 0; y < mPictureHeight; y++) {
                        for (int x = 0; x < mPictureWidth; x++) {
                            rotated[x * mPictureHeight + mPictureHeight - y - 1] = mData[x + y * mPictureWidth];
                        }
                    }
                    mData = rotated;
                    // Rotated, the plane is as wide as the frame was high, and the other way round.
                    int width = mPictureWidth;
                    mPictureWidth = mPictureHeight;
                    mPictureHeight = width;
                }
                // decode only the crop area if one is set
                PlanarYUVLuminanceSource source = null;
                // The crop rectangle is in the coordinates of the plane after any rotation and
                // must fit inside it, or the ZXing constructor throws.
                if (mCropArea != null) {
                    source = new PlanarYUVLuminanceSource(mData, mPictureWidth, mPictureHeight, mCropArea.left, mCropArea.top, mCropArea.width(), mCropArea.height(), false);
                } else {
                    source = new PlanarYUVLuminanceSource(mData, mPictureWidth, mPictureHeight, 0, 0, mPictureWidth, mPictureHeight, false);
                }
                mBinaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
                try {
                    // A frame with no barcode leaves mResult null, which listeners see as no
                    // match.
                    mResult = mMultiFormatReader.decodeWithState(mBinaryBitmap);
                } catch (NotFoundException e) {
                    // fall through
                }
                mMultiFormatReader = null;
                mBinaryBitmap = null;
                System.gc();
            } else {
                // not a YUV preview, decode as an encoded image
                mBitmap = BitmapFactory.decodeByteArray(mData, 0, mData.length);
                // Portrait frames and every 1D scan are turned 90 degrees about the bitmap centre,
                // so the crop rectangle below refers to the rotated image.
                if (mBitmap != null && (mFormat == FORMAT_1D || mOrientation == Configuration.ORIENTATION_PORTRAIT)) {
                    // rotate image into landscape mode
                    Matrix matrix = new Matrix();
                    matrix.postRotate(90, mBitmap.getWidth() / 2, mBitmap.getHeight() / 2);
                    mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), matrix, true);
                }
                if (mBitmap != null && mCropArea != null) {
                    // Bitmap.createBitmap throws if the crop rectangle reaches past the edges of
                    // the bitmap.
                    mBitmap = Bitmap.createBitmap(mBitmap, mCropArea.left, mCropArea.top, mCropArea.width(), mCropArea.height());
                }
                if (mBitmap != null) {
                    mRGBSource = new RGBLuminanceSource(mBitmap);
                    // The bitmap is recycled as soon as the luminance source exists, releasing its
                    // pixel memory before the decode runs.
                    mBitmap.recycle();
                    mBitmap = null;
                    System.gc();

                    mBinaryBitmap = new BinaryBitmap(new HybridBinarizer(mRGBSource));
                    try {
                        mResult = mMultiFormatReader.decodeWithState(mBinaryBitmap);
                    } catch (NotFoundException e) {
                        // fall thru, it means there is no QR Code in image
                    }
                    mMultiFormatReader = null;
                    mBinaryBitmap = null;
                    System.gc();
                }
            }
        }
        TimeLogger.log("DetectBarcodeFromPreviewTask", "====================> End detect QR code.");

        return null;
    }
}
