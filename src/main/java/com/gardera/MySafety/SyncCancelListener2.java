package com.gardera.MySafety;

import android.content.DialogInterface;

class SyncCancelListener2 implements DialogInterface.OnCancelListener {
	final SyncUI syncUi;

	SyncCancelListener2(SyncUI syncUi) {
        this.syncUi = syncUi;
    }

	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancelling the progress dialog also cancels the sync.
		syncUi.cancel(true);
	}
}
