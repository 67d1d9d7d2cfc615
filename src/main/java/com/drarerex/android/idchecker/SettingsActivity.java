/*
 * Settings screen with four image buttons. Back closes the screen. Change PIN opens
 * ChangePINActivity for a result, which is turned into a success or failure dialog. Reactivate
 * asks for confirmation, resets the stored preferences and finishes with a result. Change language
 * opens a context menu offering English and Dutch. Picking a language switches the locale, stores
 * the choice and starts a QR validation task in that language; its handler saves the returned
 * settings and calls refresh. The screen restarts only once the notice is dismissed and the task
 * has finished, tracked by mIsRestartPending.
 */
package com.drarerex.android.idchecker;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import com.drarerex.android.idchecker.data.Extra;
import com.drarerex.android.idchecker.data.UpdatePIN;
import com.drarerex.android.idchecker.data.ValidateQRCode;
import com.drarerex.android.idchecker.preference.UserPreferences;
import com.drarerex.android.idchecker.task.BaseTask;
import com.drarerex.android.idchecker.task.TaskListener;
import com.drarerex.android.idchecker.task.ValidateQRCodeTask;
import com.drarerex.android.idchecker.util.LocaleUtils;

public class SettingsActivity extends BaseActivity implements View.OnClickListener, TaskListener
{
	/**
	 * Request code for ChangePINActivity; onActivityResult acts only on results that carry this
	 * value.
	 */
	private static final int REQUEST_CHANGE_PIN = 1;

	private ImageButton mButtonBack;
	private ImageButton mButtonChangePIN;
	private ImageButton mButtonReactivateApp;
	private ImageButton mButtonChangeLanguage;

	private UserPreferences mUserPreferences;
	
	/**
	 * At most one validation task per screen instance: changeLanguage starts it only while this is
	 * null, and onDestroy cancels and clears it.
	 */
	private ValidateQRCodeTask mValidateQRCodeTask;
	/**
	 * Set when the language notice is dismissed before the task finished, so refresh can restart
	 * once the task's result has been handled.
	 */
	private boolean mIsRestartPending;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_settings);

		// The preferences are created before any button is wired, so the click handlers can use
		// them.
		initUserPreferences();
		initButtonBack();
		initButtonChangePIN();
		initButtonReactivateApp();
		initButtonChangeLanguage();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		MenuInflater menuInflater = getMenuInflater();

		// Only the language button is registered in initButtonChangeLanguage, so its case is the
		// one that fills the menu with the two language items.
		switch (v.getId())
		{
			case R.id.button_back:
			{
				finish();
			}
			break;

			case R.id.button_change_language:
			{
				menuInflater.inflate(R.menu.language_menu, menu);
			}
			break;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Each language item maps to a two-letter code passed to changeLanguage; every selection,
		// known or not, is still passed to the base class, whose answer is returned.
		switch (item.getItemId())
		{
			case R.id.menu_item_en:
			{
				changeLanguage("en");
			}
			break;
			case R.id.menu_item_nl:
			{
				changeLanguage("nl");
			}
			break;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.button_back:
			{
				finish();
			}
			break;

			case R.id.button_change_pin:
			{
				redirectChangePIN();
			}
			break;

			case R.id.button_reactivate_app:
			{
				redirectReactivateApp();
			}
			break;

			case R.id.button_change_language:
			{
				// A plain click opens the same context menu that a long press on this button
				// would.
				pickLanguage();
			}
			break;
		}
	}
	
	@Override
	public void onTaskFinished(BaseTask task)
	{
		// Only the validation task is handled; its QR code and parsed result are passed on, and a
		// null result is accepted by the handler.
		if(task.getTaskId().equals(ValidateQRCodeTask.TASK_ID))
		{
			String qrCode=((ValidateQRCodeTask)task).getQRCode();
			ValidateQRCode result=((ValidateQRCodeTask)task).getValidateQRCode();
			handleValidateQRCode(qrCode, result);
		}		
	}
	
	/**
	 * Used when user selects new language from the menu
	 * @param language
	 */
	public void changeLanguage(String language)
	{
		// The preferences are read before the language is set and written, so the write starts
		// from the stored values rather than from stale ones.
		LocaleUtils.changeLocale(this, language);
		if (mUserPreferences!=null)
		{
			mUserPreferences.read();
			mUserPreferences.setLanguage(language);
			mUserPreferences.write();
		}

		/*Call ValidateQR to get data in new language*/
		if(mValidateQRCodeTask==null)
		{
			// The task fetches the settings for the saved QR code in the chosen language; its
			// result comes back through onTaskFinished.
			mValidateQRCodeTask=new ValidateQRCodeTask(mUserPreferences.getQRCode(), language);
			mValidateQRCodeTask.registerListener(this);
			mValidateQRCodeTask.execute();
		}

		// inform the user; this screen is restarted when the dialog is dismissed
		AlertDialog alert = new AlertDialog.Builder(SettingsActivity.this).setTitle(R.string.app_name).setMessage(R.string.notification_language_change_ok).create();
		// Dismissing restarts the screen, or, while the validation task still runs, lets refresh
		// restart it once the settings in the new language are saved.
		alert.setOnDismissListener(
			new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					dialog.dismiss();
					if (mValidateQRCodeTask.getStatus() == AsyncTask.Status.FINISHED)
					{
						refreshWithForce();
					}
					else
					{
						// Example: the notice is dismissed while the request still runs, so the
						// flag is set and the later refresh call from handleValidateQRCode
						// performs the restart.
						mIsRestartPending = true;
					}
				}
		});
		alert.show();
	}

	@Override
	protected void onDestroy()
	{
		// The running validation is cancelled and dropped before the preferences it would write to
		// are destroyed.
		if(mValidateQRCodeTask!=null)
		{
			mValidateQRCodeTask.cancel(true);
			mValidateQRCodeTask=null;
		}
		
		if (mUserPreferences!=null)
		{
			mUserPreferences.destroy();
			mUserPreferences = null;
		}
		
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_CHANGE_PIN)
		{
			// Only a successful return carrying the UpdatePIN extra shows a dialog; a cancelled
			// return, or one without the extra, is ignored.
			if (resultCode == RESULT_OK && data != null &&  data.hasExtra(Extra.EXTRA_UPDATE_PIN))
			{
				UpdatePIN result = (UpdatePIN)data.getParcelableExtra(Extra.EXTRA_UPDATE_PIN);
				// The success flag of the parcelled result chooses between the success and the
				// failure message.
				if(result.SuccesFull)
				{
					runOnUiThread(new Runnable()
					{
						public void run()
						{							
							new AlertDialog.Builder(SettingsActivity.this).setTitle(R.string.app_name).setMessage(R.string.notification_change_pin_ok).create().show(); 
						}
					});
				}
				else
				{
					runOnUiThread(new Runnable()
					{
						public void run()
						{							
							new AlertDialog.Builder(SettingsActivity.this).setTitle(R.string.app_name).setMessage(R.string.notification_change_pin_nok).create().show(); 
						}
					});

				}
			}
		}
	}

	/**
	 * handleValidateQRCode calls it after saving; it restarts the screen when the language notice
	 * was dismissed before.
	 */
	@Override
	protected void refresh()
	{
		if (mIsRestartPending)
		{
			refreshWithForce();
		}
	}

	/**
	 * Relaunches with the same intent so layouts and strings reload under the new locale. The
	 * relaunched screen answers the one that opened this one, as this one would have.
	 */
	protected void refreshWithForce()
	{
		startActivity(getIntent().addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
		// Finishing right after the start replaces this instance instead of leaving a second copy
		// on the back stack.
		finish();
	}

	private void initUserPreferences()
	{
		mUserPreferences = new UserPreferences(this);
	}

	private void initButtonBack()
	{
		mButtonBack = (ImageButton)findViewById(R.id.button_back);
		mButtonBack.setOnClickListener(this);
	}

	private void initButtonChangePIN()
	{
		mButtonChangePIN = (ImageButton)findViewById(R.id.button_change_pin);
		mButtonChangePIN.setOnClickListener(this);
	}

	private void initButtonReactivateApp()
	{
		mButtonReactivateApp = (ImageButton)findViewById(R.id.button_reactivate_app);
		mButtonReactivateApp.setOnClickListener(this);
	}

	private void initButtonChangeLanguage()
	{
		mButtonChangeLanguage = (ImageButton)findViewById(R.id.button_change_language);
		mButtonChangeLanguage.setOnClickListener(this);
		// Registering makes the button a context-menu anchor, used both by long presses and by
		// pickLanguage.
		registerForContextMenu(mButtonChangeLanguage);
	}

	private void redirectChangePIN()
	{
		Intent intent = new Intent(this, ChangePINActivity.class);		
		startActivityForResult(intent, REQUEST_CHANGE_PIN);
	}

	private void redirectReactivateApp()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.app_name).setMessage(R.string.notification_reactivate_app);

		builder.setPositiveButton(R.string.button_yes_text,
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					// Confirmation clears the stored preferences and hands the caller a result
					// whose action is FINISH_REACTIVATE_APP, so the opening screen can react to
					// the reactivation.
					mUserPreferences.reset();
					Intent intent = new Intent();
					intent.setAction("FINISH_REACTIVATE_APP");
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		);

		builder.setNegativeButton(R.string.button_no_text,
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			}
		);

		builder.create().show();
	}

	private void pickLanguage()
	{
		openContextMenu(mButtonChangeLanguage);
	}
	
	private void handleValidateQRCode(String qrCode, ValidateQRCode result)
	{
		/*Fill settings*/
		if (result != null && result.SuccesFull)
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
			// A single write after all the setters stores the whole set together.
			mUserPreferences.write();
		}
		
		refresh();
	}
}
