/*
 * A phone number entry view: init inflates view_mobile_phone_input, finds the text field and the
 * submit button, and registers this view as the listener of both. A click and an editor action are
 * each routed through notifyMobilePhoneInputListener, which reads the text at that moment. The
 * owner sets a MobilePhoneInputListener through setMobilePhoneInputListener; until one is set,
 * submissions are dropped.
 */
package com.drarerex.android.idchecker.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarerex.android.idchecker.R;

/**
 * Inflates its layout into itself. Both the submit button and the keyboard Done action end in the
 * same callback, which carries the current number text.
 */
public class MobilePhoneInputView extends RelativeLayout implements View.OnClickListener, TextView.OnEditorActionListener {

    private EditText mTextMobilePhone;
    private Button mButtonSubmit;
    private MobilePhoneInputListener mMobilePhoneInputListener;

    // ********************************************************************************
    // View constructors

    public MobilePhoneInputView(Context context) {
        // Each constructor calls init, so the child views exist whichever constructor creates this
        // view.
        super(context);
        init();
    }

    public MobilePhoneInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MobilePhoneInputView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    // ********************************************************************************
    // Public methods

    @Override
    public void onClick(View v) {
        // Only the submit button is registered with this view, so any other id does nothing.
        switch (v.getId()) {
            case R.id.button_submit:
                notifyMobilePhoneInputListener();
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;

        // Only the Done action is consumed.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            notifyMobilePhoneInputListener();
            handled = true;
        }

        // Returning false for other actions leaves them to the EditText's default handling.
        return handled;
    }

    public void focus() {
        mTextMobilePhone.requestFocus();
    }

    public void setMobilePhoneInputListener(MobilePhoneInputListener mobilePhoneInputListener) {
        mMobilePhoneInputListener = mobilePhoneInputListener;
    }

    // ********************************************************************************
    // Private methods

    private void init() {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as the root attaches the inflated children here, so the findViewById calls
        // below find them.
        layoutInflater.inflate(R.layout.view_mobile_phone_input, this);

        mTextMobilePhone = (EditText) findViewById(R.id.text_mobile_phone);
        mButtonSubmit = (Button) findViewById(R.id.button_submit);

        // The field and the button both report to this view, which sends either event on to the
        // single listener.
        mTextMobilePhone.setOnEditorActionListener(this);
        mButtonSubmit.setOnClickListener(this);
    }

    /**
     * The number is passed exactly as typed, even when empty.
     */
    private void notifyMobilePhoneInputListener() {
        String mobilePhone = mTextMobilePhone.getText().toString();

        // With no listener set, the typed number is read and then discarded.
        if (mMobilePhoneInputListener != null) {
            mMobilePhoneInputListener.onMobilePhoneSubmitted(mobilePhone);
        }
    }

    // ********************************************************************************
    // Public interfaces

    public interface MobilePhoneInputListener {
        /**
         * mobilePhone is the raw text of the field and may be empty; it comes from either the
         * submit click or the Done action.
         */
        public void onMobilePhoneSubmitted(String mobilePhone);
    }
}
