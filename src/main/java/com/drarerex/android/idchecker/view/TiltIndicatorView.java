/*
 * Shows a centered ImageView whose drawable swaps between a tilted and a not-tilted image as a
 * TiltDetector reports status. Each constructor creates its own detector and registers this view
 * with it, then builds the image with default drawables and a size from dimension resources.
 * setTiltDetector registers the view with another detector. The image shows the tilted drawable
 * until the first status arrives, and destroy unregisters the view and drops both the detector and
 * the image.
 */
package com.drarerex.android.idchecker.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.drarerex.android.idchecker.R;

public class TiltIndicatorView extends RelativeLayout implements TiltDetector.TiltDetectorListener {

	private static final int DEFAULT_DRAWABLE_RESOURCE_TILTED = R.drawable.tilt_indicator_tilted;
	private static final int DEFAULT_DRAWABLE_RESOURCE_NOT_TILTED = R.drawable.tilt_indicator_not_tilted;

	private ImageView mImageIndicator;
	/**
	 * Resource ids are read at each callback, so the setters change the image from the next status
	 * on.
	 */
	private int mDrawableResourceTilted;
	private int mDrawableResourceNotTilted;
	private int mDrawableWidth;
	private int mDrawableHeight;
	
	private TiltDetector mTiltDetector;
	
	// ********************************************************************************
	// View constructors
	
	public TiltIndicatorView(Context context) {
		super(context);
		initTiltDetector();
		initImageIndicator();
	}

	public TiltIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initTiltDetector();
		initImageIndicator();
	}

	public TiltIndicatorView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initTiltDetector();
		initImageIndicator();
	}
	
	// ********************************************************************************
	// Public methods
	
	@Override
	public void onTiltStatusReturned(boolean isTilted) {

		// Null after destroy, so a late callback does nothing.
		if (mImageIndicator != null) {
			
			if (isTilted) {
				// The drawable is loaded again on every status, even when it is unchanged.
				mImageIndicator.setImageDrawable(getContext().getResources().getDrawable(mDrawableResourceTilted));
			} else {
				mImageIndicator.setImageDrawable(getContext().getResources().getDrawable(mDrawableResourceNotTilted));
			}
		}
	}
	
	public void destroy() {
		
		mTiltDetector.unregisterTiltDetectorListener(this);
		mTiltDetector = null;
		mImageIndicator = null;
	}
	
	/**
	 * Registers this view with the given detector; that detector's duplicate check stops a second
	 * registration with the same one.
	 */
	public void setTiltDetector(TiltDetector tiltDetector) {
		mTiltDetector = tiltDetector;
		mTiltDetector.registerTiltDetectorListener(this);
	}
	
	public void setDrawableResourceTilted(int resourceId) {
		mDrawableResourceTilted = resourceId;
	}
	
	public void setDrawableResourceNotTilted(int resourceId) {
		mDrawableResourceNotTilted = resourceId;
	}
	
	public void setDrawableWidth(int width) {
		mDrawableWidth = width;
	}
	
	public void setDrawableHeight(int height) {
		mDrawableHeight = height;
	}
	
	// ********************************************************************************
	// Private methods
	
	private void initTiltDetector() {
		mTiltDetector = new TiltDetector(getContext());
		mTiltDetector.registerTiltDetectorListener(this);
	}

	private void initImageIndicator() {

		DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
		
		mDrawableResourceTilted = DEFAULT_DRAWABLE_RESOURCE_TILTED;
		mDrawableResourceNotTilted = DEFAULT_DRAWABLE_RESOURCE_NOT_TILTED;
		// The dimension value from resources is passed through applyDimension with
		// COMPLEX_UNIT_DIP and the display metrics, then truncated to int for the layout params.
		mDrawableWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, getContext().getResources().getDimension(R.dimen.tilt_detector_drawable_width), dm);
		mDrawableHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, getContext().getResources().getDimension(R.dimen.tilt_detector_drawable_height), dm);
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(mDrawableWidth, mDrawableHeight);
		// Centers the image in this layout at the computed size.
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		mImageIndicator = new ImageView(getContext());
		mImageIndicator.setImageDrawable(getContext().getResources().getDrawable(mDrawableResourceTilted));
		mImageIndicator.setLayoutParams(params);
		
		addView(mImageIndicator);
	}
}
