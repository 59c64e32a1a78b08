/*
 * Dialog button handler that does nothing, so the button's default behaviour of closing the dialog
 * is its only effect.
 */
package com.gardera.MySafety;

import android.content.DialogInterface;

class PanicActivatorNoOpClickListener implements DialogInterface.OnClickListener {
    final PanicActivatersFragment fragment;

    PanicActivatorNoOpClickListener(PanicActivatersFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
