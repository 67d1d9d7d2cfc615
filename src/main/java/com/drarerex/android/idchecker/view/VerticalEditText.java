package com.drarerex.android.idchecker.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * EditText whose text is turned a quarter turn: read top to bottom when topDown (the default),
 * bottom to top otherwise. Width and height are swapped when measured.
 */
public class VerticalEditText extends EditText {

    private boolean mTopDown;

    // ********************************************************************************
    // View constructors

    public VerticalEditText(Context context) {
        super(context);
        mTopDown = true;
    }

    public VerticalEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTopDown = true;
    }

    public VerticalEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTopDown = true;
    }

    // ********************************************************************************
    // Public methods

    public void setTopDown(boolean topDown) {
        mTopDown = topDown;
        invalidate();
    }

    // ********************************************************************************
    // Measuring and drawing

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The text is laid out horizontally in the height given, then the sizes are swapped.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        VerticalTextView.drawTurned(this, canvas, mTopDown);
    }
}
