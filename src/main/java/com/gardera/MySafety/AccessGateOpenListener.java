/*
 * Handles the open-gate button of the unmanaged-gate dialog by asking Utils to open its gate
 * through the fragment's bound BluetoothService.
 */
package com.gardera.MySafety;

import android.view.View;

import com.gardera.ineltec.utils.Utils;
import com.gardera.ineltec.vo.Gate;

class AccessGateOpenListener implements View.OnClickListener {
    final AccessGatesFragment fragment;
    private final Gate gate;

    AccessGateOpenListener(AccessGatesFragment fragment, Gate gate) {
        this.fragment = fragment;
        this.gate = gate;
    }

    @Override
    public void onClick(View view) {
        Utils utils = new Utils(fragment.getActivity());
        // The service field is read at click time, not when the listener was built.
        utils.openGate(fragment.getActivity(), fragment.bluetoothService, gate);
    }
}
