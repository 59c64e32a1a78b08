/*
 * OK button of the confirm-email dialog; it finishes the registration activity reached through the
 * handler's task.
 */
package com.gardera.MySafety;

import android.content.DialogInterface;

class VerifyConfirmEmailListener implements DialogInterface.OnClickListener {
    final VerifyStatusHandler handler;

    VerifyConfirmEmailListener(VerifyStatusHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        this.handler.task.activity.finish();
    }
}
