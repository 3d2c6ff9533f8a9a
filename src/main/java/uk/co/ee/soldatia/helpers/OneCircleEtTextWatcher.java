/*
 * Forwards an EditText's onTextChanged and afterTextChanged to one listener and drops
 * beforeTextChanged, so the listener gets only the text and none of the positions.
 */
package uk.co.ee.soldatia.helpers;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Hands the search box's text changes on to the one-circle screen.
 */
public class OneCircleEtTextWatcher implements TextWatcher {

    private OnTextChangedListener mListener;

    /**
     * Every text change calls the listener, so it must not be null.
     */
    public OneCircleEtTextWatcher(OnTextChangedListener listener) {
        mListener = listener;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        mListener.onTextChanged(s);
    }

    @Override
    public void afterTextChanged(Editable s) {
        mListener.afterTextChanged(s);
    }

    public interface OnTextChangedListener {
        void onTextChanged(CharSequence newName);

        void afterTextChanged(Editable s);
    }
}
