/*
 * Adds devices reported by GalnoRa scan broadcasts to the ScanActivity list: the DEVICE_ADDRESS
 * extra is looked up in the activity's bluetoothService, and the adapter is refreshed only when
 * addDevice returns true.
 */
package com.gardera.MySafety;

import GalnoRa.GalnoRa;
import GalnoRa.BleDevice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

class ScanResultReceiver extends BroadcastReceiver {
	final ScanActivity scanActivity;

	ScanResultReceiver(ScanActivity scanActivity) {
        this.scanActivity = scanActivity;
    }

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Log.isLoggable("MySafety_BT", Log.DEBUG))
			Log.d("MySafety_BT", "SCAN_ACTIVITY RECEBENDO INFO DO WEBPORTAO");

		String ACTION = intent.getAction();

		String DATA = intent.getStringExtra(GalnoRa.EXTRA_DATA);
		String address = intent.getStringExtra(GalnoRa.DEVICE_ADDRESS);

		// An address equal to "FIM" is skipped; putting the literal first means a null address
		// takes the lookup path instead of throwing here.
		if(!"FIM".equals(address)){
			BleDevice device = scanActivity.bluetoothService.getDevice(address);

			if (Log.isLoggable("MySafety_BT", Log.DEBUG))
				Log.d("MySafety_BT", "Action: " + ACTION + " -Dado: " + DATA
						+ " -Address " + address + " device: " + device);

			if (scanActivity.deviceAdapter.addDevice(device))
				scanActivity.deviceAdapter.notifyDataSetChanged();
		}
	}
}
