/*
 * Persists the typed text as the gate device's manager description after every edit.
 * afterTextChanged updates the activity's shared gateDevice, saves it, and reloads the activity's
 * details when the save reports a positive result.
 */
package com.gardera.MySafety;

import android.database.sqlite.SQLiteDatabase;
import android.text.Editable;
import android.text.TextWatcher;

import com.gardera.ineltec.db.DBFacade;

class DescriptionTextWatcher implements TextWatcher {

    final GateDeviceViewActivity activity;

    DescriptionTextWatcher(GateDeviceViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        DBFacade facade = null;
        SQLiteDatabase db = null;

        activity.gateDevice.setDescriptionManager(s.toString());

        try {
            facade = new DBFacade(activity);
            db = facade.getWritableDatabase();

            long result = facade.persistGateDevice(activity.gateDevice, false,db);

            // Details are reloaded with the same open facade and database, so this has to happen
            // before the finally block closes them.
            if(result > 0){
                activity.loadDetails(facade, db);
            }

        } finally {
            if (db != null)
                db.close();

            if (facade != null)
                facade.close();
        }
    }
}
