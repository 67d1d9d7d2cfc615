/*
 * Base for the app's activities: it applies the stored language on creation, relaunches itself on
 * any resume that follows a pause, and cancels the upload-finished notification when a new intent
 * says it came from that notification. On destroy it walks the whole view tree, detaching
 * listeners, drawables and tags and removing children, then asks for garbage collection.
 */
package com.drarerex.android.idchecker;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.drarerex.android.idchecker.config.Notification;
import com.drarerex.android.idchecker.data.Extra;
import com.drarerex.android.idchecker.preference.UserPreferences;
import com.drarerex.android.idchecker.util.LocaleUtils;

public abstract class BaseActivity extends Activity {
	
	/**
	 * Set in onPause and never cleared here, so every resume after the first pause triggers
	 * refresh.
	 */
	protected boolean mHasPaused;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initWithLocale();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mHasPaused) {
			refresh();
		}
	}
	
	@Override
	protected void onNewIntent(final Intent intent) {
		if (intent.hasExtra(Extra.EXTRA_OPENED_FROM_NOTIFICATION)) {
			 ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(Notification.NOTIFICATION_UPLOAD_FINISHED);
		}
	}
	
	@Override
	protected void onPause() {
		mHasPaused = true;
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		unbindReferences();
		super.onDestroy();
	}
	
	protected void initWithLocale() {
		final UserPreferences userPreferences = new UserPreferences(this);
		final String language = userPreferences.getLanguage();
		// A null or empty stored language leaves the current locale untouched.
		if (!TextUtils.isEmpty(language)) {
			LocaleUtils.changeLocale(this, language);
		}
	}
	
	protected void refresh() {
		// Relaunching with the same intent before finishing gives a fresh instance that runs
		// onCreate again, and answers the screen that opened this one, as this one would have.
		startActivity(getIntent().addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
		finish();
	}
	
	protected void unbindReferences() {
		// Any failure during cleanup is swallowed so destruction still reaches super.onDestroy.
		try
		{
			ViewGroup view = (ViewGroup) getWindow().getDecorView().getRootView();
			unbindViewReferences(view);
			if (view instanceof ViewGroup) {
				unbindViewGroupReferences(view);
			}
			System.gc();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Depth-first: each child and its subtree are cleaned before this group removes all its
	 * children.
	 */
	protected void unbindViewGroupReferences(ViewGroup viewGroup) {
		int nrOfChildren = viewGroup.getChildCount();
		for (int i = 0; i < nrOfChildren; i++) {
			View view = viewGroup.getChildAt(i);
			unbindViewReferences(view);
			if (view instanceof ViewGroup) {
				unbindViewGroupReferences((ViewGroup) view);
			}
		}
		try {
			viewGroup.removeAllViews();
		}
		catch (Exception e) {
		}
	}  
	
	protected void unbindViewReferences(View view) {
		unbindViewCommonEventListeners(view);
		// Callbacks are cleared before the drawable is detached so it holds no reference back to
		// the view.
		Drawable drawable = view.getBackground();
		if(drawable!=null)
		{
			drawable.setCallback(null);
			view.setBackgroundDrawable(null);
		}
		if(view instanceof ImageView) {
			drawable = ((ImageView)view).getDrawable();
			if (drawable!=null) {
				drawable.setCallback(null);
				((ImageView)view).setImageDrawable(null);
			}
		}
		if (view.isDrawingCacheEnabled()) {
			view.destroyDrawingCache();
		}
		view.setTag(null);
	}
	
	/**
	 * Each setter has its own try so one throwing setter does not skip the rest; an AdapterView,
	 * for instance, throws on setOnClickListener.
	 */
	protected void unbindViewCommonEventListeners(View view) {
		try {
			view.setOnClickListener(null);
		} catch (Exception e) {}
		try {
			view.setOnCreateContextMenuListener(null);
		} catch (Exception e) {
		}
		try {
			view.setOnFocusChangeListener(null);
		} catch (Exception e) {
		}
		try {
			view.setOnKeyListener(null);
		} catch (Exception e) {
		}
		try {
			view.setOnLongClickListener(null);
		} catch (Exception e) {
		}
		try {
			view.setOnTouchListener(null);
		} catch (Exception e) {
		}
	}
}
