/*
 * Shows a contact and info screen whose back button and text fields all send clicks to one
 * handler. The handler picks an action by view id: phone numbers open the dialer, email fields
 * start a plain-text send intent with a preset subject and body, and website fields open a
 * browser. All targets come from string resources.
 */
package com.drarerex.android.idchecker;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

public class InfoActivity extends BaseActivity implements View.OnClickListener {
	
	private ImageButton mButtonBack;
	private TextView mTextPhoneT;
	private TextView mTextPhoneF;
	private TextView mTextInfoEmail;
	private TextView mTextWebsiteNL;
	private TextView mTextWebsiteCOM;
	private TextView mTextHelpdeskEmail;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_info);
		
		initButtonBack();
		
		initTextFields();
	}

	@Override
	public void onClick(View view) {
		// Each case matches an id wired in initButtonBack or initTextFields; a view registered
		// here without a case does nothing.
		switch (view.getId()) {
		case R.id.button_back:
			finish();
			break;
		case R.id.text_phone_t:
			callPhone(getString(R.string.phone_t));
			break;
		case R.id.text_phone_f:
			callPhone(getString(R.string.phone_f));
			break;
		case R.id.text_info_email:
		{
			String email = getString(R.string.info_email);
			String subject = getString(R.string.mail_info_subject);
			String message = getString(R.string.mail_info_message);
			sendMail(email, subject, message);
			break;
		}
		case R.id.text_website_nl:
			visitWebsite(getString(R.string.website_nl));
			break;
		case R.id.text_website_com:
			visitWebsite(getString(R.string.website_com));
			break;
		case R.id.text_helpdesk_email:
		{
			String email = getString(R.string.helpdesk_email);
			String subject = getString(R.string.mail_helpdesk_subject);
			String message = getString(R.string.mail_helpdesk_message);
			sendMail(email, subject, message);
			break;
		}
		default:
		}
	}

	@Override
	protected void refresh() {
		// Nothing to do
	}
	
	// Private methods
	
	private void initButtonBack() {
		mButtonBack = (ImageButton) findViewById(R.id.button_back);
		mButtonBack.setOnClickListener(this);
	}
	
	private void initTextFields() {
		mTextPhoneT = (TextView) findViewById(R.id.text_phone_t);
		mTextPhoneF = (TextView) findViewById(R.id.text_phone_f);
		mTextInfoEmail = (TextView) findViewById(R.id.text_info_email);
		mTextWebsiteNL = (TextView) findViewById(R.id.text_website_nl);
		mTextWebsiteCOM = (TextView) findViewById(R.id.text_website_com);
		mTextHelpdeskEmail = (TextView) findViewById(R.id.text_helpdesk_email);
		
		mTextPhoneT.setOnClickListener(this);
		mTextPhoneF.setOnClickListener(this);
		mTextInfoEmail.setOnClickListener(this);
		mTextWebsiteNL.setOnClickListener(this);
		mTextWebsiteCOM.setOnClickListener(this);
		// Every field is registered with this activity as its click listener, so onClick receives
		// all taps.
		mTextHelpdeskEmail.setOnClickListener(this);		
	}
	
	private void callPhone(String phoneNumber) {
		// ACTION_DIAL only fills in the dialer with the number; the user still has to place the
		// call.
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
		startActivity(intent);
	}
	
    private void sendMail(String email, String subject, String message) {
    	Intent intent = new Intent(Intent.ACTION_SEND);
    	intent.setType("text/plain");
    	// EXTRA_EMAIL must be a String array, even for one recipient.
    	intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
    	intent.putExtra(Intent.EXTRA_SUBJECT, subject);
    	intent.putExtra(Intent.EXTRA_TEXT, message);
    	startActivity(intent);
    }
	
	private void visitWebsite(String address) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + address));
		startActivity(intent);
	}
}
