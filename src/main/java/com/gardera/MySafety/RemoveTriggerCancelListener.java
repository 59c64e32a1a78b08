/*
 * Negative button of the remove-trigger dialog; it does nothing, so the trigger is kept and the
 * dialog just closes.
 */
package com.gardera.MySafety;

import android.content.DialogInterface;

class RemoveTriggerCancelListener implements android.content.DialogInterface.OnClickListener {
	final TriggerItemClickListener triggerItemListener;

	RemoveTriggerCancelListener(TriggerItemClickListener triggerItemListener) {
		this.triggerItemListener = triggerItemListener;
	}
	public void onClick(DialogInterface dialog, int which) {}
}
