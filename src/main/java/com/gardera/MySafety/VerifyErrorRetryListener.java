/*
 * OK button of the status-check error dialog; it runs the form's validateAndSave again.
 */
package com.gardera.MySafety;

import android.content.DialogInterface;

class VerifyErrorRetryListener implements DialogInterface.OnClickListener {
    final VerifyStatusHandler handler;

    VerifyErrorRetryListener(VerifyStatusHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.handler.task.activity.validateAndSave();
    }
}
