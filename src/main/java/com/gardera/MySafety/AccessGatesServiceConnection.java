/*
 * Keeps AccessGatesFragment's bluetoothService in step with the binding. When the static
 * adicionarPortao flag is raised, it calls addGate once the service is available.
 */
package com.gardera.MySafety;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.gardera.ineltec.services.BluetoothService;

class AccessGatesServiceConnection implements ServiceConnection {
    final AccessGatesFragment fragment;

    AccessGatesServiceConnection(AccessGatesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        fragment.bluetoothService = ((BluetoothService.LocalBinder) service).getService();
        if (AccessGatesFragment.adicionarPortao) {
            fragment.addGate();
        }
        // The flag is cleared after every connection, whether or not addGate ran, so a later
        // rebind never repeats the call.
        AccessGatesFragment.adicionarPortao = false;
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        // From here on, the fragment's users see a null service.
        fragment.bluetoothService = null;
    }
}
