/*
 * Runs the sign-in screen, which either enrolls this device or logs in with a PIN. onCreate reads
 * the stored user id, mobile id and number. If any is missing it enrolls and slides in a
 * phone-number entry first; otherwise it logs in. Completing the PIN starts an EnrollUserTask or
 * LoginTask with this activity as listener, and onTaskFinished routes the result by task id to a
 * handler. Success stores the returned values in UserPreferences and opens MainActivity. A failed
 * login raises a stored failure counter which, once past Config.MAX_FAILED_LOGIN_ATTEMPT, resets
 * the preferences and sends the user to QR code activation.
 */
package com.drarerex.android.idchecker;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drarerex.android.idchecker.config.Config;
import com.drarerex.android.idchecker.data.EnrollUser;
import com.drarerex.android.idchecker.data.Login;
import com.drarerex.android.idchecker.preference.UserPreferences;
import com.drarerex.android.idchecker.task.BaseTask;
import com.drarerex.android.idchecker.task.EnrollUserTask;
import com.drarerex.android.idchecker.task.LoginTask;
import com.drarerex.android.idchecker.task.TaskListener;
import com.drarerex.android.idchecker.util.DeviceUtils;
import com.drarerex.android.idchecker.util.SoftKeyboardUtils;
import com.drarerex.android.idchecker.view.MobilePhoneInputView;
import com.drarerex.android.idchecker.view.PINInputView;

public class LoginActivity extends BaseActivity implements PINInputView.PINInputListener, MobilePhoneInputView.MobilePhoneInputListener, TaskListener {
    /**
     * Values of mAction: chosen once in enrollOrLogin and read each time the PIN is completed to
     * pick which task to start.
     */
    private static final int ACTION_ENROLL = 1;
    private static final int ACTION_LOGIN = 2;

    private UserPreferences mUserPreferences;

    private PINInputView mPINInputView;
    private MobilePhoneInputView mMobilePhoneInputView;
    private LinearLayout mTextPINLoader;

    private EnrollUserTask mEnrollUserTask;
    private LoginTask mLoginTask;

    private int mAction;

    /**
     * Inputs for the next task. Number and QR code come from preferences, and the number may be
     * replaced by the phone entry view. The identifier comes from DeviceUtils and the PIN from the
     * PIN view.
     */
    private String mMobileNumber;
    private String mPhoneIdentifier;
    private String mQRCode;
    private String mPINCode;

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Order matters: enrollOrLogin reads mUserPreferences and shows or hides
        // mMobilePhoneInputView, so both must exist before it runs last. init sets the default
        // action that it may override.
        init();
        initUserPreferences();
        initPINInputView();
        initMobilePhoneInputView();
        initVersion();
        enrollOrLogin();
    }

    @Override
    public void onPINInputCompleted(PINInputView pinInput, String pinCode) {
        mPINCode = pinCode;

        // toggleProgressBar flips the loader before the task starts. Only the failure handlers
        // flip it back, since success leaves this screen.
        switch (mAction) {
            case ACTION_ENROLL:
                toggleProgressBar();
                enroll(mMobileNumber, mPhoneIdentifier, mPINCode, mQRCode);
                break;

            case ACTION_LOGIN:
                toggleProgressBar();
                login(mMobileNumber, mPhoneIdentifier, mPINCode);
                break;
        }
    }

    @Override
    public void onPINInputSubmitted(PINInputView pinInput, String pinCode) {
    }

    @Override
    public void onMobilePhoneSubmitted(String mobilePhone) {
        // With the number captured, the phone view is hidden to leave the PIN view. The number
        // travels with the enrollment once the PIN is completed.
        mMobileNumber = mobilePhone;
        mMobilePhoneInputView.setVisibility(View.GONE);
    }

    @Override
    public void onTaskFinished(BaseTask task) {
        // Both task types report here, so the task id decides the cast; a task with any other id
        // is ignored.
        if (task.getTaskId().equals(EnrollUserTask.TASK_ID)) {
            EnrollUser result = ((EnrollUserTask) task).getEnrollUser();
            handleEnrollUser(result);
        }

        else if (task.getTaskId().equals(LoginTask.TASK_ID)) {
            Login result = ((LoginTask) task).getLogin();
            // The PIN passed on is the one the task was started with, not the field mPINCode.
            handleLogin(result, ((LoginTask) task).getPinCode());
        }
    }

    /**
     * Flips between GONE and VISIBLE; an INVISIBLE loader falls into the default branch and
     * becomes GONE.
     */
    private void toggleProgressBar() {
        switch (mTextPINLoader.getVisibility()) {
            case View.GONE:
                mTextPINLoader.setVisibility(View.VISIBLE);
                break;

            default:
                mTextPINLoader.setVisibility(View.GONE);
                break;
        }
    }

    public void enroll(String mobileNumber, String phoneIdentifier, String pinCode, String qrCode) {
        // Any enrollment still running is cancelled and its listeners cleared first, so only the
        // newest task is kept and registered with this activity.
        if (mEnrollUserTask != null) {
            mEnrollUserTask.cancel(true);
            mEnrollUserTask.clearListeners();
            mEnrollUserTask =  null;
        }

        mEnrollUserTask = new EnrollUserTask(mobileNumber, phoneIdentifier, pinCode, qrCode);
        mEnrollUserTask.registerListener(this);
        mEnrollUserTask.execute();
    }

    public void login(String mobileNumber, String phoneIdentifier, String pinCode) {
        // Same replacement rule as enroll: a running login is cancelled and unregistered before
        // the new one starts.
        if (mLoginTask != null) {
            mLoginTask.cancel(true);
            mLoginTask.clearListeners();
            mLoginTask =  null;
        }

        mLoginTask = new LoginTask(mobileNumber, phoneIdentifier, pinCode);
        mLoginTask.registerListener(this);
        mLoginTask.execute();
    }

    @Override
    protected void onDestroy() {
        // Both tasks are cancelled, unregistered and dropped before super.onDestroy, so neither
        // field keeps a running task tied to this activity.
        if (mPINInputView != null) {
            mPINInputView.hideSoftKeyboard();
        }
        if (mEnrollUserTask != null) {
            mEnrollUserTask.cancel(true);
            mEnrollUserTask.clearListeners();
            mEnrollUserTask =  null;
        }
        if (mLoginTask != null) {
            mLoginTask.cancel(true);
            mLoginTask.clearListeners();
            mLoginTask =  null;
        }
        super.onDestroy();
    }

    @Override
    protected void refresh() {


    }

    protected void initVersion() {

        try {
            // The label shows the version name prefixed with v; if the package lookup fails, the
            // label is left empty.
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            TextView tv = (TextView) findViewById(R.id.text_version_number);
            tv.setText("v"+ versionName);
        } catch (PackageManager.NameNotFoundException e) {
            ((TextView) findViewById(R.id.text_version_number)).setText("");
        }
    }

    private void init() {
        // Enrollment is the default until enrollOrLogin finds stored ids and a number.
        mAction = ACTION_ENROLL;

        mTextPINLoader = (LinearLayout) findViewById(R.id.pb_pin_loader);
        // Drawable alpha runs from 0 to 255, so 200 leaves the loader background about 78% opaque;
        // the padding values are pixels.
        mTextPINLoader.getBackground().setAlpha(200);
        mTextPINLoader.setGravity(Gravity.CENTER_VERTICAL);
        mTextPINLoader.setPadding(75, 0, 75, 50);
    }

    private void initUserPreferences() {
        mUserPreferences = new UserPreferences(this);

        // Starting values only: mMobileNumber is overwritten when the phone view submits a number.
        mMobileNumber = mUserPreferences.getMobileNumber();
        mPhoneIdentifier = DeviceUtils.getUniqueId(this);
        mQRCode = mUserPreferences.getQRCode();
    }

    private void initPINInputView() {
        mPINInputView = (PINInputView) findViewById(R.id.pin_input);
        mPINInputView.setPINInputListener(this);
    }

    private void initMobilePhoneInputView() {
        mMobilePhoneInputView = (MobilePhoneInputView) findViewById(R.id.mobile_input);
        mMobilePhoneInputView.setMobilePhoneInputListener(this);
    }

    private void enrollOrLogin() {
        if (mUserPreferences != null) {
            long userId = mUserPreferences.getUserId();
            long mobileId = mUserPreferences.getMobileId();
            String mobileNumber = mUserPreferences.getMobileNumber();

            // Any missing piece forces enrollment. For example, a stored user id with mobile id 0
            // still enrolls, as does an empty number.
            if (userId == 0 || mobileId == 0 || TextUtils.isEmpty(mobileNumber)) {
                mAction = ACTION_ENROLL;
                mMobilePhoneInputView.setVisibility(View.VISIBLE);
                mMobilePhoneInputView.focus();

                // Slides the phone view up from one screen height below its place to its resting
                // position over 300 ms.
                TranslateAnimation t = new TranslateAnimation(0, 0, getResources().getDisplayMetrics().heightPixels, 0);
                t.setDuration(300);

                AnimationSet as = new AnimationSet(true);
                as.addAnimation(t);
                as.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The keyboard opens only once the slide has ended.
                        SoftKeyboardUtils.openSoftKeyboard(LoginActivity.this);
                    }
                });

                mMobilePhoneInputView.startAnimation(as);
            }

            else {
                // All three values are present, so only the PIN is asked for and the phone view
                // stays hidden.
                mAction = ACTION_LOGIN;
                mMobilePhoneInputView.setVisibility(View.GONE);
            }
        }
    }

    private void handleEnrollUser(EnrollUser result) {
        // On success the ids, number and PIN returned in the result are stored, then MainActivity
        // replaces this screen. The PIN is stored as the text the service returned.
        if ((result != null) && result.SuccesFull) {
            if (mUserPreferences != null) {
                mUserPreferences.setUserId(result.userIDField);
                mUserPreferences.setMobileId(result.mobileIDField);
                mUserPreferences.setMobileNumber(result.phoneNumberField);
                mUserPreferences.setPIN(result.pinCodeField);
                mUserPreferences.write();

                // finish() removes this screen, so Back from MainActivity does not return to
                // sign-in.
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        }

        else {
            // On failure or a null result, the loader is hidden again and the user stays here to
            // retry.
            toggleProgressBar();
            Toast toast = Toast.makeText(this, getString(R.string.notification_enroll_nok_text), Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    private void handleLogin(Login result, String pinCode) {
        if ((result != null) && result.LoginSuccesFull) {
            if (mUserPreferences != null) {
                // Login keeps the stored user id and number, updates only the mobile id and PIN,
                // and clears the failure count.
                mUserPreferences.setMobileId(result.MobileUserID);
                mUserPreferences.setPIN(pinCode);
                mUserPreferences.setFailedLoginCounter(0);
                mUserPreferences.write();

                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        }

        else {
            toggleProgressBar();
            Toast toast = Toast.makeText(this, getString(R.string.notification_login_nok_text), Toast.LENGTH_SHORT);
            toast.show();

            // The PIN field is emptied and refocused for the next attempt.
            mPINInputView.clearPINChars();
            mPINInputView.focus();

            // The count is written before the limit check, and only a successful login sets it
            // back to 0.
            mUserPreferences.setFailedLoginCounter(mUserPreferences.getFailedLoginCounter() + 1);
            mUserPreferences.write();

            // Strictly greater: with a limit of 3, the fourth failure since the last success calls
            // reset() and opens QR code activation. return skips reopening the keyboard on the
            // finished screen.
            if (mUserPreferences.getFailedLoginCounter() > Config.MAX_FAILED_LOGIN_ATTEMPT) {
                mUserPreferences.reset();
                mPINInputView.hideSoftKeyboard();

                Intent intent = new Intent(this, ActivateQRCodeLandscapeActivity.class);
                startActivity(intent);
                finish();

                return;
            }

            mPINInputView.openSoftKeyboard();
        }
    }
}
