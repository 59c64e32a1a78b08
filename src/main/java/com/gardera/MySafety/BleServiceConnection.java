/*
 * Binds a BluetoothService into the given task. On connection the binder is unwrapped into the
 * task's bleService field, and on disconnection that field is cleared to null.
 */
package com.gardera.MySafety;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.gardera.ineltec.services.BluetoothService;

class BleServiceConnection implements ServiceConnection {
final BleServiceAsyncTask task;
	BleServiceConnection(BleServiceAsyncTask task) {
		this.task = task;
	}
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		task.bleService = ((BluetoothService.LocalBinder) service).getService();	
	}
	@Override
	public void onServiceDisconnected(ComponentName name) {
    	task.bleService = null;
	}
}
