package com.drarerex.android.idchecker.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.media.FaceDetector;
import android.view.View;

import com.drarerex.android.idchecker.R;

/**
 * Transparent overlay over the camera preview that draws a square around each face that
 * DetectFaceTask found. Face positions are in bitmap coordinates and the scale factors map them
 * onto this view; in portrait the preview is turned a quarter turn, so the axes are turned too.
 */
public class FaceMarkerView extends View {

    private FaceDetector.Face[] mFaces;
    private float[] mScaleFactors;
    private Paint mPaint;
    private PointF mMidPoint;

    // ********************************************************************************
    // View constructors

    public FaceMarkerView(Context context) {
        super(context);
        init();
    }

    // ********************************************************************************
    // Public methods

    /**
     * The array may be null and may hold null slots; those draw nothing.
     */
    public void setFaces(FaceDetector.Face[] faces) {
        mFaces = faces;
    }

    /**
     * Two factors, x and y, from bitmap to view coordinates.
     */
    public void setScaleFactors(float[] scaleFactors) {
        mScaleFactors = scaleFactors;
    }

    // ********************************************************************************
    // Drawing

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mFaces == null || mScaleFactors == null || mScaleFactors.length < 2) {
            return;
        }
        final boolean portrait = getWidth() < getHeight();
        for (FaceDetector.Face face : mFaces) {
            if (face == null) {
                continue;
            }
            face.getMidPoint(mMidPoint);
            float x;
            float y;
            if (portrait) {
                // A bitmap point (x, y) shows at (bitmapHeight - y, x) once turned clockwise.
                x = getWidth() - mMidPoint.y * mScaleFactors[1];
                y = mMidPoint.x * mScaleFactors[0];
            } else {
                x = mMidPoint.x * mScaleFactors[0];
                y = mMidPoint.y * mScaleFactors[1];
            }
            // A face is about twice as wide as the distance between the eyes.
            float halfSize = face.eyesDistance() * mScaleFactors[0];
            canvas.drawRect(x - halfSize, y - halfSize, x + halfSize, y + halfSize, mPaint);
        }
    }

    // ********************************************************************************
    // Private methods

    private void init() {
        mMidPoint = new PointF();
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        mPaint.setColor(getResources().getColor(R.color.face_marker));
    }
}
