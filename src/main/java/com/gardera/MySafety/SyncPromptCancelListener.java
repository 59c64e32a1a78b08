/*
 * Button handler for SyncPromptRunnable's prompt that starts nothing, so pressing it only closes
 * the dialog.
 */
package com.gardera.MySafety;

import android.content.DialogInterface;

class SyncPromptCancelListener implements android.content.DialogInterface.OnClickListener {
	final SyncPromptRunnable syncPrompt;

	SyncPromptCancelListener(SyncPromptRunnable prompt) {
		syncPrompt = prompt;
	}

	/**
	 * No action; sync stays pending.
	 */
	public void onClick(DialogInterface dialog, int which) {
	}
}
