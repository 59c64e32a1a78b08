/*
 * Holds an AcionarPortao for a dialog button, but its onClick takes no action.
 */
package com.gardera.MySafety;

import android.content.DialogInterface;

class AcionarPortaoDialogListener implements
		DialogInterface.OnClickListener {

	final AcionarPortao acionarPortao;

	AcionarPortaoDialogListener(AcionarPortao a) {
		this.acionarPortao = a;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

	}
}
