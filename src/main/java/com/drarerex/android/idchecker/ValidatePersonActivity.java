/*
 * Shows the passport photo from a search result passed in the intent and lets the user confirm or
 * reject that person. Yes and No each send three values through ValidatePersonTask: the stored
 * mobile id, the search's client reference, and the text "true" or "false". The result comes back
 * through onTaskFinished and is shown in a dialog while the screen stays open. Tapping the photo
 * opens a zoom dialog for the same file path. Back finishes with RESULT_CANCELED.
 */
package com.drarerex.android.idchecker;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.google.analytics.tracking.android.EasyTracker;
import com.drarerex.android.idchecker.data.Extra;
import com.drarerex.android.idchecker.data.Search;
import com.drarerex.android.idchecker.data.ValidatePerson;
import com.drarerex.android.idchecker.preference.UserPreferences;
import com.drarerex.android.idchecker.task.BaseTask;
import com.drarerex.android.idchecker.task.TaskListener;
import com.drarerex.android.idchecker.task.ValidatePersonTask;
import com.drarerex.android.idchecker.view.PhotoZoomDialog;

import java.io.File;
import java.io.FileInputStream;

public class ValidatePersonActivity extends BaseActivity implements View.OnClickListener, TaskListener
{
	private Search mSearch;

	private ImageButton mButtonBack;
	private ImageView mImagePassphoto;

	private PhotoZoomDialog mPhotoZoomDialog;
	private ImageButton mButtonYes;
	private ImageButton mButtonNo;

	private UserPreferences mUserPreferences;
	
	private ValidatePersonTask mValidatePersonTask;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_validate_person);

		// The preferences and the search from the intent must exist before the views are filled,
		// because assignSearchValuesToViews reads mSearch.
		initUserPreferences();
		initFromIntent();
		initButtonBack();
		initViews();
		initButtonYesNo();

		assignSearchValuesToViews();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.button_back:
			{
				cancel();
			}
			break;

			case R.id.button_yes:
			{
				// Yes and No differ only in the third argument, which is sent as the text "true"
				// or "false".
				validatePerson(String.valueOf(mUserPreferences.getMobileId()), mSearch.clientRefField, "true");
			}
			break;

			case R.id.button_no:
			{
				validatePerson(String.valueOf(mUserPreferences.getMobileId()), mSearch.clientRefField, "false");
			}
			break;
		}
	}
	
	@Override
	public void onTaskFinished(BaseTask task)
	{
		if(task.getTaskId().equals(ValidatePersonTask.TASK_ID))
		{
			ValidatePerson result=((ValidatePersonTask)task).getValidatePerson();
			handleValidatePerson(result);
		}		
	}
	
	public void validatePerson(String mobileUserId, String referenceNumber, String yesNo)
	{
		// A repeated tap replaces a request that is still running and detaches that request's
		// listener, so only the latest answer is shown.
		if(mValidatePersonTask!=null)
		{
			mValidatePersonTask.cancel(true);
			mValidatePersonTask.clearListeners();
			mValidatePersonTask=null;
		}
		
		mValidatePersonTask=new ValidatePersonTask(mobileUserId, referenceNumber, yesNo);
		mValidatePersonTask.registerListener(this);
		mValidatePersonTask.execute();
	}

	@Override
	protected void onDestroy()
	{
		// A running request still reaches the service, but its result no longer reaches this
		// screen.
		if(mValidatePersonTask!=null)
		{
			mValidatePersonTask.clearListeners();
		}

		if (mUserPreferences!=null)
		{
			mUserPreferences.destroy();
			mUserPreferences = null;
		}

		super.onDestroy();
	}

	private void initUserPreferences()
	{
		mUserPreferences = new UserPreferences(this);
	}

	private void initFromIntent()
	{
		// get search data from intent
		mSearch = (Search)getIntent().getExtras().getParcelable(Extra.EXTRA_SEARCH);
	}

	private void initButtonBack()
	{
		mButtonBack = (ImageButton)findViewById(R.id.button_back);
		mButtonBack.setOnClickListener(this);
	}

	private void initViews()
	{
		mImagePassphoto = (ImageView)findViewById(R.id.image_passphoto);
	}

	private void initButtonYesNo()
	{
		mButtonYes = (ImageButton)findViewById(R.id.button_yes);
		mButtonNo = (ImageButton)findViewById(R.id.button_no);

		mButtonYes.setOnClickListener(this);
		mButtonNo.setOnClickListener(this);
	}

	private void assignSearchValuesToViews()
	{
		try
		{
			// Photo
			File file = new File(mSearch.passPhotoField);
			// The photo is decoded from the file descriptor of a stream opened on the path stored
			// in the search; the stream is closed after the tap listener is set.
			FileInputStream fis = new FileInputStream(file);
			mImagePassphoto.setImageBitmap(BitmapFactory.decodeFileDescriptor(fis.getFD()));
			mImagePassphoto.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// A new zoom dialog is built on each tap and is given the file path rather
					// than the bitmap already shown here.
					mPhotoZoomDialog = new PhotoZoomDialog(ValidatePersonActivity.this);
					mPhotoZoomDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					mPhotoZoomDialog.setBitmapPath(mSearch.passPhotoField);
					mPhotoZoomDialog.show();
				}
			});
			fis.close();
		}
		catch (Exception e)
		{
			// If the file cannot be opened, the photo stays empty and gets no zoom listener; the
			// error is only printed.
			e.printStackTrace();
		}
	}
	
	private void handleValidatePerson(ValidatePerson result)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Success shows a fixed message; on failure the service's ErrorMessage is used, with the
		// generic failure text when that message is null or empty.
		if(result.SuccesFull)
		{
			builder.setTitle(R.string.app_name).setMessage(R.string.notification_successful_validation);
		}
		else
		{
			if(!TextUtils.isEmpty(result.ErrorMessage))
			{
				builder.setTitle(R.string.app_name).setMessage(result.ErrorMessage);
			}
			else
			{
				builder.setTitle(R.string.app_name).setMessage(R.string.notification_failed_validation);
			}
		}

		// OK only closes the dialog; the screen stays open for another answer or for back.
		builder.setPositiveButton(R.string.button_ok_text, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		
		builder.create().show();
	}

	private void cancel()
	{
		setResult(RESULT_CANCELED);
		finish();
	}
}
