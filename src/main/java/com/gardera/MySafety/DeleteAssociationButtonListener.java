/*
 * Handles the neutral button of the association dialog: it asks the server to remove the
 * association for the typed e-mail, then dismisses the dialog.
 */
package com.gardera.MySafety;

import android.view.View;

import com.gardera.ineltec.utils.Constants;

class DeleteAssociationButtonListener implements View.OnClickListener {
	final AssociationDialogShowListener showListenerForDelete;

	DeleteAssociationButtonListener(AssociationDialogShowListener showListener) {
		this.showListenerForDelete = showListener;
	}
	@Override
	public void onClick(View v) {
		// True makes SyncRefreshCallback delete the local association after a successful sync; the
		// field is sent without an empty check.
		showListenerForDelete.associationPanel.activity.deleteMode = true;
		showListenerForDelete.associationPanel.sendLicenseEmail(showListenerForDelete.associationPanel.emailField.getText().toString(), true, Constants.DELETE_PANIC);
		showListenerForDelete.associationPanel.activity.dialog.dismiss();
	}
}
