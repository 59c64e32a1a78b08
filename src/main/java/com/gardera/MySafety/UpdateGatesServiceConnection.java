/*
 * One-shot binding: as soon as the BluetoothService connects, it asks the service to update all
 * gates, then unbinds itself from the fragment's activity. Disconnects are ignored.
 */
package com.gardera.MySafety;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.gardera.ineltec.services.BluetoothService;

class UpdateGatesServiceConnection implements ServiceConnection {

    final HomeFragment fragment;

    UpdateGatesServiceConnection(HomeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        //Do nothing
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {

        ((BluetoothService.LocalBinder) service).getService().updateAllGates();
        fragment.getActivity().unbindService(this);
    }
}
