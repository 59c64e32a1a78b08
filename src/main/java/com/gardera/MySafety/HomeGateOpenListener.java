/*
 * Click handler for the home screen's open button. With the fragment's service bound it calls
 * utils.openGate at once; otherwise it records the request and starts binding.
 */
package com.gardera.MySafety;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.gardera.ineltec.services.BluetoothService;
import com.gardera.ineltec.vo.Gate;

/**
 * Conecta ao bluetooth service, se necessário, e abre o portão.
 */
class HomeGateOpenListener implements View.OnClickListener {

    final HomeFragment fragment;

    HomeGateOpenListener(HomeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // Without a bound service, the request is stored as pendingAction 2. The service connection
        // carries it out once binding completes.
        if (fragment.bluetoothService == null) {
            fragment.pendingAction = 2;
            Intent bleService = new Intent(fragment.getActivity(), BluetoothService.class);
            // bindService returns before the connection exists, which is why pendingAction is set
            // just above.
            fragment.getActivity().bindService(bleService, fragment.serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            fragment.utils.openGate(fragment.getActivity(), fragment.bluetoothService, new Gate());
        }
    }
}
