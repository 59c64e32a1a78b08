/*
 * Removes a gate key after the user confirms, then finishes the activity in every case. If the
 * current user is the gate device's user, only that device is marked removed and saved. Otherwise,
 * when the activity's device type is 3, every gate device for that gate and device user is marked
 * removed inside one transaction. With any other type, only an error is logged.
 */
package com.gardera.MySafety;

import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.gardera.ineltec.db.DBFacade;
import com.gardera.ineltec.utils.Utils;
import com.gardera.ineltec.vo.GateDevice;

import java.util.List;

class RemoveGateKeyClickListener implements DialogInterface.OnClickListener {

    final GateDeviceViewActivity activity;

    RemoveGateKeyClickListener(GateDeviceViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        Utils utils = new Utils(activity.getApplicationContext());

        if (utils.getUserId() == activity.gateDevice.getIdDeviceUser()) {
            DBFacade facade = null;
            try {
                facade = new DBFacade(activity.getApplicationContext());
                activity.gateDevice.setRemoved();
                facade.persistGateDevice(activity.gateDevice, false);
                new Utils(activity.getApplicationContext()).setPendingListCreation();
            } finally {
                if (facade != null)
                    facade.close();
            }

        } else {
            if (activity.device.getType() == 3) {

                DBFacade facade = null;
                SQLiteDatabase db = null;
                try {
                    facade = new DBFacade(activity.getApplicationContext());
                    db = facade.getReadableDatabase();
                    // The transaction makes the removals land together: if any persist throws,
                    // setTransactionSuccessful is skipped and endTransaction rolls them all back.
                    db.beginTransaction();

                    List<GateDevice> keys = facade.getGateDeviceForGateAndUser(activity.gateDevice.getIdGate(),
                            activity.gateDevice.getIdDeviceUser(), db);
                    for (GateDevice key : keys) {
                        key.setRemoved();
                        facade.persistGateDevice(key, false, db);
                    }

                    db.setTransactionSuccessful();
                    // Called only after success is marked, so a failed batch never requests list
                    // creation.
                    utils.setPendingListCreation();
                } finally {
                    if (db != null) {
                        // endTransaction has to run before close, so that it commits or rolls back
                        // the batch.
                        db.endTransaction();
                        db.close();
                    }
                    if (facade != null)
                        facade.close();
                }

            } else {
                Log.e("MySafety_UI", "Tentativa de remover KEY de outro usuário.");
            }
        }
        activity.finish();
    }
}
