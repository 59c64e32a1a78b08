/*
 * Retries registration from a dialog button. It hides the keyboard, shows the activity's progress
 * dialog, then calls registerUser again.
 */
package com.gardera.MySafety;

import android.content.DialogInterface;

class CadastroRetryListener implements DialogInterface.OnClickListener {
    final CadastroActivity activity;

    CadastroRetryListener(CadastroActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.activity.hideSoftKeyboard();
        this.activity.progressDialog.show();
        this.activity.registerUser();
    }
}
