/*
 * Search form with name, document, reference and barcode fields. Pressing search checks whether
 * any field, once trimmed, reaches Config.MIN_SEARCH_CHARS. If none does, an alert explains the
 * minimum; otherwise all four raw values go as extras to SearchResultActivity. The barcode button
 * opens the barcode search screen carrying only the name, and back simply finishes. setupUI walks
 * a view tree so touches outside text fields hide the keyboard, and analytics tracking follows
 * onStart and onStop.
 */
package com.drarerex.android.idchecker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;

import com.drarerex.android.idchecker.config.Config;
import com.drarerex.android.idchecker.data.Extra;
import com.google.analytics.tracking.android.EasyTracker;

public class SearchActivity extends BaseActivity implements View.OnClickListener {
    private ImageButton mButtonBack;

    private EditText mTextName;
    private EditText mTextDocumentNumber;
    private EditText mTextReferenceNumber;
    private EditText mTextBarcodeNumber;

    private ImageButton mButtonSearch;
    private ImageButton mButtonBarcode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        initButtonBack();
        initTextFields();
        initButtonSearch();
        initButtonBarcode();
    }

    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    /**
     * Hides the keyboard using the window token of whichever view currently has focus.
     */
    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager)  activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
    }

    /**
     * Recurses depth-first: every view that is not an EditText, containers included, gets the
     * listener, then each child of a ViewGroup is visited the same way.
     */
    public void setupUI(View view) {

        //Set up touch listener for non-text box views to hide keyboard.
        if(!(view instanceof EditText)) {

            view.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard(SearchActivity.this);
                    // Returning false leaves the touch unconsumed, so clicks and scrolling on the
                    // view still work after the keyboard hides.
                    return false;
                }

            });
        }

        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {

            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {

                View innerView = ((ViewGroup)view).getChildAt(i);

                setupUI(innerView);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks from views with any other id are ignored.
        switch(v.getId()) {
            case R.id.button_back:
                finish();
                break;

            case R.id.button_search:
                redirectSearchResult();
                break;

            case R.id.button_barcode:
                redirectSearchWithBarcode();
                break;
        }
    }

    private void initButtonBack() {
        mButtonBack = (ImageButton) findViewById(R.id.button_back);
        mButtonBack.setOnClickListener(this);
    }

    private void initTextFields() {
        mTextName = (EditText) findViewById(R.id.text_name);
        mTextDocumentNumber = (EditText) findViewById(R.id.text_document_number);
        mTextReferenceNumber = (EditText) findViewById(R.id.text_reference_number);
        mTextBarcodeNumber = (EditText) findViewById(R.id.text_barcode_number);
    }

    private void initButtonSearch() {
        mButtonSearch = (ImageButton) findViewById(R.id.button_search);
        mButtonSearch.setOnClickListener(this);
    }

    private void initButtonBarcode() {
        mButtonBarcode = (ImageButton) findViewById(R.id.button_barcode);
        mButtonBarcode.setOnClickListener(this);
    }

    private void redirectSearchResult() {
        String name = mTextName.getText().toString();
        String documentNumber = mTextDocumentNumber.getText().toString();
        String referenceNumber = mTextReferenceNumber.getText().toString();
        String barcodeNumber = mTextBarcodeNumber.getText().toString();

        // The alert shows only when every field is short. If the minimum were 3, a name of " ab "
        // trims to length 2 and fails, but a name of "abc" alone lets the search run.
        if ((name.trim().length() < Config.MIN_SEARCH_CHARS) &&
            (documentNumber.trim().length() < Config.MIN_SEARCH_CHARS) &&
            (referenceNumber.trim().length() < Config.MIN_SEARCH_CHARS) &&
            (barcodeNumber.trim().length() < Config.MIN_SEARCH_CHARS)) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.app_name).setMessage(R.string.notification_search_minimum_chars).create().show();
        }

        else {
            Intent intent = new Intent(this, SearchResultActivity.class);
            // Values are passed untrimmed, including fields that are empty or below the minimum.
            intent.putExtra(Extra.EXTRA_NAME, name);
            intent.putExtra(Extra.EXTRA_DOCUMENT_NUMBER, documentNumber);
            intent.putExtra(Extra.EXTRA_REFERENCE_NUMBER, referenceNumber);
            intent.putExtra(Extra.EXTRA_BARCODE_NUMBER, barcodeNumber);
            startActivity(intent);
        }
    }

    private void redirectSearchWithBarcode() {
        // Only the name is carried over; the other three fields are not passed.
        String name = mTextName.getText().toString();

        Intent intent = new Intent(this, SearchWithBarcodeLandscapeActivity.class);
        intent.putExtra(Extra.EXTRA_NAME, name);
        startActivity(intent);
    }
}
