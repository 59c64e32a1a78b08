/*
 * New-email button of the confirm-email dialog. It calls confirmRegistration with false, where
 * status 0 or 1 uses true.
 */
package com.gardera.MySafety;

import android.content.DialogInterface;

class VerifyNewEmailListener implements DialogInterface.OnClickListener {
    final VerifyStatusHandler handler;

    VerifyNewEmailListener(VerifyStatusHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        this.handler.task.activity.confirmRegistration(false);
    }
}
