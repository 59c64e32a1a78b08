/*
 * Clears any validation error shown on an edit field when its keyboard action fires.
 */
package com.gardera.MySafety;

import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

class CadastroEditorActionListener implements TextView.OnEditorActionListener {
    final CadastroActivity activity;

    CadastroEditorActionListener(CadastroActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (v instanceof EditText) {
            ((EditText) v).setError(null);
        }
        // Returning false leaves the action unhandled, so the default editor behaviour still runs.
        return false;
    }
}
