package com.drarerex.android.idchecker.view;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView whose text is turned a quarter turn: read top to bottom when topDown (the default),
 * bottom to top otherwise. Width and height are swapped when measured.
 */
public class VerticalTextView extends TextView {

    private boolean mTopDown;

    // ********************************************************************************
    // View constructors

    public VerticalTextView(Context context) {
        super(context);
        mTopDown = true;
    }

    public VerticalTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTopDown = true;
    }

    public VerticalTextView(Context context, AttributeSet attrs, int defStyle) {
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
        drawTurned(this, canvas, mTopDown);
    }

    /**
     * Draws the text of a view measured as above, turned a quarter turn. VerticalEditText draws
     * through it too.
     */
    static void drawTurned(TextView view, Canvas canvas, boolean topDown) {
        Layout layout = view.getLayout();
        if (layout == null) {
            return;
        }
        int color = view.getCurrentTextColor();
        if (view.getText().length() == 0 && view.getHint() != null) {
            // An empty field shows its hint, which TextView keeps in a layout of its own.
            layout = new StaticLayout(view.getHint(), view.getPaint(), layout.getWidth(), layout.getAlignment(), 1f, 0f, false);
            color = view.getCurrentHintTextColor();
        }
        TextPaint textPaint = view.getPaint();
        textPaint.setColor(color);
        textPaint.drawableState = view.getDrawableState();

        canvas.save();
        if (topDown) {
            canvas.translate(view.getWidth(), 0);
            canvas.rotate(90);
        } else {
            canvas.translate(0, view.getHeight());
            canvas.rotate(-90);
        }
        canvas.translate(view.getCompoundPaddingLeft(), view.getExtendedPaddingTop());
        layout.draw(canvas);
        canvas.restore();
    }
}
