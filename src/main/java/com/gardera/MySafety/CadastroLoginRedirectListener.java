/*
 * Sends the user from registration to login. It clears the "cadastrando" preference, opens
 * LoginActivity and finishes CadastroActivity so back does not return to the form.
 */
package com.gardera.MySafety;

import android.content.DialogInterface;
import android.content.Intent;

class CadastroLoginRedirectListener implements DialogInterface.OnClickListener {
    final CadastroActivity activity;

    CadastroLoginRedirectListener(CadastroActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.activity.prefsEditor.putBoolean("cadastrando", false);
        // apply writes to disk asynchronously, but the in-memory value is already false when
        // LoginActivity starts.
        this.activity.prefsEditor.apply();
        Intent login = new Intent(this.activity.getApplicationContext(), LoginActivity.class);
        this.activity.startActivity(login);
        this.activity.finish();
    }
}
