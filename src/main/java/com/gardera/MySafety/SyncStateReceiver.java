/*
 * Feeds SyncDataService broadcasts to SyncUI: an error or finished flag stores the whole intent in
 * resultIntent, any other broadcast turns its STATE_ATTR into the progress dialog's message via
 * SyncState.getDescription.
 */
package com.gardera.MySafety;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gardera.ineltec.services.SyncDataService;

class SyncStateReceiver extends BroadcastReceiver {
	final SyncUI syncUi;

	SyncStateReceiver(SyncUI syncUi) {
        this.syncUi = syncUi;
    }

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getBooleanExtra(SyncDataService.ERROR_ATTR, false) || intent.getBooleanExtra(SyncDataService.FINISHED_ATTR, false))
			syncUi.resultIntent = intent;
		else {
			String state = intent.getStringExtra(SyncDataService.STATE_ATTR);
			// A missing or unknown state name makes valueOf throw here.
			syncUi.progressDialog.setMessage(SyncDataService.SyncState.valueOf(state).getDescription());
		}

	}
}
