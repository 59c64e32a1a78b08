/*
 * Returns the chosen BLE device to the activity that started ScanActivity. Its name, address and
 * type go into a result Intent under ScanActivity's keys, the result is set to RESULT_OK, and the
 * scan activity finishes.
 */
package com.gardera.MySafety;

import GalnoRa.BleDevice;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

class BleDeviceConfirmListener implements android.content.DialogInterface.OnClickListener {
	final BleDeviceClickListener bleClickListener;
	private final BleDevice bleDevice;

	BleDeviceConfirmListener(BleDeviceClickListener bleClickListener, BleDevice bleDevice) {
		this.bleClickListener = bleClickListener;
		this.bleDevice = bleDevice;
	}
	
	public void onClick(DialogInterface dialog, int which) {
		Intent intent = new Intent();
		intent.putExtra(ScanActivity.DEVICE_NAME_ATTR, bleDevice.deviceName);
		intent.putExtra(ScanActivity.DEVICE_ADDRESS_ATTR, bleDevice.deviceAddress);
		intent.putExtra(ScanActivity.DEVICE_TYPE_ATTR, bleDevice.tipoBle);
		// The result is set before finish so that the caller receives the Intent.
		bleClickListener.scanActivity.setResult(Activity.RESULT_OK, intent);
		bleClickListener.scanActivity.finish();
	}
}
