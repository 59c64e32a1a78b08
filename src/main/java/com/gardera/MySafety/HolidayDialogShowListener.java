/*
 * Swaps the shown dialog's positive button handler for a HolidaySaveClickListener. The button
 * exists only after show, and the new handler bypasses the automatic dismiss, so the dialog stays
 * open until a save succeeds.
 */
package com.gardera.MySafety;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

class HolidayDialogShowListener implements DialogInterface.OnShowListener {

    final HolidayUtils holidayUtils;
    private final View view;
    private final AlertDialog dialog;


    HolidayDialogShowListener(HolidayUtils holidayUtils, AlertDialog dialog, View view) {
        this.holidayUtils = holidayUtils;
        this.dialog = dialog;
        this.view = view;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        b.setOnClickListener(new HolidaySaveClickListener(this, view, dialog));
    }
}
