/*
 * Tracks the bound BluetoothService for TestesListaFragment: the local binder's service is stored
 * on connect and cleared on disconnect, so fragment code must handle a null bluetoothService.
 */
package com.gardera.MySafety;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.gardera.ineltec.services.BluetoothService;

class TestesServiceConnection implements ServiceConnection {
	final TestesListaFragment fragment;

	TestesServiceConnection(TestesListaFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
		fragment.bluetoothService = ((BluetoothService.LocalBinder) iBinder)
				.getService();
	}

	@Override
	public void onServiceDisconnected(ComponentName componentName) {
		fragment.bluetoothService = null;
	}
}
