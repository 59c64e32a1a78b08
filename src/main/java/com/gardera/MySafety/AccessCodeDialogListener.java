/*
 * Turns the code typed into a dialog's text field into an access-code request: on the button click
 * it converts the text with Utils.convertFrom4Digits and starts the fragment's AccessCodeTask with
 * the result.
 */
package com.gardera.MySafety;

import android.content.DialogInterface;
import android.widget.EditText;

import com.gardera.ineltec.utils.Utils;

class AccessCodeDialogListener implements DialogInterface.OnClickListener {
	final AccessGatesFragment accessGatesFragment;
	private final EditText editText;

	AccessCodeDialogListener(AccessGatesFragment accessGatesFragment, EditText editText) {
		this.accessGatesFragment = accessGatesFragment;
		this.editText = editText;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		String code = Utils.convertFrom4Digits(editText.getText().toString()).toString();
		accessGatesFragment.new AccessCodeTask().execute(code);
	}
}
