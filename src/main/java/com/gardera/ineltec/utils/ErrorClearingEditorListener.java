/*
 * Clears the error shown on an EditText whenever the user fires an editor action on it.
 */
package com.gardera.ineltec.utils;

import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

class ErrorClearingEditorListener implements TextView.OnEditorActionListener {
    final Utils utils;

    ErrorClearingEditorListener(Utils utils) {
        this.utils = utils;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (v instanceof EditText) {
            ((EditText) v).setError(null);
        }
        // Returning false leaves the action unconsumed, so the framework's default handling still
        // runs.
        return false;
    }
}
