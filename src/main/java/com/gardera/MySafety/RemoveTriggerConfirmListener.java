/*
 * Confirms removal of a panic trigger. The trigger is marked removed and persisted, and a sync is
 * flagged only when that write does not return -1. Any linked activator is also marked removed and
 * persisted, and the trigger list adapter reloads its data.
 */
package com.gardera.MySafety;

import android.content.DialogInterface;

import com.gardera.ineltec.vo.PanicActivator;
import com.gardera.ineltec.vo.PanicTrigger;

class RemoveTriggerConfirmListener implements android.content.DialogInterface.OnClickListener {
	final TriggerItemClickListener triggerItemListener;
	private final PanicTrigger trigger;

	RemoveTriggerConfirmListener(TriggerItemClickListener triggerItemListener, PanicTrigger trigger) {
		this.triggerItemListener = triggerItemListener;
		this.trigger = trigger;
	}
	public void onClick(DialogInterface dialog, int which) {
		trigger.setRemoved();
		if (triggerItemListener.protetoresFragment.dbFacade.persistPanicTrigger(trigger, false) != -1) {
			triggerItemListener.protetoresFragment.utils.setSyncMySafety();
		}
		PanicActivator activator = trigger.activator;
		// A trigger without an activator skips this step; the activator's persist result is not
		// checked.
		if (activator != null) {
			activator.setRemoved();
			triggerItemListener.protetoresFragment.dbFacade.persistPanicActivator(activator, false);
		}
		// The list reloads even when the persist returned -1.
		triggerItemListener.protetoresFragment.panicConfigsAdapter.changeData();
	}

}
