package com.gardera.MySafety;

import android.content.DialogInterface;

/**
 * Used for dialog buttons that only need to close the dialog. AlertDialog dismisses itself after
 * the click.
 */
class NoOpDialogClickListener implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {
        //NOP
    }
}
