/*
 * Attaches a SendSmsClickListener to the SMS dialog's positive button once the dialog is shown,
 * passing along the phone field and the delete flag. Setting the listener on the Button itself
 * replaces the dialog's automatic dismiss, so the dialog stays open until a send succeeds.
 */
package com.gardera.MySafety;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;

class SmsDialogShowListener implements DialogInterface.OnShowListener {
	final PanicMeusProtegidosFragment smsFragment;
	private final AlertDialog dialog;
	private final EditText textField;
	private final boolean deleteMode;

	SmsDialogShowListener(PanicMeusProtegidosFragment fragment, AlertDialog dialog, EditText textField, boolean deleteMode) {
		this.smsFragment = fragment;
		this.dialog = dialog;
		this.textField = textField;
		this.deleteMode = deleteMode;
	}
	@Override
	public void onShow(DialogInterface dialogInterface) {
		Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
     	b.setOnClickListener(new SendSmsClickListener(this, textField, deleteMode, dialog));
	}
}
