/*
 * On confirming logout, binds to BluetoothService so the logout can use the live service. The work
 * itself happens in LogoutServiceConnection once the binding connects.
 */
package com.gardera.MySafety;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.gardera.ineltec.services.BluetoothService;
import com.gardera.ineltec.utils.Utils;

class LogoutClickListener implements DialogInterface.OnClickListener {
    final MyProfileFragment fragment;

    LogoutClickListener(MyProfileFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        final Utils utils = new Utils(fragment.getActivity());
        Intent serviceIntent = new Intent(fragment.getActivity(), BluetoothService.class);
        // BIND_AUTO_CREATE starts the service if it is not running, so the connection callback
        // still arrives.
        fragment.getActivity().bindService(serviceIntent, new LogoutServiceConnection(this, utils), Context.BIND_AUTO_CREATE);
    }
}
