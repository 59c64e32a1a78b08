/*
 * Clears the validation error on an edit field whenever its focus changes, whether the field gains
 * or loses focus.
 */
package com.gardera.MySafety;

import android.view.View;
import android.widget.EditText;

class CadastroFocusListener implements View.OnFocusChangeListener {
    final CadastroActivity activity;

    CadastroFocusListener(CadastroActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (v instanceof EditText) {
            ((EditText) v).setError(null);
        }
    }
}
