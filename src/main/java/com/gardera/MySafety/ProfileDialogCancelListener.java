/*
 * Closes the profile list's cursor when the selection dialog ends through its negative button or
 * is cancelled, for example by back, since the dialog is cancelable.
 */
package com.gardera.MySafety;

import android.content.DialogInterface;

import com.gardera.ineltec.adapter.TimeProfileAdapter;

class ProfileDialogCancelListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
    final GateDeviceProfileClickListener listener;
    private final TimeProfileAdapter adapter;

    ProfileDialogCancelListener(GateDeviceProfileClickListener listener, TimeProfileAdapter adapter) {
        this.listener = listener;
        this.adapter = adapter;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.adapter.getCursor().close();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancel reuses the button path, so both routes close the cursor the same way.
        onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
    }
}
