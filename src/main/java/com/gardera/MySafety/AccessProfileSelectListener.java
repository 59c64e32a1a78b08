/*
 * Handles clicks in the profile dialog built by GateDeviceProfileClickListener. It reads the
 * chosen AccessProfile and opens its own DBFacade and database. It then saves the profile through
 * the owner activity's shared fields (gateDevice, device, ap, profileNameView) and refreshes the
 * screen with loadDetails. Every exit, including the early return, closes the cursor, database and
 * facade and dismisses the dialog.
 */
package com.gardera.MySafety;

import android.app.AlertDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.gardera.ineltec.adapter.TimeProfileAdapter;
import com.gardera.ineltec.db.DBFacade;
import com.gardera.ineltec.utils.Utils;
import com.gardera.ineltec.vo.AccessProfile;
import com.gardera.ineltec.vo.GateDevice;

import java.util.List;

/**
 * Applies the access profile chosen in the dialog list either to this gate device or to every key
 * of the same gate and device user, then closes the dialog.
 */
class AccessProfileSelectListener implements AdapterView.OnItemClickListener {

    final GateDeviceProfileClickListener owner;
    private final TimeProfileAdapter adapter;
    private final AlertDialog dialog;
    /**
     * Replaced on every click and read only within onItemClick.
     */
    private AccessProfile selectedProfile;

    AccessProfileSelectListener(GateDeviceProfileClickListener owner, TimeProfileAdapter adapter, AlertDialog dialog) {
        this.owner = owner;
        this.adapter = adapter;
        this.dialog = dialog;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The clicked row is read here, before the finally block closes the adapter cursor.
        selectedProfile = new AccessProfile((Cursor) parent.getAdapter().getItem(position));
        DBFacade facade = null;
        SQLiteDatabase db = null;

        try {

            // A new facade is created per click on the application context; the finally block
            // closes it along with its database.
            facade = new DBFacade(owner.activity.getApplicationContext());
            db = facade.getReadableDatabase();

            // When the device belongs to the current user, only this one record changes.
            if (new Utils(owner.activity.getApplicationContext()).getUserId() == owner.activity.gateDevice.getIdDeviceUser()) {

                // The shared gateDevice is changed before persisting, so the activity's object
                // holds the new id even if the write throws.
                owner.activity.gateDevice.setIdAccessProfile(selectedProfile.getId());
                facade.persistGateDevice(owner.activity.gateDevice, false, db);

                // Reloads using the same database, which is still open.
                owner.activity.loadDetails(facade, db);

            } else {
                // Another user's keys change only from a device of type 3. All of them are written
                // in one transaction, so either every key gets the profile or none does.
                if (owner.activity.device.getType() == 3) {

                    try {
                        // Begun before the keys are read, so the read and the writes share one
                        // transaction.
                        db.beginTransaction();
                        List<GateDevice> keys = facade.getGateDeviceForGateAndUser(owner.activity.gateDevice.getIdGate(),
                                        owner.activity.gateDevice.getIdDeviceUser(), db);
                        for (GateDevice key : keys) {
                            key.setIdAccessProfile(selectedProfile.getId());
                            facade.persistGateDevice(key, false, db);
                        }
                        // Without this mark, endTransaction rolls everything back: if persisting
                        // the second of three keys throws, none of the three keeps the new
                        // profile.
                        db.setTransactionSuccessful();
                        // Runs inside the open transaction on the same connection, so it sees the
                        // new profiles before they are committed.
                        owner.activity.loadDetails(facade, db);
                        new Utils(owner.activity.getApplicationContext()).setPendingListCreation();

                    } finally {
                        if (db != null)
                            db.endTransaction();
                    }

                } else {
                    // The return below still runs the outer finally, so the dialog closes and the
                    // resources are released.
                    Log.e("MySafety_UI", "Tentativa de alterar KEY de outro usuário.");
                    // Nothing was saved, so the screen keeps the stored profile.
                    return;
                }
            }

            // Runs on every branch that saved the profile, so the screen shows the chosen one.
            owner.activity.ap = selectedProfile;
            // Reached only after a save, on either branch.
            owner.activity.profileNameView.setText(selectedProfile.getName());
            new Utils(owner.activity.getApplicationContext()).setPendingListCreation();
        } finally {
            // The cursor, database and facade are released and the dialog is dismissed even when
            // persisting throws.
            if (adapter != null) {
                adapter.getCursor().close();
            }
            if (db != null) {
                db.close();
            }
            if (facade != null)
                facade.close();

            // Dismissed last, after the cursor, database and facade are closed.
            dialog.dismiss();
        }
    }
}
