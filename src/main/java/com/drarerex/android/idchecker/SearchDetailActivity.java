/*
 * Shows the details of one search result, which arrives in the intent as a parcelable Search, and
 * lets the user record a yes/no validation of the person or request a report. onCreate looks up
 * the views, sets click listeners and fills the views from mSearch. Button clicks go through
 * onClick to confirmation dialogs, which start a ValidatePersonTask or a SendReportTask. Both
 * tasks report back through onTaskFinished, which picks the result handler by task id. One field
 * holds each kind of task, and starting a new one cancels the previous one.
 */
package com.drarerex.android.idchecker;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.drarerex.android.idchecker.constant.AdministrativeResult;
import com.drarerex.android.idchecker.data.Extra;
import com.drarerex.android.idchecker.data.Search;
import com.drarerex.android.idchecker.data.SendReport;
import com.drarerex.android.idchecker.data.ValidatePerson;
import com.drarerex.android.idchecker.preference.UserPreferences;
import com.drarerex.android.idchecker.task.BaseTask;
import com.drarerex.android.idchecker.task.SendReportTask;
import com.drarerex.android.idchecker.task.TaskListener;
import com.drarerex.android.idchecker.task.ValidatePersonTask;
import com.drarerex.android.idchecker.util.SoftKeyboardUtils;
import com.drarerex.android.idchecker.view.PhotoZoomDialog;
import com.drarerex.android.idchecker.view.SendReportView;

import java.io.File;
import java.io.FileInputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class SearchDetailActivity extends BaseActivity implements
		View.OnClickListener, SendReportView.SendReportListener, TaskListener {
	public static final String ACTION_VALIDATE_PERSON = "ACTION_VALIDATE_PERSON";

	private static final int REQUEST_VALIDATE_PERSON = 1;

	private UserPreferences mUserPreferences;
	private Search mSearch;
	private TextView mTextValueName;
	private TextView mTextValueDOB;
	private TextView mTextValueValidDate;
	private TextView mTextValueCheckDate;
	private TextView mTextValueStatus;
	private ImageButton mButtonBack;
	private ImageView mImagePassphoto;
	private ImageButton mButtonValidatePerson;
	private ImageButton mButtonSendReport;
	private SendReportView mPopupSendReport;
	private PhotoZoomDialog mPhotoZoomDialog;
	private SendReportTask mSendReportTask;
	
	
	private ValidatePersonTask mValidatePersonTask;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before the init steps below, which look up views with
		// findViewById, and mSearch must be read from the intent before assignSearchValuesToViews
		// uses it.
		setContentView(R.layout.activity_search_detail);

		// init user preferences
		initUserPreferences();
		
		// init parameters from intent
		initFromIntent();
		
		// init back button
		initButtonBack();
		
		// init views
		initViews();
	
		// init buttons
		initButtonValidatePerson();
		initButtonSendReport();
		
		// init send report views
		initSendReportView();
		
		// show search values on the views
		assignSearchValuesToViews();
	}

	@Override
	public void onBackPressed() {
		// While the send-report popup is showing, the first back press only hides it and a second
		// press finishes the screen.
		if(mPopupSendReport != null && mPopupSendReport.getVisibility() == View.VISIBLE) {
			mPopupSendReport.setVisibility(View.GONE);
		} else {
			finish();
		}
	}
	
	@Override
	public void onClick(View v) {
		// Only these three view ids are handled; clicks from any other view are ignored.
		switch(v.getId()) {
		case R.id.button_back:
			finish();
			break;
		case R.id.button_prompt_validate_person:
			promptValidatePerson();
			break;
		case R.id.button_prompt_send_report:
			promptSendReport();
			break;
		}
	}

	@Override
	public void onEmailAddressSubmitted(String emailAddress) {
		// Called by the send-report popup with the address the user typed there.
		sendReport(emailAddress);
	}

	@Override
	public void onTaskFinished(BaseTask task) {
		// This activity listens to both kinds of task, so the task id decides which cast and which
		// handler apply.
		if(task.getTaskId().equals(ValidatePersonTask.TASK_ID)) {
			ValidatePerson result = ((ValidatePersonTask) task).getValidatePerson();
			handleValidatePerson(result);
		} else if(task.getTaskId().equals(SendReportTask.TASK_ID)) {
			SendReport result = ((SendReportTask) task).getSendReport();
			handleSendReport(result);
		}
	}
	
	public void sendReport(String emailAddress) {
		// A blank or null address and a missing client reference are each replaced by the literal
		// "empty". For example, address "  " and clientRefField "" lead to sendReport("empty",
		// mobileId, "empty"). The No button in promptSendReport passes null here.
		String referenceNumber = "empty";
		
		if(emailAddress == null || emailAddress.trim().length() == 0) {
			emailAddress = "empty";
		}
		if(mSearch.clientRefField != null && mSearch.clientRefField.length() > 0) {
			referenceNumber = mSearch.clientRefField;
		}
		sendReport(referenceNumber, String.valueOf(mUserPreferences.getMobileId()), emailAddress);
	}
	
	public void sendReport(String referenceNumber, String mobileUserId, String emailAddress) {
		// A send that is still running is cancelled and unhooked before it is replaced, so only
		// the newest request's result reaches handleSendReport.
		if(mSendReportTask != null) {
			mSendReportTask.cancel(true);
			mSendReportTask.clearListeners();
			mSendReportTask = null;
		}
		
		// The argument order is reference number, mobile user id, email, which differs from
		// validatePerson.
		mSendReportTask = new SendReportTask(referenceNumber, mobileUserId, emailAddress);
		mSendReportTask.registerListener(this);
		mSendReportTask.execute();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the validate-person request code is handled; other request codes are ignored.
		switch(requestCode) {
		case REQUEST_VALIDATE_PERSON:
			handleResultRequestValidatePerson(resultCode, data);
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		// A running request still reaches the service, but its result no longer reaches this
		// screen.
		if(mValidatePersonTask != null) {
			// A running request still reaches the service, but its result no longer reaches this
			// screen.
			mValidatePersonTask.clearListeners();
		}
		if(mSendReportTask != null) {
			mSendReportTask.clearListeners();
		}
		if(mUserPreferences != null) {
			mUserPreferences.destroy();
			mUserPreferences = null;
		}
		if(mPhotoZoomDialog != null) {
			// Any exception from tearing down the zoom dialog is swallowed so that super.onDestroy
			// still runs.
			try {
				mPhotoZoomDialog.destroy();
				mPhotoZoomDialog.dismiss();
			} catch (Exception e) {
				// do nothing
			}
		}
		super.onDestroy();
	}
	
	/**
	 * yesNo is the string "true" or "false" from promptValidatePerson. As with sending, a running
	 * validation is cancelled and unhooked before the new one starts.
	 */
	public void validatePerson(String mobileUserId, String referenceNumber, String yesNo) {
		if(mValidatePersonTask != null) {
			mValidatePersonTask.cancel(true);
			mValidatePersonTask.clearListeners();
			mValidatePersonTask = null;
		}
		
		mValidatePersonTask = new ValidatePersonTask(mobileUserId, referenceNumber, yesNo);
		mValidatePersonTask.registerListener(this);
		mValidatePersonTask.execute();
	}
	
	private void initUserPreferences() {
		mUserPreferences = new UserPreferences(this);
	}
	
	private void initFromIntent() {
		// The starting intent must carry extras. SearchResultActivity puts the Search under
		// EXTRA_SEARCH.
		mSearch = (Search) getIntent().getExtras().getParcelable(Extra.EXTRA_SEARCH);
	}
	
	private void initButtonBack() {
		mButtonBack = (ImageButton) findViewById(R.id.button_back);
		mButtonBack.setOnClickListener(this);
	}
	
	private void initViews() {
		mTextValueName = (TextView) findViewById(R.id.text_value_name);
		mTextValueDOB = (TextView) findViewById(R.id.text_value_dob);
		mTextValueValidDate = (TextView) findViewById(R.id.text_value_valid_date);
		mTextValueCheckDate = (TextView) findViewById(R.id.text_value_check_date);
		mTextValueStatus = (TextView) findViewById(R.id.text_value_status);
		mImagePassphoto = (ImageView) findViewById(R.id.image_passphoto);
	}
	
	private void initButtonValidatePerson() {
		mButtonValidatePerson = (ImageButton) findViewById(R.id.button_prompt_validate_person);
		mButtonValidatePerson.setOnClickListener(this);
	}
	
	private void initButtonSendReport() {
		mButtonSendReport = (ImageButton) findViewById(R.id.button_prompt_send_report);
		mButtonSendReport.setOnClickListener(this);
	}
	
	private void initSendReportView() {
		mPopupSendReport = (SendReportView) findViewById(R.id.send_report);
		mPopupSendReport.setSendReportListener(this);
	}
	
	private void assignSearchValuesToViews() {
		// Nothing is filled in when mSearch is null, so the views keep their layout defaults.
		if(mSearch != null) {
			mTextValueName.setText(mSearch.fullNameField);
			
			// format date
			DateFormat sdfIn = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			// Timestamps are cut to the date. For example, "1980-05-17T00:00:00" parses and is
			// shown as "1980-05-17". Both formats use the same default time zone, so the day does
			// not shift. Each field has its own try, so one unparseable date leaves only that view
			// unchanged.
			DateFormat sdfOut = new SimpleDateFormat("yyyy-MM-dd");
			try {
				mTextValueDOB.setText(sdfOut.format(sdfIn.parse(mSearch.dateOfBirthField)));
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				mTextValueValidDate.setText(sdfOut.format(sdfIn.parse(mSearch.expirarydateField)));
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				mTextValueCheckDate.setText(sdfOut.format(sdfIn.parse(mSearch.dateCheckedField)));
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The status text comes from the result code. CheckOk and Expert_Approved are coloured
			// with status_ok. Reject, wait-for-document-expert, CheckNOk and Expert_NotApproved
			// get status_nok. Any other code keeps the layout's colour.
			mTextValueStatus.setText(AdministrativeResult.getString(this, mSearch.adminstrativeResultField));
			
			// set color to green or red
			if(mSearch.adminstrativeResultField.equals(AdministrativeResult.ER_Adm_CheckOk) || mSearch.adminstrativeResultField.equals(AdministrativeResult.ER_Expert_Approved)) {
				mTextValueStatus.setTextColor(getResources().getColor(R.color.status_ok));
			} else if (mSearch.adminstrativeResultField.equals(AdministrativeResult.Er_Reject) || mSearch.adminstrativeResultField.equals(AdministrativeResult.ER_Wait_For_DocumentExpert)) {
				mTextValueStatus.setTextColor(getResources().getColor(R.color.status_nok));
			} else if (mSearch.adminstrativeResultField.equals(AdministrativeResult.ER_Adm_CheckNOk) || mSearch.adminstrativeResultField.equals(AdministrativeResult.ER_Expert_NotApproved)) {
				mTextValueStatus.setTextColor(getResources().getColor(R.color.status_nok));
			}
			
			// display local photo
			try {
				// passPhotoField is opened as a local file path. If opening throws, the image
				// stays empty and no zoom listener is attached.
				File file = new File(mSearch.passPhotoField);
				FileInputStream fis = new FileInputStream(file);
				mImagePassphoto.setImageBitmap(BitmapFactory.decodeFileDescriptor(fis.getFD()));
				mImagePassphoto.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Each tap builds a fresh dialog and stores it in mPhotoZoomDialog, so
						// onDestroy tears down only the most recent one.
						mPhotoZoomDialog = new PhotoZoomDialog(SearchDetailActivity.this);
						// A fully transparent window background leaves only the zoomed photo
						// visible.
						mPhotoZoomDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
						mPhotoZoomDialog.setBitmapPath(mSearch.passPhotoField);
						mPhotoZoomDialog.show();
					}
				});
				// The stream can be closed once decoding is done, because the zoom dialog loads
				// the image again from the path.
				fis.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}	
	
	private void redirectValidatePerson() {
		Intent intent = new Intent(this, ValidatePersonActivity.class);
		intent.putExtra(Extra.EXTRA_SEARCH, mSearch);
		startActivityForResult(intent, REQUEST_VALIDATE_PERSON);
	}
	
	private void promptValidatePerson() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Yes and No both start a validation, passing "true" or "false" respectively. Closing the
		// dialog any other way sends nothing.
		builder.setTitle(R.string.app_name).setMessage(R.string.text_prompt_validate_person_text);
        builder.setPositiveButton(R.string.button_yes_text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	validatePerson(String.valueOf(mUserPreferences.getMobileId()), mSearch.clientRefField, "true");
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.button_no_text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	validatePerson(String.valueOf(mUserPreferences.getMobileId()), mSearch.clientRefField, "false");
                dialog.dismiss();
            }
        });
        builder.create().show();
	}
	
	private void promptSendReport() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Yes slides in the popup so the user can enter another address. No sends straight away
		// with a null address, which sendReport turns into "empty".
		builder.setMessage(getString(R.string.notification_use_other_email));
		builder.setPositiveButton(getString(R.string.button_yes_text), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
				// do prepare to slide in
				TranslateAnimation t = new TranslateAnimation(
		                0, 0, getResources().getDisplayMetrics().heightPixels, 0);
		        // The popup starts one full screen height below its place and slides up to it over
		        // 300 ms.
		        t.setDuration(300);
		        AnimationSet as = new AnimationSet(true);
		        as.addAnimation(t);
		        
		        // pop up the soft keyboard
		        as.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						// nothing to do here
					}
					@Override
					public void onAnimationRepeat(Animation animation) {
						// nothing to do here
					}
					@Override
					public void onAnimationEnd(Animation animation) {
						// The keyboard opens only once the slide has ended, when the popup's field
						// is in place.
						SoftKeyboardUtils.openSoftKeyboard(SearchDetailActivity.this);
					}
				});
				
				// finally, show the send report view
		        mPopupSendReport.setVisibility(View.VISIBLE);
		        // The popup is made visible and focused before the animation starts, so the slide
		        // is drawn and the input already has focus.
		        mPopupSendReport.focus();
		        mPopupSendReport.startAnimation(as);
			}
		});
		builder.setNegativeButton(getString(R.string.button_no_text), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				sendReport(null);
			}
		});
		builder.create().show();
	}

	
	private void handleResultRequestValidatePerson(int resultCode, Intent data) {
		switch(resultCode) {
		case RESULT_OK:
			data.getExtras();
			break;
		}
	}
	
	private void handleValidatePerson(final ValidatePerson result) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	// The message is the success text, or else the server's ErrorMessage when it is non-empty,
    	// or else the generic failure text.
    	if(result.SuccesFull) {
    		builder.setTitle(R.string.app_name).setMessage(R.string.notification_successful_validation);
    	} else {
    		if(!TextUtils.isEmpty(result.ErrorMessage)) {
    			builder.setTitle(R.string.app_name).setMessage(result.ErrorMessage);
    		} else {
    			builder.setTitle(R.string.app_name).setMessage(R.string.notification_failed_validation);
    		}
    	}
    	
    	builder.setPositiveButton(R.string.button_ok_text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
	}
	
	private void handleSendReport(SendReport result) {
		try {
			// The popup is hidden whatever the outcome, and a null result counts as a failure.
			mPopupSendReport.setVisibility(View.GONE);	
		} catch (Exception ignored) {
		}
		
		if(result != null && result.SuccesFull) {
			Toast.makeText(this, "Send Report OK", Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, "Send Report NOK", Toast.LENGTH_SHORT).show();
		}
	}
}
