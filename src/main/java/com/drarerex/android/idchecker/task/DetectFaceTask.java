/*
 * Finds faces in one NV21 camera preview frame and reports them to registered listeners, together
 * with factors for mapping face positions onto a view. doInBackground compresses the frame to JPEG
 * and decodes it back as a half-size RGB_565 bitmap. It then runs Android's FaceDetector on that
 * bitmap and computes view-to-bitmap scale factors. onPostExecute notifies listeners, which read
 * getFaces and getScaleFactors.
 */
package com.drarerex.android.idchecker.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.FaceDetector;

import com.drarerex.android.idchecker.util.TimeLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class DetectFaceTask extends BaseTask {
    public static final String TASK_ID = DetectFaceTask.class.getSimpleName();

    private static final int MAX_IMAGE_SIZE = 240;

    private byte[] mData;
    private int mPictureWidth;
    private int mPictureHeight;
    private int mViewWidth;
    private int mViewHeight;
    private Bitmap mBitmap;
    private FaceDetector mFaceDetector;
    private FaceDetector.Face[] mFaces;
    /**
     * Multipliers from bitmap coordinates to view coordinates; they stay {1, 1} until a detection
     * finishes with a decoded bitmap.
     */
    private float[] mScaleFactors;
    private int mNumberOfFaces;

    public DetectFaceTask(byte[] data, int pictureWidth, int pictureHeight, int viewWidth, int viewHeight, int numberOfFaces) {
        mScaleFactors = new float[] { 1.0f, 1.0f };

        mData = data;
        mPictureWidth = pictureWidth;
        mPictureHeight = pictureHeight;
        mViewWidth = viewWidth;
        mViewHeight = viewHeight;
        // A zero or negative face count becomes 1, so FaceDetector and the face array always get
        // at least one slot.
        mNumberOfFaces = (numberOfFaces <= 0) ? 1 : numberOfFaces;
    }

    public String getTaskId() {
        return TASK_ID;
    }

    public void destroy() {
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
        mFaceDetector = null;
        mFaces = null;
        mData = null;

        System.gc();
    }

    public FaceDetector.Face[] getFaces() {
        return mFaces;
    }

    public float[] getScaleFactors() {
        return mScaleFactors;
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (mData != null && mData.length > 0) {
            TimeLogger.log("XXX", "====================> PREVIEW W=" + mPictureWidth + ", H=" + mPictureHeight);
            TimeLogger.log("XXX", "====================> START YUV");
            // convert the NV21 preview frame to JPEG
            byte[] jpegData = null;
            // The frame is taken to be NV21. YuvImage only offers compression to JPEG, so the
            // frame goes through JPEG at quality 80 and then BitmapFactory.
            YuvImage yuvImage = new YuvImage(mData, ImageFormat.NV21, mPictureWidth, mPictureHeight, null);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            yuvImage.compressToJpeg(new Rect(0, 0, mPictureWidth, mPictureHeight), 80, baos);
            jpegData = baos.toByteArray();
            try {
                baos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            baos = null;
            yuvImage = null;
            System.gc();
            TimeLogger.log("XXX", "====================> END YUV");

            // resize image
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

            BitmapFactory.Options bfOptions = new BitmapFactory.Options();
            bfOptions.inDither = false;
            bfOptions.inInputShareable = true;
            bfOptions.inPreferredConfig = Bitmap.Config.RGB_565;
            bfOptions.inPurgeable = true;
            // inSampleSize 2 halves each side, so a 640x480 preview becomes a 320x240 bitmap;
            // RGB_565 is the configuration FaceDetector requires.
            bfOptions.inSampleSize = 2;
            bfOptions.outWidth = dstWidth;
            bfOptions.outHeight = dstHeight;
            mBitmap = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, bfOptions);
            TimeLogger.log("XXX", "====================> END RESIZE");

            if (mBitmap != null) {
                // The detector is sized to this bitmap and can find at most mNumberOfFaces faces.
                mFaceDetector = new FaceDetector(mBitmap.getWidth(), mBitmap.getHeight(), mNumberOfFaces);
                mFaces = new FaceDetector.Face[mNumberOfFaces];
                // Slots beyond the number of faces found stay null, so readers of getFaces must
                // skip null entries.
                mFaceDetector.findFaces(mBitmap, mFaces);
                TimeLogger.log("XXX", "====================> END FACE DETECTION");
                // find best scale factor
                mScaleFactors = new float[] { (float) mViewWidth / mBitmap.getWidth(), (float) mViewHeight / mBitmap.getHeight() };
                // For a portrait view the view sides are swapped, since the bitmap stays
                // landscape: a 960x1280 view over 320x240 gives {1280/320, 960/240} = {4.0, 4.0}.
                if (mViewWidth < mViewHeight) {
                    mScaleFactors = new float[] { (float) mViewHeight / mBitmap.getWidth(), (float) mViewWidth / mBitmap.getHeight() };
                }

                mBitmap.recycle();
                mBitmap = null;
            }
            // The frame is released whether or not the bitmap decoded.
            mData = null;

            System.gc();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        notifyListeners();
    }
}
