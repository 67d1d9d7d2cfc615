/*
 * Shows one alert dialog whose title, message and optional Yes/No buttons come from the launching
 * intent's extras, each added only when its key is present. A button returns RESULT_OK with that
 * button's extra set to true; any other dismissal just finishes, leaving the default cancelled
 * result.
 */
package com.drarerex.android.idchecker;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.drarerex.android.idchecker.data.Extra;

public class AlertDialogActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alert_dialog);
		initFromIntent();
	}
	
	private void initFromIntent() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final Bundle bundle = getIntent().getExtras();
		// Keys absent from the bundle leave that part out; a dialog with neither button key has no
		// buttons at all.
		if (bundle.containsKey(Extra.EXTRA_ALERT_DIALOG_TITLE)) {
			builder.setTitle(bundle.getString(Extra.EXTRA_ALERT_DIALOG_TITLE));
		}
		if (bundle.containsKey(Extra.EXTRA_ALERT_DIALOG_MESSAGE)) {
			builder.setMessage(bundle.getString(Extra.EXTRA_ALERT_DIALOG_MESSAGE));
		}
		if (bundle.containsKey(Extra.EXTRA_ALERT_DIALOG_POSITIVE_BUTTON)) {
			builder.setPositiveButton(R.string.button_yes_text, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent();
					intent.putExtra(Extra.EXTRA_ALERT_DIALOG_POSITIVE_BUTTON, true);
					setResult(RESULT_OK, intent);
					finish();
				};
			});
		}
		if (bundle.containsKey(Extra.EXTRA_ALERT_DIALOG_NEGATIVE_BUTTON)) {
			builder.setNegativeButton(R.string.button_no_text, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent();
					intent.putExtra(Extra.EXTRA_ALERT_DIALOG_NEGATIVE_BUTTON, true);
					setResult(RESULT_OK, intent);
					finish();
				};
			});
		}
		final AlertDialog alertDialog = builder.create();
		// Covers back presses and other dismissals that do not go through a button, so the
		// activity never stays open behind a closed dialog.
		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
		alertDialog.show();
	}
}
