/*
 * Opens the fragment's gate when the button is clicked. It passes whatever bluetoothService the
 * service connection last set, which is null after a disconnect.
 */
package com.gardera.MySafety;

import android.view.View;

import com.gardera.ineltec.utils.Utils;

class GateDetailsOpenListener implements View.OnClickListener {
    final GateDetailsFragment fragment;

    GateDetailsOpenListener(GateDetailsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        new Utils(this.fragment.getActivity()).openGate(this.fragment.getActivity(), this.fragment.bluetoothService, this.fragment.gate);
    }
}
