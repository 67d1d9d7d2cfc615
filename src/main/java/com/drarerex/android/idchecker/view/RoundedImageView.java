/*
 * Clips the drawn image to a rounded rectangle the size of the whole view. onDraw rebuilds one
 * reused path from the current size and radius before each draw, and setRoundedPixels only stores
 * the radius and asks for a redraw, so the clip follows resizes without extra handling.
 */
package com.drarerex.android.idchecker.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose image is clipped to a rectangle with rounded corners.
 */
public class RoundedImageView extends ImageView {

    /**
     * Zero or a negative value skips the clip, and ImageView draws as usual.
     */
    private int mRoundedPixels;
    /**
     * The path and rectangle are reused on every draw so onDraw allocates nothing; init creates
     * them before any draw can happen.
     */
    private Path mClipPath;
    private RectF mClipRect;

    // ********************************************************************************
    // View constructors

    public RoundedImageView(Context context) {
        super(context);
        init();
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    // ********************************************************************************
    // Public methods

    /**
     * Corner radius in pixels; 0 draws square corners.
     */
    public void setRoundedPixels(int roundedPixels) {
        mRoundedPixels = roundedPixels;
        invalidate();
    }

    // ********************************************************************************
    // Drawing

    @Override
    protected void onDraw(Canvas canvas) {
        if (mRoundedPixels > 0) {
            // The rectangle is rebuilt on each draw from the current size, so a resize needs no
            // extra step.
            mClipRect.set(0, 0, getWidth(), getHeight());
            mClipPath.reset();
            mClipPath.addRoundRect(mClipRect, mRoundedPixels, mRoundedPixels, Path.Direction.CW);
            // save and restore bracket the clip so it is removed again once the image is drawn.
            canvas.save();
            canvas.clipPath(mClipPath);
            super.onDraw(canvas);
            canvas.restore();
        } else {
            super.onDraw(canvas);
        }
    }

    // ********************************************************************************
    // Private methods

    private void init() {
        mRoundedPixels = 0;
        mClipPath = new Path();
        mClipRect = new RectF();
    }
}
