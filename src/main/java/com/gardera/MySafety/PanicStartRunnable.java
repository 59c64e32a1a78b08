/*
 * Sends the panic start broadcast from the fragment's activity, with the TESTE extra carrying the
 * test flag. Any exception is swallowed, for example when the fragment has no activity.
 */
package com.gardera.MySafety;

import android.content.Intent;

import com.gardera.ineltec.utils.Constants;

class PanicStartRunnable implements Runnable {

    final HomeFragment fragment;
    private final boolean testFlag;

    PanicStartRunnable(HomeFragment fragment, boolean testFlag) {
        this.fragment = fragment;
        this.testFlag = testFlag;
    }

    @Override
    public void run() {
        try {
            Intent i = new Intent(Constants.ACTION_PANIC_START);
            i.putExtra("TESTE", testFlag);
            fragment.getActivity().sendBroadcast(i);
        } catch (Exception e) { //NOSONAR
            //NOP
        }
    }
}
