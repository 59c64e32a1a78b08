/*
 * Keeps GateDetailsFragment's bluetoothService in step with the binding: the bound service once
 * connected, null once disconnected. GateDetailsOpenListener passes that field along when opening
 * the gate.
 */
package com.gardera.MySafety;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.gardera.ineltec.services.BluetoothService;

class GateDetailsServiceConnection implements ServiceConnection {
    final GateDetailsFragment fragment;

    GateDetailsServiceConnection(GateDetailsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        this.fragment.bluetoothService = ((BluetoothService.LocalBinder) service).getService();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        this.fragment.bluetoothService = null;
    }
}
