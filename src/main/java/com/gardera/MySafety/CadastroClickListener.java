/*
 * Sends a click on the registration button to CadastroActivity.validateAndSave, which does the
 * checking and saving.
 */
package com.gardera.MySafety;

import android.view.View;

class CadastroClickListener implements View.OnClickListener {
    final CadastroActivity activity;

    CadastroClickListener(CadastroActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        this.activity.validateAndSave();
    }
}
