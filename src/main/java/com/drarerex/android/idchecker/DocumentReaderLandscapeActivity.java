/*
 * Runs a camera-based document reader screen that lays its toolbar, buttons, manual panel,
 * placeholder and loading dialog along either the bottom or the right edge, depending on the
 * selected document format. onCreate runs the inherited setup steps in a fixed order and stops
 * early if the activity is already finishing. adjustOrientation runs last and rewrites the layout
 * params and images of views the base class holds. onStart and onStop pair analytics tracking with
 * the activity's visible lifetime.
 */
package com.drarerex.android.idchecker;

import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.analytics.tracking.android.EasyTracker;
import com.drarerex.android.idchecker.data.DocumentSelection;
import com.drarerex.android.idchecker.util.KeyguardUtils;
import com.sileria.android.Kit;

public class DocumentReaderLandscapeActivity extends DocumentReaderActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Kit is initialised with the application context, not the activity, before the layout is
		// inflated.
		Kit.init(getApplicationContext());
		
		KeyguardUtils.disableKeyguard(this);
		
		setContentView(R.layout.activity_document_reader_landscape);
		
        init();
        
        initFromIntent();
        
        // isFinishing() turns true once finish() has been called, so if the intent handling ended
        // the activity, the camera, tilt and view setup below is skipped.
        if (isFinishing()) {
            return;
        }
        
        initCameraAutoFocusTrigger();
        
        initToolbarControl();
        
        initDocumentReaderControl();
        
        initTiltDetector();
        
        initTiltIndicatorView();
        
        initDocumentReaderView();
        
        initDocumentPlaceholder();
        
        initDocumentPreviewSnapshot();
        
        initButtons();
        
        initManualView();
        
        initLoadingView();
        
        initTurnDocumentAroundView();
        
        // Runs last, after all view setup, because it changes the layout params of the toolbar,
        // buttons, manual, placeholder and loading dialog; it also reads mDocumentSelection, which
        // must be set by this point.
        adjustOrientation();
	}
	
    @Override
    public void onStart() {
        super.onStart();
        // activityStart here and activityStop in onStop bracket each visible period of the screen
        // for Google Analytics.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }
    
	@Override
	protected void adjustOrientation() {
    	
    	// The branches mirror each other: a landscape-format document puts the toolbar along the
    	// bottom, and any other format puts it along the right edge with every width and height
    	// swapped and rotated button images.
    	if (mDocumentSelection.format == DocumentSelection.FORMAT_LANDSCAPE) {
    		
    		// Toolbar Controls
    		RelativeLayout.LayoutParams lpToolbar = (RelativeLayout.LayoutParams) mToolbarControl.getLayoutParams();
    		// RelativeLayout treats any non-zero value for an align-parent rule as set, and
    		// addRule adds to the rules already on these params without clearing the others.
    		lpToolbar.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
    		lpToolbar.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
    		lpToolbar.width = ViewGroup.LayoutParams.MATCH_PARENT;
    		// The bar spans the full width, and its thickness comes from toolbar_control_size.
    		lpToolbar.height = getResources().getDimensionPixelSize(R.dimen.toolbar_control_size);
    		mToolbarControl.setLayoutParams(lpToolbar);
    		mToolbarControl.setBackgroundResource(R.drawable.toolbar);
    		// The top and bottom padding dimens are applied vertically here; the other branch
    		// applies the same two values as left and right padding.
    		mToolbarControl.setPadding(0, getResources().getDimensionPixelSize(R.dimen.toolbar_control_padding_top), 0, getResources().getDimensionPixelSize(R.dimen.toolbar_control_padding_bottom));
    		// Toolbar Controls - Buttons
    		FrameLayout.LayoutParams lpButtonCancel = (FrameLayout.LayoutParams) mButtonCancel.getLayoutParams();
    		lpButtonCancel.width = getResources().getDimensionPixelSize(R.dimen.toolbar_button_width);
    		lpButtonCancel.height = getResources().getDimensionPixelSize(R.dimen.toolbar_button_height);
    		// Cancel and retake both sit at the left, so they overlap unless other code shows only
    		// one of them at a time.
    		lpButtonCancel.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
    		mButtonCancel.setLayoutParams(lpButtonCancel);
    		mButtonCancel.setImageResource(R.drawable.button_tb_cancel);
    		FrameLayout.LayoutParams lpButtonRetake = (FrameLayout.LayoutParams) mButtonRetake.getLayoutParams();
    		lpButtonRetake.width = getResources().getDimensionPixelSize(R.dimen.toolbar_button_width);
    		lpButtonRetake.height = getResources().getDimensionPixelSize(R.dimen.toolbar_button_height);
    		lpButtonRetake.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
    		mButtonRetake.setLayoutParams(lpButtonRetake);
    		mButtonRetake.setImageResource(R.drawable.button_tb_retake);
    		FrameLayout.LayoutParams lpButtonSave = (FrameLayout.LayoutParams) mButtonSave.getLayoutParams();
    		lpButtonSave.width = getResources().getDimensionPixelSize(R.dimen.toolbar_button_width);
    		lpButtonSave.height = getResources().getDimensionPixelSize(R.dimen.toolbar_button_height);
    		// Save sits at the opposite end of the bar from cancel and retake.
    		lpButtonSave.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
    		mButtonSave.setLayoutParams(lpButtonSave);
    		mButtonSave.setImageResource(R.drawable.button_tb_save);
    		// Manual
    		FrameLayout.LayoutParams lpManual = (FrameLayout.LayoutParams) mManualView.getLayoutParams();
    		lpManual.gravity = Gravity.CENTER_HORIZONTAL;
    		mManualView.setLayoutParams(lpManual);
    		// Orientation values differ between the two branches (3 here, 0 below) and go straight
    		// to the manual view.
    		mManualView.setOrientation(3);
    		ViewGroup.LayoutParams lpManualContent = ((ImageView) mManualView.findViewById(R.id.content)).getLayoutParams();
    		lpManualContent.width = ViewGroup.LayoutParams.MATCH_PARENT;
    		// The manual_content_width dimen sets this height because the panel runs across the
    		// screen here; the other branch uses it as a width.
    		lpManualContent.height = getResources().getDimensionPixelSize(R.dimen.manual_content_width);
    		((ImageView) mManualView.findViewById(R.id.content)).setLayoutParams(lpManualContent);
    		((ImageView) mManualView.findViewById(R.id.content)).setImageResource(R.drawable.manual_landscape_content);
    		ViewGroup.LayoutParams lpManualHandle = ((ImageView) mManualView.findViewById(R.id.handle)).getLayoutParams();
    		lpManualHandle.width = ViewGroup.LayoutParams.MATCH_PARENT;
    		lpManualHandle.height = getResources().getDimensionPixelSize(R.dimen.manual_handle_height);
    		((ImageView) mManualView.findViewById(R.id.handle)).setLayoutParams(lpManualHandle);
    		((ImageView) mManualView.findViewById(R.id.handle)).setImageResource(R.drawable.manual_landscape_handle);
    		// Document Placeholder
    		RelativeLayout.LayoutParams lpDocumentPlaceholder = (RelativeLayout.LayoutParams) mDocumentPlaceholder.getLayoutParams();
    		lpDocumentPlaceholder.addRule(RelativeLayout.LEFT_OF, -1);
    		// The placeholder is anchored above the view with id toolbar_control, so that id must
    		// stay on the toolbar in both layouts.
    		lpDocumentPlaceholder.addRule(RelativeLayout.ABOVE, R.id.toolbar_control);
    		mDocumentPlaceholder.setLayoutParams(lpDocumentPlaceholder);
    		mDocumentPlaceholder.setImageResource(R.drawable.doc_landscape_placeholder);
    		// Loading Dialog
    		mLoadingDialog.setFrameLoadingDimension( 
    				getResources().getDimensionPixelSize(R.dimen.loading_dialog_width),
    				getResources().getDimensionPixelSize(R.dimen.loading_dialog_height));
    	}
    	else {
    		
    		// Toolbar Controls
    		RelativeLayout.LayoutParams lpToolbar = (RelativeLayout.LayoutParams) mToolbarControl.getLayoutParams();
    		// Same rule pair as the landscape branch, with the values reversed.
    		lpToolbar.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
    		lpToolbar.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
    		// Example: if toolbar_control_size is 96 px, the bar here is 96 px wide at full
    		// height, where the landscape branch gives it full width and 96 px height.
    		lpToolbar.width = getResources().getDimensionPixelSize(R.dimen.toolbar_control_size);
    		lpToolbar.height = ViewGroup.LayoutParams.MATCH_PARENT;
    		mToolbarControl.setLayoutParams(lpToolbar);
    		mToolbarControl.setBackgroundResource(R.drawable.toolbar_landscape);
    		mToolbarControl.setPadding(getResources().getDimensionPixelSize(R.dimen.toolbar_control_padding_top), 0, getResources().getDimensionPixelSize(R.dimen.toolbar_control_padding_bottom), 0);
    		// Toolbar Controls - Buttons
    		FrameLayout.LayoutParams lpButtonCancel = (FrameLayout.LayoutParams) mButtonCancel.getLayoutParams();
    		// Width and height dimens are swapped. With a 120 px button width and 60 px height,
    		// each button is 60 by 120 here instead of 120 by 60.
    		lpButtonCancel.width = getResources().getDimensionPixelSize(R.dimen.toolbar_button_height);
    		lpButtonCancel.height = getResources().getDimensionPixelSize(R.dimen.toolbar_button_width);
    		// Cancel and retake sit at the bottom and save at the top of the vertical bar,
    		// matching the left and right ends of the horizontal one.
    		lpButtonCancel.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
    		mButtonCancel.setLayoutParams(lpButtonCancel);
    		mButtonCancel.setImageResource(R.drawable.button_tb_cancel_rotated);
    		FrameLayout.LayoutParams lpButtonRetake = (FrameLayout.LayoutParams) mButtonRetake.getLayoutParams();
    		lpButtonRetake.width = getResources().getDimensionPixelSize(R.dimen.toolbar_button_height);
    		lpButtonRetake.height = getResources().getDimensionPixelSize(R.dimen.toolbar_button_width);
    		lpButtonRetake.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
    		mButtonRetake.setLayoutParams(lpButtonRetake);
    		mButtonRetake.setImageResource(R.drawable.button_tb_retake_rotated);
    		FrameLayout.LayoutParams lpButtonSave = (FrameLayout.LayoutParams) mButtonSave.getLayoutParams();
    		lpButtonSave.width = getResources().getDimensionPixelSize(R.dimen.toolbar_button_height);
    		lpButtonSave.height = getResources().getDimensionPixelSize(R.dimen.toolbar_button_width);
    		lpButtonSave.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
    		mButtonSave.setLayoutParams(lpButtonSave);
    		mButtonSave.setImageResource(R.drawable.button_tb_save_rotated);
    		// Manual
    		FrameLayout.LayoutParams lpManual = (FrameLayout.LayoutParams) mManualView.getLayoutParams();
    		// The manual is centered vertically, because it lies along the side instead of across
    		// the top.
    		lpManual.gravity = Gravity.CENTER_VERTICAL;
    		mManualView.setLayoutParams(lpManual);
    		mManualView.setOrientation(0);
    		ViewGroup.LayoutParams lpManualContent = ((ImageView) mManualView.findViewById(R.id.content)).getLayoutParams();
    		lpManualContent.width = getResources().getDimensionPixelSize(R.dimen.manual_content_width);
    		lpManualContent.height = ViewGroup.LayoutParams.MATCH_PARENT;
    		((ImageView) mManualView.findViewById(R.id.content)).setLayoutParams(lpManualContent);
    		((ImageView) mManualView.findViewById(R.id.content)).setImageResource(R.drawable.manual_portrait_content_left);
    		ViewGroup.LayoutParams lpManualHandle = ((ImageView) mManualView.findViewById(R.id.handle)).getLayoutParams();
    		lpManualHandle.width = getResources().getDimensionPixelSize(R.dimen.manual_handle_height);
    		lpManualHandle.height = ViewGroup.LayoutParams.MATCH_PARENT;
    		((ImageView) mManualView.findViewById(R.id.handle)).setLayoutParams(lpManualHandle);
    		((ImageView) mManualView.findViewById(R.id.handle)).setImageResource(R.drawable.manual_portrait_handle_left);
    		// Document Placeholder
    		RelativeLayout.LayoutParams lpDocumentPlaceholder = (RelativeLayout.LayoutParams) mDocumentPlaceholder.getLayoutParams();
    		lpDocumentPlaceholder.addRule(RelativeLayout.ABOVE, -1);
    		// The placeholder is anchored left of the toolbar instead of above it. The same
    		// placeholder image is used in both branches.
    		lpDocumentPlaceholder.addRule(RelativeLayout.LEFT_OF, R.id.toolbar_control);
    		mDocumentPlaceholder.setLayoutParams(lpDocumentPlaceholder);
    		mDocumentPlaceholder.setImageResource(R.drawable.doc_landscape_placeholder);
    		// Loading Dialog
    		mLoadingDialog.setFrameLoadingDimension( 
    				getResources().getDimensionPixelSize(R.dimen.loading_dialog_height),
    				getResources().getDimensionPixelSize(R.dimen.loading_dialog_width));
    	}
	}

}
