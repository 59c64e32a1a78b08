/*
 * Sync callback for ParentActivity. Success clears the pending-sync flag, so closing the drawer no
 * longer prompts. An error keeps the flag and shows a sync error dialog.
 */
package com.gardera.MySafety;

import com.gardera.ineltec.conn.CompleteAsyncTaskCallBack;
import com.gardera.ineltec.utils.Utils;

class SyncStatusCallback implements CompleteAsyncTaskCallBack {
	final ParentActivity parentActivity;

	SyncStatusCallback(ParentActivity activity) {
		parentActivity = activity;
	}

	@Override
	public void resultCallback(String response) {
		parentActivity.utils.clearPendingSyncMySafety();
	}

	@Override
	public void onErrorCallback(String errorMessage, Exception exception) {
		Utils.warnDialog(parentActivity, R.string.err_sync, errorMessage);
	}

	@Override
	public void onDismisDialog(boolean response) {
	}

}
