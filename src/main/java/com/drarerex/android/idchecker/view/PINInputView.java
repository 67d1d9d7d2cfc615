package com.drarerex.android.idchecker.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarerex.android.idchecker.R;
import com.drarerex.android.idchecker.config.Config;
import com.drarerex.android.idchecker.util.SoftKeyboardUtils;

/**
 * Inflates its layout into itself. The digits are typed into a see-through EditText that lies under
 * the row of PIN characters, so a tap on the row focuses it and brings up the keyboard; each typed
 * digit fills the next character. Once Config.PIN_LENGTH digits are typed, the keyboard is hidden
 * and the listener gets the whole PIN.
 */
public class PINInputView extends RelativeLayout implements TextWatcher, TextView.OnEditorActionListener {

    private static final int[] PIN_CHAR_IDS = {
            R.id.image_pin_char_1, R.id.image_pin_char_2, R.id.image_pin_char_3, R.id.image_pin_char_4, R.id.image_pin_char_5
    };

    private EditText mTextPINCode;
    private ImageView[] mImagePINChars;
    private PINInputListener mPINInputListener;

    // ********************************************************************************
    // View constructors

    public PINInputView(Context context) {
        super(context);
        init();
    }

    public PINInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PINInputView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    // ********************************************************************************
    // Public methods

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        updatePINChars(s.length());

        // Fires on every change that leaves a full PIN, so a corrected digit completes again.
        if (s.length() == Config.PIN_LENGTH) {
            hideSoftKeyboard();
            if (mPINInputListener != null) {
                mPINInputListener.onPINInputCompleted(this, s.toString());
            }
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;

        // Only the Done action is consumed; it hands on whatever has been typed so far.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (mPINInputListener != null) {
                mPINInputListener.onPINInputSubmitted(this, mTextPINCode.getText().toString());
            }
            handled = true;
        }

        return handled;
    }

    /**
     * Empties the PIN and every character; the listener is not called.
     */
    public void clearPINChars() {
        mTextPINCode.setText("");
    }

    public void focus() {
        mTextPINCode.requestFocus();
    }

    /**
     * Toggles the keyboard (see SoftKeyboardUtils), so call it only while the keyboard is hidden.
     */
    public void openSoftKeyboard() {
        SoftKeyboardUtils.openSoftKeyboard(getContext());
    }

    public void hideSoftKeyboard() {
        SoftKeyboardUtils.hideSoftKeyboard(getContext(), mTextPINCode.getWindowToken());
    }

    public void setPINInputListener(PINInputListener pinInputListener) {
        mPINInputListener = pinInputListener;
    }

    // ********************************************************************************
    // Private methods

    private void init() {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.view_pin_input, this);

        mTextPINCode = (EditText) findViewById(R.id.text_pin_code);
        mTextPINCode.setFilters(new InputFilter[] { new InputFilter.LengthFilter(Config.PIN_LENGTH) });
        mTextPINCode.addTextChangedListener(this);
        mTextPINCode.setOnEditorActionListener(this);

        mImagePINChars = new ImageView[PIN_CHAR_IDS.length];
        for (int i = 0; i < PIN_CHAR_IDS.length; i++) {
            mImagePINChars[i] = (ImageView) findViewById(PIN_CHAR_IDS[i]);
        }
    }

    /**
     * The first pinLength characters are drawn filled, the rest empty.
     */
    private void updatePINChars(int pinLength) {
        for (int i = 0; i < mImagePINChars.length; i++) {
            mImagePINChars[i].setImageResource(i < pinLength ? R.drawable.pin_char_filled : R.drawable.pin_char_empty);
        }
    }

    // ********************************************************************************
    // Public interfaces

    public interface PINInputListener {
        public void onPINInputCompleted(PINInputView pinInputView, String pin);

        public void onPINInputSubmitted(PINInputView pinInputView, String pin);
    }
}
