/*
 * Wires the association dialog's buttons once it is shown: positive goes to
 * AssociateButtonListener and neutral to DeleteAssociationButtonListener. getButton only returns
 * the buttons after the dialog exists, which is why this runs on show.
 */
package com.gardera.MySafety;

import android.app.AlertDialog;
import android.content.DialogInterface;

class AssociationDialogShowListener implements DialogInterface.OnShowListener {
	final PanicLicenseItemClickListener associationPanel;

	AssociationDialogShowListener(PanicLicenseItemClickListener panel) {
		associationPanel = panel;
	}

	@Override
	public void onShow(DialogInterface dialog) {
		// Captura o evento de click sobre o botao positivo
		associationPanel.activity.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new AssociateButtonListener(this));

		// Listeners set directly on a Button replace the dialog's automatic dismiss, so each
		// handler dismisses the dialog itself.
		associationPanel.activity.dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(
				new DeleteAssociationButtonListener(this));
	}
}
