/*
 * Handles the confirm dialog's test button by flipping the fragment's current panic state with the
 * test flag true, whereas the slider path passes false.
 */
package com.gardera.MySafety;

import android.content.DialogInterface;

class PanicToggleDialogClickListener implements DialogInterface.OnClickListener {

    final PanicButtonClickListener panicButtonListener;

    PanicToggleDialogClickListener(PanicButtonClickListener panicButtonListener) {
        this.panicButtonListener = panicButtonListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        panicButtonListener.fragment.applyPanicState(!panicButtonListener.fragment.utils.isOnPanic(), true);
    }
}
