/*
 * Handles a tap on a scanned BLE device. An address already in alreadyAddedAddresses only shows a
 * toast. Otherwise the scan is stopped and a hint dialog is shown, whose OK button passes the
 * device to BleDeviceConfirmListener.
 */
package com.gardera.MySafety;

import GalnoRa.BleDevice;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

class BleDeviceClickListener implements AdapterView.OnItemClickListener {
	final ScanActivity scanActivity;

	BleDeviceClickListener(ScanActivity activity) {
		scanActivity = activity;
	}
	
	@Override
	public void onItemClick(AdapterView parent, View v, int position, long id) {
        // The adapter's items must be BleDevice objects, or this cast throws.
        BleDevice bleDev = (BleDevice) parent.getItemAtPosition(position);
        if (scanActivity.alreadyAddedAddresses.contains(bleDev.deviceAddress)) {
            Toast toast = Toast.makeText(scanActivity.getApplicationContext(),
                    R.string.err_crb_already_registered_on_gate, Toast.LENGTH_SHORT);
            toast.show();
        } else {
            // The scan stops before the prompt appears; the dialog has no negative button, so
            // backing out of it leaves the scan stopped.
            scanActivity.stopScan();

            // Prompt key information before proceed with association
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(scanActivity);
            alertDialog.setTitle(R.string.sKey_Hint_title);
            alertDialog.setMessage(R.string.sKey_Hint);

            // Setting Positive "Yes" Button
            alertDialog.setPositiveButton(R.string.btn_ok, new BleDeviceConfirmListener(this, bleDev));

            // Showing Alert Message
            alertDialog.create().show();
        }
    }
}
