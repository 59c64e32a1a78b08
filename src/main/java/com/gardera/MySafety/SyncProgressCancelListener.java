/*
 * Ties the progress dialog's cancel event to the SyncUI given at construction, calling
 * cancel(true) on it.
 */
package com.gardera.MySafety;

import android.content.DialogInterface;

class SyncProgressCancelListener implements DialogInterface.OnCancelListener {
	final SyncUI syncUi;

	SyncProgressCancelListener(SyncUI syncUi) {
        this.syncUi = syncUi;
    }

	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancelling the progress dialog also cancels the sync.
		syncUi.cancel(true);
	}
}
