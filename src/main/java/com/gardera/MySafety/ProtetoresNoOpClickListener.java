/*
 * Dialog button handler for the PanicMeusProtetoresFragment dialogs. It keeps the fragment
 * reference but takes no action when pressed.
 */
package com.gardera.MySafety;

import android.content.DialogInterface;

class ProtetoresNoOpClickListener implements android.content.DialogInterface.OnClickListener {
	final PanicMeusProtetoresFragment protetoresFragment;

	ProtetoresNoOpClickListener(PanicMeusProtetoresFragment fragment) {
		protetoresFragment = fragment;
	}
	
	/**
	 * Does nothing; the dialog closes on its own when the button is pressed.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
}
