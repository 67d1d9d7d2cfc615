/*
 * Splash screen that shows the app version and checks for a connected network before going on. On
 * startup it waits for two things: a one-second timer and the outcome of validating the stored QR
 * code. The timer thread and the task callback each set their own volatile flag and then call the
 * synchronized redirectWhenReady, which moves on only when both flags are set. With no stored
 * code, validation is skipped and the preferences, images folder and upload folder are cleared.
 * With no network, a panel with a message and a try-again button is added in code, and the button
 * reruns the check.
 */
package com.drarerex.android.idchecker;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.drarerex.android.idchecker.data.ValidateQRCode;
import com.drarerex.android.idchecker.preference.UserPreferences;
import com.drarerex.android.idchecker.task.BaseTask;
import com.drarerex.android.idchecker.task.TaskListener;
import com.drarerex.android.idchecker.task.ValidateQRCodeTask;
import com.drarerex.android.idchecker.util.LocalFileUtils;
import com.drarerex.android.idchecker.util.LocaleUtils;

import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends BaseActivity implements TaskListener
{
	/**
	 * Minimum time in milliseconds the splash stays up, even when validation finishes sooner.
	 */
	private static final long SPLASH_DURATION = 1000;
	
	private UserPreferences mUserPreferences;

	//set timer and redirect after 1 sec when done
	private Timer mTimer;
	private TimerTask mTimerTask;

	private ValidateQRCodeTask mValidateQRCodeTask;

	/**
	 * Both flags are written from the timer thread or the task callback and read in
	 * redirectWhenReady, hence volatile.
	 */
	private volatile boolean mIsTimerFinished;
	private volatile boolean mIsQRValidated;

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
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_splash);
		
		try
		{
			// The version name from the package manager is shown with a "v" prefix; if the lookup
			// fails, the label is left unset.
			String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			TextView tv = (TextView) findViewById(R.id.text_version_number);
			tv.setText("v" + versionName);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}

		CheckInternet(0);
		
	}

	protected void CheckInternet(int recheck)
	{
		LinearLayout ll = (LinearLayout) findViewById(R.id.llnoInternet);
		ConnectionDetector cd = new ConnectionDetector(getApplicationContext());

		// get Internet status
		Boolean isInternetPresent = cd.isConnectingToInternet();

		// check for Internet status
		if (isInternetPresent)
			{
				// With a network present, the overlay background is made fully transparent and the
				// start sequence runs in order: preferences first, because the timer and the
				// validation both lead to code that reads them.
				ll.getBackground().setAlpha(0);
				initUserPreferences();
				initTimer();
				validateQRCodeFromUserPreferences();
			}
		else
		{
			// Only the first check builds the panel; a failed retry passes 1 and adds nothing, so
			// repeated taps never stack panels.
			if(recheck==0)
			{
				// Add new label with some information
				LinearLayout llinside = new LinearLayout(this);
				llinside.setOrientation(LinearLayout.VERTICAL);
				Button btn = new Button(this);
				TextView tv = new TextView(this);
				TextView spacer = new TextView(this);

				// An alpha of 200 out of 255 dims the screen behind the message panel.
				ll.getBackground().setAlpha(200);
				ll.setGravity(Gravity.CENTER_VERTICAL);
				ll.setPadding(75, 0, 75, 50);

				tv.setText(R.string.noInternet);

				tv.setTextColor(Color.parseColor("#8E2323"));
				tv.setGravity(Gravity.CENTER);
				tv.setTextSize(18);
				llinside.setGravity(Gravity.CENTER_VERTICAL);
				llinside.setGravity(Gravity.CENTER_HORIZONTAL);
				llinside.setPadding(50, 10, 50, 10);
				llinside.setBackgroundColor(Color.LTGRAY);

				btn.setText(R.string.strTryAgain);
				btn.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						CheckInternet(1);
					}
				});

				ll.addView(llinside);
				llinside.addView(tv);
				llinside.addView(spacer);
				llinside.addView(btn);
			}
		}
	}

	public class ConnectionDetector
	{

		private Context _context;

		public ConnectionDetector(Context context)
		{
			this._context = context;
		}

		/**
		 * Returns true as soon as any reported network is in CONNECTED state; a missing service or
		 * a null list gives false.
		 */
		public boolean isConnectingToInternet()
		{
			ConnectivityManager connectivity = (ConnectivityManager)
			          _context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivity != null)
			{
			      NetworkInfo[] info = connectivity.getAllNetworkInfo();
			      if (info != null)
			          for (int i = 0; i < info.length; i++)
			              if (info[i].getState() == NetworkInfo.State.CONNECTED)
			              {
			                  return true;
			              }

			}
			return false;
		}
	}

	@Override
	protected void onDestroy()
	{
		if(mValidateQRCodeTask!=null)
		{
			// The task, timer task and timer are stopped before the preferences are destroyed, so
			// pending work is cut off first.
			mValidateQRCodeTask.cancel(true);
			mValidateQRCodeTask=null;
		}
		
		if(mTimerTask!=null)
		{
			mTimerTask.cancel();
			mTimerTask=null;
		}
		
		if(mTimer!=null)
		{
			mTimer.cancel();
			mTimer.purge();
			mTimer=null;
		}

		if (mUserPreferences!=null)
		{
			mUserPreferences.destroy();
			mUserPreferences=null;
		}

		super.onDestroy();
	}

	private void initUserPreferences()
	{
		mUserPreferences = new UserPreferences(this);
	}
	
	private void initTimer()
	{
		// A repeated try again replaces the timer that an earlier one started.
		if(mTimer!=null)
		{
			mTimer.cancel();
		}
		mTimer = new Timer();
		mTimerTask = new TimerTask()
		{
			public void run()
			{
				mIsTimerFinished=true;
				redirectWhenReady();
			}
		};
		// Runs once after SPLASH_DURATION on the Timer's own background thread, not on the UI
		// thread.
		mTimer.schedule(mTimerTask, SPLASH_DURATION);
	}
	
	private void validateQRCodeFromUserPreferences()
	{
		if(mUserPreferences!=null)
		{
			String qrCode=mUserPreferences.getQRCode();
			
			// A null or empty code skips the network call and goes straight to the reset branch of
			// handleValidateQRCode.
			if (!TextUtils.isEmpty(qrCode))
			{
				validateQRCode(qrCode);
			}
			else
			{
				handleValidateQRCode(null, null);
			}
		}
	}
	
	private void handleValidateQRCode(String qrCode, ValidateQRCode result)
	{
		//If everything is ok save the settings. 
		if(result!=null && result.SuccesFull)
		{
			if(mUserPreferences!=null)
			{
				mUserPreferences.setKlantRefVraag(result.KlantRefVraag);
				mUserPreferences.setBackgroundColor(result.Achtergrondkleur);
				mUserPreferences.setCompression3G(result.Compressie3G);
				mUserPreferences.setCompressionWifi(result.CompressieWifi);
				mUserPreferences.setForegroundColor(result.Voorgrondkleur);
				mUserPreferences.setResHeight3G(result.ResHoogte3G);
				mUserPreferences.setResHeightWifi(result.ResHoogteWifi);
				mUserPreferences.setResWidth3G(result.ResBreedte3G);
				mUserPreferences.setResWidthWifi(result.ResBreedteWifi);
				mUserPreferences.setScanDocList(result.ScanDocList);
				mUserPreferences.setScanFormsArray(result.ScanFormsArray);
				mUserPreferences.setScanIdList(result.ScanIDlist);
				mUserPreferences.write();
				mIsQRValidated=true;
				redirectWhenReady();
			}
		}
		else
		{
			//No valid QR code: reset all info and clear the local files
			mUserPreferences.reset();
			LocalFileUtils.clearImagesDir(this);
			LocalFileUtils.clearUploadDir(this);
			// A failure also sets mIsQRValidated, so a rejected or missing code still lets the
			// splash move on once the timer ends.
			mIsQRValidated=true;
			redirectWhenReady();
		}
	}
	
	public void validateQRCode(String qrCode)
	{
		// A new request replaces any running one, and clearing its listeners keeps the old result
		// from arriving here.
		if(mValidateQRCodeTask!=null)
		{
			mValidateQRCodeTask.cancel(true);
			mValidateQRCodeTask.clearListeners();
			mValidateQRCodeTask=null;
		}
		
		//Get currentLanguage if available, otherwise get English
		String currentLanguage=null;
		
		if(mUserPreferences!=null)
		{
			currentLanguage=mUserPreferences.getLanguage();	
		}

		if(TextUtils.isEmpty(currentLanguage))
		{ 			
			currentLanguage=LocaleUtils.getCurrentLanguage();
		}
		//Fall back to English if the language is not en or nl
		if(TextUtils.isEmpty(currentLanguage) || (!currentLanguage.equalsIgnoreCase("en") && !currentLanguage.equalsIgnoreCase("nl")))
		{
			currentLanguage="en";
		}
		
		mValidateQRCodeTask=new ValidateQRCodeTask(qrCode, currentLanguage);
		mValidateQRCodeTask.registerListener(this);
		mValidateQRCodeTask.execute();
	}
	
	private synchronized void redirectWhenReady()
	{
		// Preferences are null after onDestroy, so a late timer or task callback does not
		// redirect; nor does the second of the two once the first has redirected.
		if(mUserPreferences!=null && mIsQRValidated && mIsTimerFinished && !isFinishing())
		{
			// Routing: a stored code with a permanent user goes to login, no code goes to QR
			// activation, and a code with a non-permanent user goes to CheckIdActivity; together
			// the three branches cover every case.
			String qrCode=mUserPreferences.getQRCode();

			if(!TextUtils.isEmpty(qrCode) && mUserPreferences.isPermanentUser())
			{
				Intent intent=new Intent(this, LoginActivity.class);
				startActivity(intent);
				finish();
			}
			else if(TextUtils.isEmpty(qrCode))
			{
				Intent intent=new Intent(this, ActivateQRCodeLandscapeActivity.class);
				startActivity(intent);
				finish();
			}				
			else if(!mUserPreferences.isPermanentUser())
			{
				Intent intent = new Intent(this, CheckIdActivity.class);
				startActivity(intent);
				finish();
			}
		}
	}


	@Override
	public void onTaskFinished(BaseTask task)
	{
		// Only the validation task is handled; its code and result go to handleValidateQRCode,
		// which treats a null result as no valid code.
		if(task.getTaskId().equals(ValidateQRCodeTask.TASK_ID))
		{
			String qrCode=((ValidateQRCodeTask)task).getQRCode();
			ValidateQRCode result=((ValidateQRCodeTask)task).getValidateQRCode();
			handleValidateQRCode(qrCode, result);
		}		
	}
}
