/*
 * OK button of the sync prompt: starts a SyncUI run for ParentActivity, and SyncResultCallback
 * handles its outcome.
 */
package com.gardera.MySafety;

import android.content.DialogInterface;

class SyncConfirmListener implements android.content.DialogInterface.OnClickListener {
	final SyncPromptRunnable syncPrompt;

	SyncConfirmListener(SyncPromptRunnable prompt) {
		syncPrompt = prompt;
	}
	public void onClick(DialogInterface dialog, int which) {
		new SyncUI(syncPrompt.drawerToggle.parentActivity, new SyncResultCallback(this)).execute();
	}
}
