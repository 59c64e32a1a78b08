/*
 * On confirming a reset, clears the random CRB id flag and the device's BLE info and name, then
 * saves the CRB under the default name string; crbDevice must be non-null here.
 */
package com.gardera.MySafety;

import android.content.DialogInterface;

class CrbResetClickListener implements DialogInterface.OnClickListener {
    final MyCRBFragment fragment;

    CrbResetClickListener(MyCRBFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        fragment.utils.setRandomCrbId(false);
        fragment.crbDevice.setBleInfo("");
        fragment.crbDevice.setName("");
        fragment.saveCrb("", fragment.getActivity().getString(R.string.meu_crb_name));
    }
}
