package com.drarerex.android.idchecker.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.drarerex.android.idchecker.R;

/**
 * Inflates two PIN inputs into itself: the new PIN and its confirmation. Completing the first
 * moves to the second; completing the second reports whether both PINs are the same.
 */
public class NewPINInputView extends RelativeLayout implements PINInputView.PINInputListener {

    private PINInputView mPINInputNew;
    private PINInputView mPINInputNewConfirm;
    private NewPINInputListener mNewPINInputListener;

    /**
     * The last PIN completed in the first input, or null since the last reset.
     */
    private String mNewPIN;

    // ********************************************************************************
    // View constructors

    public NewPINInputView(Context context) {
        super(context);
        init();
    }

    public NewPINInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NewPINInputView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    // ********************************************************************************
    // Public methods

    @Override
    public void onPINInputCompleted(PINInputView pinInputView, String pin) {
        if (pinInputView == mPINInputNew) {
            // The completed input has hidden the keyboard; it opens again on the confirmation.
            mNewPIN = pin;
            mPINInputNewConfirm.focus();
            mPINInputNewConfirm.openSoftKeyboard();
        } else if (pinInputView == mPINInputNewConfirm) {
            boolean success = mNewPIN != null && mNewPIN.equals(pin);
            if (mNewPINInputListener != null) {
                mNewPINInputListener.onPINConfirmed(this, success, mNewPIN);
            }
        }
    }

    @Override
    public void onPINInputSubmitted(PINInputView pinInputView, String pin) {
        // Only completion moves the entry on.
    }

    /**
     * Empties both inputs and puts the focus back on the first.
     */
    public void reset() {
        mNewPIN = null;
        mPINInputNew.clearPINChars();
        mPINInputNewConfirm.clearPINChars();
        mPINInputNew.focus();
    }

    public void setNewPINInputListener(NewPINInputListener newPINInputListener) {
        mNewPINInputListener = newPINInputListener;
    }

    // ********************************************************************************
    // Private methods

    private void init() {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.view_new_pin_input, this);

        mPINInputNew = (PINInputView) findViewById(R.id.pin_input_new);
        mPINInputNewConfirm = (PINInputView) findViewById(R.id.pin_input_new_confirm);

        mPINInputNew.setPINInputListener(this);
        mPINInputNewConfirm.setPINInputListener(this);
    }

    // ********************************************************************************
    // Public interfaces

    public interface NewPINInputListener {
        public void onPINConfirmed(NewPINInputView newPINInputView, boolean success, String newPIN);
    }
}
