/*
 * Watches the port field and, on each edit, marks its layout as in error while the text is empty,
 * then asks the activity to re-check whether submit may be enabled.
 */
package com.torrofen.printhand;

import android.text.Editable;
import android.text.TextWatcher;

import com.google.android.material.textfield.TextInputLayout;

public final class PortFieldWatcher implements TextWatcher {
    final TextInputLayout layout;
    final NetworkPrinterCreatorActivity activity;

    public PortFieldWatcher(TextInputLayout layout, NetworkPrinterCreatorActivity activity) {
        this.layout = layout;
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // A one-space error shows the error state with no visible message, and an empty string
        // clears it. Programmatic setText from the protocol handlers also arrives here.
        this.layout.setError(s != null && s.length() != 0 ? "" : " ");
        NetworkPrinterCreatorActivity.onInputChanged(this.activity);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
