/*
 * Changes the user's PIN in two steps. The first input is checked against the stored PIN; on a
 * match it is hidden and the new-PIN input, which asks for the PIN and its confirmation, is shown.
 * A confirmed PIN starts UpdatePINCodeTask with the mobile id; when the task reports back, a
 * successful result stores the PIN locally and returns it to the caller with RESULT_OK, and a
 * failed one shows a toast. At most one task is held at a time, and it is cancelled in onDestroy.
 */
package com.drarerex.android.idchecker;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.drarerex.android.idchecker.data.Extra;
import com.drarerex.android.idchecker.data.UpdatePIN;
import com.drarerex.android.idchecker.preference.UserPreferences;
import com.drarerex.android.idchecker.task.BaseTask;
import com.drarerex.android.idchecker.task.TaskListener;
import com.drarerex.android.idchecker.task.UpdatePINCodeTask;
import com.drarerex.android.idchecker.view.NewPINInputView;
import com.drarerex.android.idchecker.view.PINInputView;

public class ChangePINActivity extends BaseActivity implements View.OnClickListener, PINInputView.PINInputListener, NewPINInputView.NewPINInputListener, TaskListener {

	private ImageButton mButtonBack;
	private NewPINInputView mNewPINInput;
	private PINInputView mPINInput;
	private TextView mTextInstruction;
	private UpdatePINCodeTask mUpdatePINCodeTask;
	private UserPreferences mUserPreferences;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_pin);
		initUserPreferences();
		initButtonBack();
		initTextInstruction();
		initPINInput();
		initPINInputNew();
		mPINInput.focus();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.button_back:
				finish();
				break;
			default:
				break;
		}
	}
	
	@Override
	public void onPINInputCompleted(PINInputView pinInput, String pin) {
		// A wrong PIN keeps the first input on screen and only shows a toast.
		if (pin.equals(mUserPreferences.getPIN())) {
			mPINInput.setVisibility(View.GONE);
			mNewPINInput.setVisibility(View.VISIBLE);
			mNewPINInput.reset();
			mTextInstruction.setText(R.string.label_enter_your_new_pin);
		} else {
			Toast.makeText(this, getString(R.string.notification_pin_input_nok), Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	public void onPINInputSubmitted(PINInputView pinInput, String pin) {
		// Submission is ignored; completion alone drives the flow.
		return;
	}

	@Override
	public void onPINConfirmed(NewPINInputView newPINInput, boolean success, String newPIN) {
		if (success) {
			// The server call gets the mobile id as text along with the new PIN.
			changePINCode(String.valueOf(mUserPreferences.getMobileId()), newPIN);
		} else {
			// A mismatched confirmation clears the new-PIN input so both entries start over.
			newPINInput.reset();
			Toast.makeText(this, getString(R.string.notification_pin_confirm_nok), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onTaskFinished(BaseTask task) {
		// Only results from an UpdatePINCodeTask are handled; the new PIN is read back from the
		// task itself.
		if (task.getTaskId().equals(UpdatePINCodeTask.TASK_ID)) {
			final UpdatePIN result = ((UpdatePINCodeTask) task).getUpdatePIN();
			handleUpdatePIN(result, ((UpdatePINCodeTask) task).getNewPINCode());
		}
	}
	
	public void changePINCode(String mobileId, String newPIN) {
		// A running task is cancelled and its listeners cleared, so an older request cannot
		// deliver a result after a newer one has started.
		if (mUpdatePINCodeTask != null) {
			mUpdatePINCodeTask.cancel(true);
			mUpdatePINCodeTask.clearListeners();
			mUpdatePINCodeTask = null;
		}
		mUpdatePINCodeTask = new UpdatePINCodeTask(mobileId, newPIN);
		mUpdatePINCodeTask.registerListener(this);
		mUpdatePINCodeTask.execute();
	}

	@Override
	protected void onDestroy() {
		// The task is cancelled and its listeners cleared before the activity goes, so no result
		// arrives afterwards.
		if (mUpdatePINCodeTask != null) {
			mUpdatePINCodeTask.cancel(true);
			mUpdatePINCodeTask.clearListeners();
			mUpdatePINCodeTask = null;
		}	
		if (mUserPreferences != null) {
			mUserPreferences.destroy();
			mUserPreferences = null;
		}
		super.onDestroy();
	}

	private void initUserPreferences() {
		mUserPreferences = new UserPreferences(this);
	}
	
	private void initButtonBack() {
		mButtonBack = (ImageButton) findViewById(R.id.button_back);
		mButtonBack.setOnClickListener(this);
	}
	
	private void initTextInstruction() {
		mTextInstruction = (TextView) findViewById(R.id.text_instruction);
	}
	
	private void initPINInput() {
		mPINInput = (PINInputView) findViewById(R.id.pin_input1);
		mPINInput.setPINInputListener(this);
	}
	
	private void initPINInputNew() {
		mNewPINInput = (NewPINInputView) findViewById(R.id.pin_input2);
		mNewPINInput.setNewPINInputListener(this);
	}

	private void handleUpdatePIN(UpdatePIN result, String newPIN) {
		// The PIN is written to preferences only after the server reports success, so a failed
		// request keeps the old stored PIN.
		if (result.SuccesFull) {
			mUserPreferences.setPIN(newPIN);
			mUserPreferences.write();
			final Intent intent = new Intent();
			intent.putExtra(Extra.EXTRA_UPDATE_PIN, result);
			setResult(RESULT_OK, intent);
			finish();
		} else {
			Toast.makeText(this, getString(R.string.notification_change_pin_nok), Toast.LENGTH_SHORT).show();
		}
	}
}
