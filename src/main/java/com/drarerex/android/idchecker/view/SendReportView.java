/*
 * Inflates a popup layout into this RelativeLayout and reports the typed email address to one
 * SendReportListener. It does so either when the send button is clicked or when the keyboard's
 * Done action fires on the address field. Both paths go through notifySendReportListener, which
 * reads the text at that moment, so the listener may be set or replaced any time before a
 * submission.
 */
package com.drarerex.android.idchecker.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarerex.android.idchecker.R;

public class SendReportView extends RelativeLayout implements View.OnClickListener, TextView.OnEditorActionListener {

	private EditText mTextEmailAddress;
	private ImageButton mButtonSendReport;
	/**
	 * Optional; while null, submissions are read and then dropped.
	 */
	private SendReportListener mSendReportListener;
	
	// ********************************************************************************
	// View constructors
	
	public SendReportView(Context context) {
		super(context);
		init();
	}

	public SendReportView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SendReportView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	// ********************************************************************************
	// Public methods
	
	@Override
	public void onClick(View v) {
		// Only the send button is given this listener in init, so any other id falls through with
		// no effect.
		switch(v.getId()) {
		case R.id.button_send_report:
			notifySendReportListener();
			break;
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

		// Returning false for actions other than Done leaves them to the field's default handling;
		// only Done is consumed.
		boolean handled = false;

		if (actionId == EditorInfo.IME_ACTION_DONE) {
			notifySendReportListener();
			handled = true;
		}

		return handled;
	}
	
	public void focus() {
		mTextEmailAddress.requestFocus();
	}
	
	public void setSendReportListener(SendReportListener sendReportListener) {
		mSendReportListener = sendReportListener;
	}
	
	// ********************************************************************************
	// Private methods
	
	private void init() {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as the root attaches the inflated children to this layout, so the lookups
        // below search this view's own hierarchy.
        View view = layoutInflater.inflate(R.layout.view_popup_send_report, this);
		
		mTextEmailAddress = (EditText)view.findViewById(R.id.text_email_address);
		mButtonSendReport = (ImageButton)view.findViewById(R.id.button_send_report);
		
		mTextEmailAddress.setOnEditorActionListener(this);
		mButtonSendReport.setOnClickListener(this);
	}

	private void notifySendReportListener() {
		// The text is passed on as typed with no checks, so an empty field yields an empty string.
		String emailAddress = mTextEmailAddress.getText().toString();
		
		if (mSendReportListener != null) {
			mSendReportListener.onEmailAddressSubmitted(emailAddress);
		}
	}

	// ********************************************************************************
	// Public interfaces
	
	public interface SendReportListener {
		public void onEmailAddressSubmitted(String emailAddress);
	}
}
