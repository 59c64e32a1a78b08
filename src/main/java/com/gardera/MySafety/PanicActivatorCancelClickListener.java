/*
 * Negative button of the remove-activator dialog. It does nothing, so pressing it only closes the
 * dialog and keeps the activator.
 */
package com.gardera.MySafety;

import android.content.DialogInterface;

class PanicActivatorCancelClickListener implements DialogInterface.OnClickListener {
    final PanicActivatorItemClickListener listener;

    PanicActivatorCancelClickListener(PanicActivatorItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
