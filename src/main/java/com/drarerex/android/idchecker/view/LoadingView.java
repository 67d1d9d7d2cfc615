package com.drarerex.android.idchecker.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.drarerex.android.idchecker.R;

/**
 * Overlay shown while a picture is being saved or data is sent: a centred frame with a spinner.
 * The screens show and hide it with setVisibility.
 */
public class LoadingView extends RelativeLayout {

    private View mFrameLoading;

    // ********************************************************************************
    // View constructors

    public LoadingView(Context context) {
        super(context);
        init();
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    // ********************************************************************************
    // Public methods

    /**
     * Sizes the centred frame; the landscape screens pass the sizes swapped when turned.
     */
    public void setFrameLoadingDimension(int width, int height) {
        ViewGroup.LayoutParams layoutParams = mFrameLoading.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        mFrameLoading.setLayoutParams(layoutParams);
    }

    // ********************************************************************************
    // Private methods

    private void init() {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as root adds the frame as a child of this view.
        layoutInflater.inflate(R.layout.view_loading_dialog, this);

        mFrameLoading = findViewById(R.id.frame_loading);

        // While shown it takes the touches, so the screen below cannot be used.
        setClickable(true);
    }
}
