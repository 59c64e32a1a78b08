/*
 * OK button of the already-registered dialog. It opens LoginActivity and finishes the registration
 * screen. The "cadastrando" flag was already cleared when the dialog was built.
 */
package com.gardera.MySafety;

import android.content.DialogInterface;
import android.content.Intent;

class VerifyExistingUserListener implements DialogInterface.OnClickListener {
    final VerifyStatusHandler handler;

    VerifyExistingUserListener(VerifyStatusHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        Intent login = new Intent(this.handler.task.activity.getApplicationContext(), LoginActivity.class);
        this.handler.task.activity.startActivity(login);
        this.handler.task.activity.finish();
    }
}
