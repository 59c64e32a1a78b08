/*
 * Handles a sync the user confirmed from the drawer prompt. Success clears the pending-sync flag
 * and shows a sync-ok dialog. Errors are ignored, so the flag stays set and the prompt comes back
 * on the next drawer close.
 */
package com.gardera.MySafety;

import com.gardera.ineltec.conn.CompleteAsyncTaskCallBack;
import com.gardera.ineltec.utils.Utils;

class SyncResultCallback implements CompleteAsyncTaskCallBack {
	final SyncConfirmListener syncConfirm;

	SyncResultCallback(SyncConfirmListener confirm) {
		syncConfirm = confirm;
	}

	@Override
	public void resultCallback(String response) {
		syncConfirm.syncPrompt.drawerToggle.parentActivity.utils.clearPendingSyncMySafety();
		Utils.warnDialog(syncConfirm.syncPrompt.drawerToggle.parentActivity, R.string.sync_ok, "");
	}

	@Override
	public void onErrorCallback(String errorMessage, Exception exception) {
	}

	@Override
	public void onDismisDialog(boolean response) {
	}

}
