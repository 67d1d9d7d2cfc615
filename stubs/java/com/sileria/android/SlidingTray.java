/*
 * Stand-in for com.sileria.android.SlidingTray, part of an Android widget library that no package
 * registry serves. Written from its callers (DocumentReaderActivity,
 * DocumentReaderLandscapeActivity) and the layout activity_document_reader_landscape.
 */
package com.sileria.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * A tray along one edge of its parent, with a handle and a content child. Clicking the handle
 * opens the tray (the content shows between the edge and the handle) or closes it (only the
 * handle shows). Each change reports scroll started, scroll ended, then opened or closed.
 *
 * In the layout the handle is the first child and the content the second. The tray's own size
 * is wrap_content: along the opening direction it is the handle plus, when open, the content;
 * across it, a child that matches its parent makes the tray take the full width (TOP) or height
 * (LEFT) that its parent offers.
 */
public class SlidingTray extends ViewGroup {

    /** Opens from the left edge: content on the left, handle to its right. */
    public static final int LEFT = 0;

    /** Opens from the top edge: content on top, handle below it. */
    public static final int TOP = 3;

    private int mOrientation = TOP;
    private boolean mOpened;

    private View mHandle;
    private View mContent;

    private OnDrawerOpenListener mOnDrawerOpenListener;
    private OnDrawerCloseListener mOnDrawerCloseListener;
    private OnDrawerScrollListener mOnDrawerScrollListener;

    // ********************************************************************************
    // View constructors

    public SlidingTray(Context context) {
        super(context);
    }

    public SlidingTray(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlidingTray(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // ********************************************************************************
    // Public methods

    /**
     * LEFT or TOP: the edge the tray opens from.
     */
    public void setOrientation(int orientation) {
        mOrientation = orientation;
        requestLayout();
    }

    public void setOnDrawerOpenListener(OnDrawerOpenListener listener) {
        mOnDrawerOpenListener = listener;
    }

    public void setOnDrawerCloseListener(OnDrawerCloseListener listener) {
        mOnDrawerCloseListener = listener;
    }

    public void setOnDrawerScrollListener(OnDrawerScrollListener listener) {
        mOnDrawerScrollListener = listener;
    }

    // ********************************************************************************
    // View overrides

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mHandle = getChildAt(0);
        mContent = getChildAt(1);

        // starts closed
        mContent.setVisibility(View.GONE);
        mHandle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                toggle();
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        boolean vertical = mOrientation == TOP;
        int acrossSpec = vertical ? widthMeasureSpec : heightMeasureSpec;
        int along = 0;
        int across = 0;

        for (View child : new View[] { mContent, mHandle }) {
            if (child.getVisibility() != View.GONE) {
                measureChild(child, widthMeasureSpec, heightMeasureSpec);
                along += vertical ? child.getMeasuredHeight() : child.getMeasuredWidth();
                across = Math.max(across, vertical ? child.getMeasuredWidth() : child.getMeasuredHeight());
                if (fillsAcross(child, vertical) && MeasureSpec.getMode(acrossSpec) != MeasureSpec.UNSPECIFIED) {
                    across = MeasureSpec.getSize(acrossSpec);
                }
            }
        }

        setMeasuredDimension(resolveSize(vertical ? across : along, widthMeasureSpec),
                resolveSize(vertical ? along : across, heightMeasureSpec));

        // children that match the parent across the tray take its full breadth
        for (View child : new View[] { mContent, mHandle }) {
            if (child.getVisibility() != View.GONE && fillsAcross(child, vertical)) {
                int width = vertical ? getMeasuredWidth() : child.getMeasuredWidth();
                int height = vertical ? child.getMeasuredHeight() : getMeasuredHeight();
                child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        boolean vertical = mOrientation == TOP;
        int position = 0;

        // the content lies against the edge, the handle after it
        for (View child : new View[] { mContent, mHandle }) {
            if (child.getVisibility() != View.GONE) {
                int width = child.getMeasuredWidth();
                int height = child.getMeasuredHeight();
                if (vertical) {
                    child.layout(0, position, width, position + height);
                    position += height;
                } else {
                    child.layout(position, 0, position + width, height);
                    position += width;
                }
            }
        }
    }

    // ********************************************************************************
    // Private methods

    private static boolean fillsAcross(View child, boolean vertical) {
        LayoutParams lp = child.getLayoutParams();
        return (vertical ? lp.width : lp.height) == LayoutParams.MATCH_PARENT;
    }

    private void toggle() {
        if (mOnDrawerScrollListener != null) {
            mOnDrawerScrollListener.onScrollStarted();
        }

        mOpened = !mOpened;
        mContent.setVisibility(mOpened ? View.VISIBLE : View.GONE);

        if (mOnDrawerScrollListener != null) {
            mOnDrawerScrollListener.onScrollEnded();
        }

        if (mOpened) {
            if (mOnDrawerOpenListener != null) {
                mOnDrawerOpenListener.onDrawerOpened();
            }
        } else if (mOnDrawerCloseListener != null) {
            mOnDrawerCloseListener.onDrawerClosed();
        }
    }

    // ********************************************************************************
    // Listeners

    public interface OnDrawerOpenListener {
        void onDrawerOpened();
    }

    public interface OnDrawerCloseListener {
        void onDrawerClosed();
    }

    public interface OnDrawerScrollListener {
        void onScrollStarted();

        void onScrollEnded();
    }
}
