package com.gardera.MySafety;

import android.content.DialogInterface;

class SyncCancelListener implements android.content.DialogInterface.OnClickListener {
	final SyncPromptRunnable syncPrompt;

	SyncCancelListener(SyncPromptRunnable prompt) {
		syncPrompt = prompt;
	}

	/**
	 * No action; sync stays pending.
	 */
	public void onClick(DialogInterface dialog, int which) {
	}
}
