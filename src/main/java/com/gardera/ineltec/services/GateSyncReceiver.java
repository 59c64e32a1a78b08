/*
 * Decides on each broadcast whether the gates need reconfiguring. It does nothing unless the
 * service reports Bluetooth 4.0 as on. It then compares the database's global counter with the
 * "last_gate_sync" preference and starts a ReconfigureGatesThread when the two differ.
 */
package com.gardera.ineltec.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.gardera.ineltec.db.DBFacade;

class GateSyncReceiver extends BroadcastReceiver {
    final BluetoothService service;

    GateSyncReceiver(BluetoothService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Only a positive result from isBluetooth40On lets the check go on; zero or negative
        // returns at once.
        int bluetoothState = service.isBluetooth40On();
        if (bluetoothState <= 0)
            return;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        long lastCounter = preferences.getLong("last_gate_sync", 0);

        long currentCounter = 0;

        DBFacade dbFacade = null;
        try {
            dbFacade = new DBFacade(service.getApplicationContext());
            // If reading the counter fails, currentCounter stays 0. With a stored value of 5, for
            // example, 0 != 5 still triggers a reconfigure.
            currentCounter = dbFacade.getGlobalCounter();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (dbFacade != null) dbFacade.close();
        }

        // gates are reconfigured when the local counter differs from the last gate sync
        if (currentCounter != lastCounter) {
            if (Log.isLoggable("MySafety_BT", Log.DEBUG))
                Log.d("MySafety_BT", "reconfigureGates");
            // The update runs on its own thread, so onReceive returns without waiting for the
            // gates.
            new ReconfigureGatesThread(this).start();
        }
    }

}
