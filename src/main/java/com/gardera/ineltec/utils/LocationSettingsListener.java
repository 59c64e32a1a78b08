/*
 * Dialog button handler that opens the system location settings only when built with enabled set
 * to true; otherwise the click does nothing.
 */
package com.gardera.ineltec.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

class LocationSettingsListener implements DialogInterface.OnClickListener {
    private final Context context;
    private final boolean enabled;

    LocationSettingsListener(boolean enabled, Context context) {

        this.enabled = enabled;
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // enabled is fixed at construction, so a given instance always behaves the same way.
        if (enabled) {
            //this will navigate user to the device location settings screen
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            context.startActivity(intent);
        }
    }
}
