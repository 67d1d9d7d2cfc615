/*
 * Home screen of the app: five image buttons each open another activity through the shared
 * onClick, which dispatches on the view id. Only settings is opened for a result. When it returns
 * an intent whose action is FINISH_REACTIVATE_APP, this screen starts QR code activation with the
 * action ACTION_REACTIVATE_APP and finishes. Analytics tracking starts and stops with the
 * activity's onStart and onStop, and each creation runs LocalFileUtils.cleanUp.
 */
package com.drarerex.android.idchecker;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.google.analytics.tracking.android.EasyTracker;
import com.drarerex.android.idchecker.util.LocalFileUtils;

public class MainActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Compared by equals against the action of the intent returned from settings.
     */
    public static final String ACTION_FINISH_REACTIVATE_APP = "FINISH_REACTIVATE_APP";

    /**
     * Request code that marks a result as coming from the settings screen.
     */
    private static final int REQUEST_OPEN_SETTINGS = 1;

    private ImageButton mButtonInfo;
    private ImageButton mButtonSettings;
    private ImageButton mButtonCheckId;
    private ImageButton mButtonSearchId;
    private ImageButton mButtonValidateId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initButtonInfo();
        initButtonSettings();
        initButtonCheckId();
        initButtonSearchId();
        initButtonValidateId();
        initButtons();

        LocalFileUtils.cleanUp(this);

    }

    @Override
    public void onClick(View v) {
        // Clicks from views with any other id are ignored.
        switch (v.getId()) {
            case R.id.button_info:
                redirectInfo();
                break;

            case R.id.button_settings:
                redirectSettings();
                break;

            case R.id.button_check_id:
                redirectCheckId();
                break;

            case R.id.button_search_id:
                redirectSearchId();
                break;

            case R.id.button_validate_id:
                redirectValidateId();
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with activityStop in onStop so the tracker sees this screen's visible period.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not checked: any return from settings with a non-null intent is examined,
        // and only its action decides.
        if ((requestCode == REQUEST_OPEN_SETTINGS) && (data != null)) {

            if (ACTION_FINISH_REACTIVATE_APP.equals(data.getAction())) {
                Intent intent = new Intent(this, ActivateQRCodeLandscapeActivity.class);
                intent.setAction("ACTION_REACTIVATE_APP");
                startActivity(intent);
                // finish() closes the home screen so the user continues from activation.
                finish();
            }
        }
    }

    private void initButtons() {
    }

    private void initButtonInfo() {
        mButtonInfo = (ImageButton) findViewById(R.id.button_info);
        mButtonInfo.setOnClickListener(this);
    }

    private void initButtonSettings() {
        mButtonSettings = (ImageButton) findViewById(R.id.button_settings);
        mButtonSettings.setOnClickListener(this);
    }

    private void initButtonCheckId() {
        mButtonCheckId = (ImageButton) findViewById(R.id.button_check_id);
        mButtonCheckId.setOnClickListener(this);
    }

    private void initButtonSearchId() {
        mButtonSearchId = (ImageButton) findViewById(R.id.button_search_id);
        mButtonSearchId.setOnClickListener(this);
    }

    private void initButtonValidateId() {
        mButtonValidateId = (ImageButton) findViewById(R.id.button_validate_id);
        mButtonValidateId.setOnClickListener(this);
    }

    private void redirectInfo() {
        Intent intent = new Intent(this, InfoActivity.class);
        startActivity(intent);
    }

    private void redirectSettings() {
        Intent intent = new Intent(this, SettingsActivity.class);
        // Opened for a result so onActivityResult can react to the reactivate action.
        startActivityForResult(intent, REQUEST_OPEN_SETTINGS);
    }

    private void redirectCheckId() {
        Intent intent = new Intent(this, CheckIdActivity.class);
        startActivity(intent);
    }

    private void redirectSearchId() {
        Intent intent = new Intent(this, SearchActivity.class);
        startActivity(intent);
    }

    private void redirectValidateId() {
        // The validate button opens the barcode search screen with no extras.
        Intent intent = new Intent(this, SearchWithBarcodeLandscapeActivity.class);
        startActivity(intent);
    }
}
