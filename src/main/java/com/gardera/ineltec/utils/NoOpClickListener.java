/*
 * Dialog click handler that ignores every button and item click it receives.
 */
package com.gardera.ineltec.utils;

import android.content.DialogInterface;

class NoOpClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        //DONOTHING
    }
}
