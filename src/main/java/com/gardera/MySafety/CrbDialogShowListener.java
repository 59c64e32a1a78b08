/*
 * Fills the CRB name dialog when it appears, using the fragment's crbDevice, and shows battery
 * level and RSSI only while GalnoRa.myKey reports a connected state. It then hands the dialog's
 * positive button to a CrbSaveClickListener, so saving goes through that listener.
 */
package com.gardera.MySafety;

import GalnoRa.GalnoRa;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;

class CrbDialogShowListener implements DialogInterface.OnShowListener {
    final MyCRBFragment fragment;
    private final EditText nameField;
    private final EditText bleInfoField;
    private final EditText descriptionField;

    CrbDialogShowListener(MyCRBFragment fragment, EditText nameField, EditText bleInfoField, EditText descriptionField) {
        this.fragment = fragment;
        this.nameField = nameField;
        this.bleInfoField = bleInfoField;
        this.descriptionField = descriptionField;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        // With no device the fields stay as inflated and only the battery line is blanked.
        if (fragment.crbDevice != null) {
            nameField.setText(fragment.crbDevice.getName());
            bleInfoField.setText(fragment.crbDevice.getBleInfo());
            bleInfoField.setEnabled(false);
            String crbBatteryViewText;
            String btBat = "   ";
            if (GalnoRa.myKey != null && GalnoRa.myKey.state.equalsIgnoreCase("Conectado")) {
                final int btCrbBat = fragment.crbDevice.getBluetoothDevice().nivelBateria;
                // Only a positive level gets a percent sign, so 80 gives "Bat: 80%    Rssi: -60";
                // zero or less keeps three spaces.
                btBat = btCrbBat > 0 ? btCrbBat + "%" : btBat;
                crbBatteryViewText = "Bat: " + btBat + "    Rssi: " + fragment.crbDevice.getBluetoothDevice().rssi;
            } else {
                crbBatteryViewText = " ";
            }
            fragment.crbBatteryView.setText(crbBatteryViewText);
            fragment.crbBatteryView.setEnabled(false);
            descriptionField.setText(fragment.crbDevice.getDescription());
        } else {
            fragment.crbBatteryView.setText(" ");
        }
        // getButton returns the button only once the dialog is shown, which is why this runs here.
        // A listener set directly on the button does not close the dialog, so an empty name leaves
        // it open.
        Button buttonSave = fragment.nameDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        buttonSave.setOnClickListener(new CrbSaveClickListener(this, nameField, descriptionField));
    }
}
