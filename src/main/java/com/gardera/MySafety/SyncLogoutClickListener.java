/*
 * Logs the user out through Utils, then opens LoginActivity and finishes the SyncUI activity so it
 * leaves the back stack.
 */
package com.gardera.MySafety;

import android.content.DialogInterface;
import android.content.Intent;

import com.gardera.ineltec.utils.Utils;

class SyncLogoutClickListener implements DialogInterface.OnClickListener {
	final SyncUI syncUi;

	SyncLogoutClickListener(SyncUI syncUi) {
        this.syncUi = syncUi;
    }

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Utils u = new Utils(syncUi.activity);
		u.logUserOut();

		Intent it = new Intent(syncUi.activity, LoginActivity.class);
		syncUi.activity.startActivity(it);
		syncUi.activity.finish();		
	}
}
