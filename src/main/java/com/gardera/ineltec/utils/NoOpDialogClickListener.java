/*
 * Ignores every dialog click; nothing runs, whichever button or item was chosen.
 */
package com.gardera.ineltec.utils;

import android.content.DialogInterface;

class NoOpDialogClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        //DONOTHING
    }
}
