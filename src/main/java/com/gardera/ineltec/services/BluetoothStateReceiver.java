/*
 * Reacts to Bluetooth adapter state broadcasts on behalf of a BluetoothService, acting only when
 * the adapter leaves or reaches the on state. On leaving it, the receiver calls gattOk on the
 * service's galnoRa when that is present, saves a CRB_Bluetooth_Off event and shows two
 * notifications. On reaching it, the receiver saves CRB_Bluetooth_On, cancels notification id 8
 * and calls gattOk. It then re-checks the adapter unless the service state is WEBPORTAO_OK, and
 * shows the running status.
 */
package com.gardera.ineltec.services;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.gardera.MySafety.R;
import com.gardera.ineltec.utils.Utils;
import com.gardera.ineltec.vo.EventTypeName;

class BluetoothStateReceiver extends BroadcastReceiver {
    final BluetoothService service;

    BluetoothStateReceiver(BluetoothService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            // Missing extras default to STATE_ON, so a broadcast with neither extra matches no
            // branch and does nothing.
            final int extraCurrentState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                    BluetoothAdapter.STATE_ON);
            final int extraPreviousState = intent.getIntExtra(
                    BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_ON);
            if (Log.isLoggable("MySafety_BT", Log.DEBUG)) {
                Log.d(service.logTag, "Previous " + extraPreviousState + " current "
                        + extraCurrentState);
            }

            // Any non-ON current state counts as off, so ON to TURNING_OFF fires here. The later
            // TURNING_OFF to OFF matches neither branch, so each off cycle records one event.
            if (extraPreviousState == BluetoothAdapter.STATE_ON
                    && extraCurrentState != BluetoothAdapter.STATE_ON) {
                if (service.galnoRa != null) {
                    service.galnoRa.gattOk();
                }

                new Utils(service.getApplicationContext()).saveEvent(EventTypeName.CRB_Bluetooth_Off, "", "");
                service.showNotification("Bluetooth desligado, sem acesso a portões");
                service.showBluetoothOffNotification();

                Log.d(service.logTag, "Previous ON current OFF");

            } else if (extraPreviousState != BluetoothAdapter.STATE_ON
                    && extraCurrentState == BluetoothAdapter.STATE_ON) {
                if (Log.isLoggable("MySafety_BT", Log.DEBUG)) {
                    Log.d(service.logTag, "Previous OFF current ON");
                }

                new Utils(service.getApplicationContext()).saveEvent(EventTypeName.CRB_Bluetooth_On, "", "");
                NotificationManager notificationManager = (NotificationManager) service
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(8);
                if (service.galnoRa != null) {
                    service.galnoRa.gattOk();
                }

                // When the service already reports WEBPORTAO_OK, the adapter check is skipped and
                // only the running notification is refreshed.
                if (!BluetoothService.ConnectionState.WEBPORTAO_OK.equals(service.state)) {
                    service.checkBluetoothAdapter();
                }
                service.showNotification(service.getString(R.string.ble_service_status_running));
            }
        }
    }
}
