/*
 * Connection for the BluetoothService used by the home fragment. On connect it stores the service
 * in the fragment and logs its hash code when INFO logging is enabled for the MySafety_UI tag. It
 * then runs whatever action pendingAction queued while unbound. On disconnect the stored service
 * is set to null.
 */
package com.gardera.MySafety;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.gardera.ineltec.services.BluetoothService;
import com.gardera.ineltec.vo.Gate;

class HomeBluetoothServiceConnection implements ServiceConnection {

    final HomeFragment fragment;

    HomeBluetoothServiceConnection(HomeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        fragment.bluetoothService = ((BluetoothService.LocalBinder) service).getService();
        if (Log.isLoggable("MySafety_UI", Log.INFO))
            Log.i("MySafety_UI", "BleServiceId " + fragment.bluetoothService.hashCode());

        // pendingAction records what was requested before the service was bound: 1 toggles find-me
        // and 2 opens the gate. Any other value does nothing.
        if (fragment.pendingAction == 1) {
            fragment.toggleFindMe();
        } else if (fragment.pendingAction == 2) {
            fragment.utils.openGate(fragment.getActivity(), fragment.bluetoothService, new Gate());
        }
        // Reset after dispatch, so a later reconnect does not repeat the same action.
        fragment.pendingAction = 0;
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        fragment.bluetoothService = null;
    }
}
