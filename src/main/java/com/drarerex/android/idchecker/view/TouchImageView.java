/*
 * Shows an image through one Matrix that holds both the fitted placement and the user's zoom and
 * pan. fitImage resets the matrix to a centred fit whenever the image or the view size changes. A
 * pinch scales the matrix about the gesture's focus, and a one-finger drag translates it once past
 * the touch slop. After each change keepImageInView shifts the matrix back so the image is centred
 * or covers the view. mZoom tracks the zoom relative to the fitted size, which counts as 1.
 */
package com.drarerex.android.idchecker.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.widget.ImageView;

/**
 * ImageView that fits its image and lets the user zoom it with two fingers (up to four times)
 * and drag it while zoomed.
 */
public class TouchImageView extends ImageView {

    /**
     * Upper bound for mZoom; 4 means four times the fitted size.
     */
    private static final float MAX_ZOOM = 4.0f;

    private Matrix mMatrix;
    /**
     * Zoom relative to the fitted image; fitImage resets it to 1, and onScale keeps it between 1
     * and MAX_ZOOM.
     */
    private float mZoom;
    private ScaleGestureDetector mScaleGestureDetector;
    /**
     * Reference point for a drag; each applied move translates by the distance from it, then moves
     * it to the finger.
     */
    private PointF mLastTouch;
    /**
     * Set once a drag passes the slop or a second finger lands, and cleared only by the next first
     * touch; until then, small moves do not pan.
     */
    private boolean mIsMoved;
    /**
     * Distance in pixels a finger must travel before a drag starts.
     */
    private int mTouchSlop;

    // ********************************************************************************
    // View constructors

    public TouchImageView(Context context) {
        super(context);
        init();
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    // ********************************************************************************
    // Public methods

    /**
     * A new image starts fitted and unzoomed. setImageBitmap comes here too.
     */
    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Called from ImageView's constructor too, before init has run.
        if (mMatrix != null) {
            fitImage();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector sees every event first so it can track pinches; the switch below only
        // handles panning.
        mScaleGestureDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mLastTouch.set(event.getX(), event.getY());
            mIsMoved = false;
            break;
        case MotionEvent.ACTION_POINTER_DOWN:
            mIsMoved = true;
            break;
        case MotionEvent.ACTION_MOVE:
            // Panning is skipped during a pinch and while more than one finger is down.
            if (!mScaleGestureDetector.isInProgress() && event.getPointerCount() == 1) {
                float dx = event.getX() - mLastTouch.x;
                float dy = event.getY() - mLastTouch.y;
                // Example: with a slop of 8 pixels, a move of 5 leaves the image still; a later
                // move that reaches 10 from the reference point starts the drag and applies all
                // 10.
                if (Math.abs(dx) > mTouchSlop || Math.abs(dy) > mTouchSlop) {
                    mIsMoved = true;
                }
                // The reference point moves only when the image moves, so small moves add up until
                // they pass the slop.
                if (mIsMoved) {
                    mMatrix.postTranslate(dx, dy);
                    keepImageInView();
                    setImageMatrix(mMatrix);
                    mLastTouch.set(event.getX(), event.getY());
                }
            }
            break;
        case MotionEvent.ACTION_POINTER_UP:
            // Dragging goes on with the finger that stays down.
            int index = (event.getActionIndex() == 0) ? 1 : 0;
            // Resetting the reference point here stops the remaining finger from making the image
            // jump by the distance between the two fingers.
            mLastTouch.set(event.getX(index), event.getY(index));
            break;
        }
        // Every event is consumed so the view keeps getting the rest of the gesture.
        return true;
    }

    // ********************************************************************************
    // Layout

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new size refits the image and drops any zoom and pan.
        fitImage();
    }

    // ********************************************************************************
    // Private methods

    private void init() {
        mMatrix = new Matrix();
        mZoom = 1.0f;
        mLastTouch = new PointF();
        mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        // MATRIX makes ImageView draw with the matrix passed to setImageMatrix.
        setScaleType(ScaleType.MATRIX);
        mScaleGestureDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The zoom stays between the fitted size and MAX_ZOOM times it.
                float zoom = Math.max(1.0f, Math.min(MAX_ZOOM, mZoom * detector.getScaleFactor()));
                // factor is the step actually applied after clamping: at mZoom 3.5, a gesture
                // factor of 1.5 would give 5.25, which is clamped to 4, so the matrix is scaled by
                // 4 / 3.5, about 1.14.
                float factor = zoom / mZoom;
                mZoom = zoom;
                mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                keepImageInView();
                setImageMatrix(mMatrix);
                return true;
            }
        });
        // Only resets the matrix here; a real fit waits until the view has a size, in
        // onSizeChanged.
        fitImage();
    }

    /**
     * Scales the image to fit the view, centred, as FIT_CENTER does.
     */
    private void fitImage() {
        Drawable drawable = getDrawable();
        mMatrix.reset();
        mZoom = 1.0f;
        // Without an image, a laid-out view or a positive intrinsic size, the matrix stays the
        // identity.
        if (drawable != null && getWidth() > 0 && getHeight() > 0
                && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            RectF src = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            RectF dst = new RectF(0, 0, getWidth(), getHeight());
            // CENTER scales both axes by the smaller ratio and centres the image: a 2000x1000
            // image in a 1000x1500 view is scaled by 0.5 to 1000x500 and moved down 500.
            mMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        }
        setImageMatrix(mMatrix);
    }

    /**
     * An image smaller than the view is centred; a larger one cannot be dragged past its edges.
     */
    private void keepImageInView() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        // rect becomes the image's current bounds in view coordinates.
        mMatrix.mapRect(rect);
        mMatrix.postTranslate(correction(rect.left, rect.right, getWidth()), correction(rect.top, rect.bottom, getHeight()));
    }

    private float correction(float start, float end, int size) {
        // An image that fits along this axis is centred: size 1000 with the image spanning 100 to
        // 700 gives (1000 - 600) / 2 - 100 = 100, moving it to 200 to 800.
        if (end - start <= size) {
            return (size - (end - start)) / 2 - start;
        }
        // A larger image with a gap at the start is pulled back to 0, and one with a gap at the
        // end is pushed out to the far edge.
        if (start > 0) {
            return -start;
        }
        if (end < size) {
            return size - end;
        }
        // The image already covers the view along this axis, so no shift is needed.
        return 0;
    }
}
