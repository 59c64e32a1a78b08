/*
 * Tells SyncUI's callback the sync dialog was dismissed, always passing true as the userCancel
 * flag.
 */
package com.gardera.MySafety;

import android.content.DialogInterface;

class SyncDismissListener implements DialogInterface.OnDismissListener {
	final SyncUI syncUi;

	SyncDismissListener(SyncUI syncUi) {
        this.syncUi = syncUi;
    }

	@Override
	public void onDismiss(DialogInterface dialog) {
		syncUi.callback.onDismisDialog(true);
	}
}
