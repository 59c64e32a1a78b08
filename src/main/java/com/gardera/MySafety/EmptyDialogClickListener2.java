package com.gardera.MySafety;

import android.content.DialogInterface;

class EmptyDialogClickListener2 implements android.content.DialogInterface.OnClickListener {
	final PanicMeusProtetoresFragment protetoresFragment;

	EmptyDialogClickListener2(PanicMeusProtetoresFragment fragment) {
		protetoresFragment = fragment;
	}
	
	/**
	 * Does nothing; the dialog closes on its own when the button is pressed.
	 */
	@Override
	public void onClick(DialogInterface arg0, int arg1) {
	}
}
