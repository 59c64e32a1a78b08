/*
 * Marks the given ChangeCrbNameTask's name as saved when a GalnoRa.ACTION_NOVO_DEVICE_NAME
 * broadcast arrives; any other action delivered here is ignored.
 */
package com.gardera.MySafety;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import GalnoRa.GalnoRa;

class NewDeviceNameReceiver extends BroadcastReceiver {
    final MyCRBFragment.ChangeCrbNameTask task;

    NewDeviceNameReceiver(MyCRBFragment.ChangeCrbNameTask task) {
        this.task = task;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(GalnoRa.ACTION_NOVO_DEVICE_NAME)) {
            task.nameSaved = true;
        }
    }
}
