/*
 * Inflates a popup layout into itself and, when shown, makes it visible and fades it from opaque
 * to transparent over two seconds, then hides it. show and hide keep mIsShowing and the visibility
 * in step and tell an optional TurnDocumentAroundListener after each change. The animation objects
 * exist only between show and the next hide, which cancels and releases them.
 */
package com.drarerex.android.idchecker.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.RelativeLayout;

import com.drarerex.android.idchecker.R;

public class TurnDocumentAroundView extends RelativeLayout {
	
	private TurnDocumentAroundListener mTurnDocumentAroundListener;
	private AlphaAnimation mAlphaAnimation;
	private AnimationSet mAnimationSet;
	
	/**
	 * True from show until hide; read by isShowing.
	 */
	private boolean mIsShowing;

	// ********************************************************************************
	// View constructors
	
	public TurnDocumentAroundView(Context context) {
		super(context);
		init();
	}

	public TurnDocumentAroundView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TurnDocumentAroundView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	// ********************************************************************************
	// Public methods
	
	public boolean isShowing() {
		return mIsShowing;
	}
	
	public void show() {
		
		mIsShowing = true;
		setVisibility(View.VISIBLE);

		// Alpha goes from 1 to 0 over 2000 milliseconds, so the view is fully transparent just as
		// hide sets it GONE.
		mAlphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        mAlphaAnimation.setDuration(2000);

		mAnimationSet = new AnimationSet(true);
		mAnimationSet.addAnimation(mAlphaAnimation);
		mAnimationSet.setAnimationListener(new Animation.AnimationListener() {
        	
            @Override
            public void onAnimationStart(Animation animation) {}
            
            @Override
            public void onAnimationRepeat(Animation animation) {}
            
            @Override
            public void onAnimationEnd(Animation animation) {
            	// The end of the fade hides the view, so one show leads to one hide with no action
            	// from the caller.
            	hide();
            }
        });
		startAnimation(mAnimationSet);
		
		if (mTurnDocumentAroundListener != null) {
			// Called after the animation starts, so the listener sees the view already visible.
			mTurnDocumentAroundListener.onTurnDocumentAroundShown(this);
		}
	}
	
	public void hide() {
		
		if (mAnimationSet != null) {
			// The listener is removed first because cancelling can report the animation as ended,
			// which would call hide again from inside itself.
			mAnimationSet.setAnimationListener(null);
			mAlphaAnimation.cancel();
			mAnimationSet.cancel();
			clearAnimation();
	
			mAlphaAnimation = null;
			mAnimationSet = null;
		}
		// Runs even when nothing was shown, so hide always leaves the view GONE and reports it
		// hidden.
		setVisibility(View.GONE);
		
		mIsShowing = false;
		
		if (mTurnDocumentAroundListener != null) {
			mTurnDocumentAroundListener.onTurnDocumentAroundHidden(this);
		}
	}
	
	public void setTurnDocumentAroundListener(TurnDocumentAroundListener turnDocumentAroundListener) {
		mTurnDocumentAroundListener = turnDocumentAroundListener;
	}
	
	// ********************************************************************************
	// Private methods
	
	private void init() {
		LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.view_popup_turn_document_around, this);
	}
	
	// ********************************************************************************
	// Public interfaces
	
	public interface TurnDocumentAroundListener {
		public void onTurnDocumentAroundHidden(TurnDocumentAroundView turnDocumentAroundView);
		public void onTurnDocumentAroundShown(TurnDocumentAroundView turnDocumentAroundView);
	}
}
