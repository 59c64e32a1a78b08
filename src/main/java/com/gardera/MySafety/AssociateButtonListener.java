/*
 * Handles the positive button of the license association dialog. An empty e-mail field only shows
 * a toast and leaves the dialog open. Otherwise it clears delete mode, sends the association
 * request for the typed address and dismisses the dialog.
 */
package com.gardera.MySafety;

import android.view.View;
import android.widget.Toast;

import com.gardera.ineltec.utils.Constants;

class AssociateButtonListener implements View.OnClickListener {
	final AssociationDialogShowListener showListener;

	AssociateButtonListener(AssociationDialogShowListener showListener) {
		this.showListener = showListener;
	}
	@Override
	public void onClick(View v) {
		// Verifica se o campo do e-mail foi preenchido
		if (showListener.associationPanel.emailField.getText().toString().length() <= 0) {
			Toast.makeText(showListener.associationPanel.activity, R.string.toast_campo_vazio, Toast.LENGTH_SHORT).show();
		} else {
			// deleteMode is read later by SyncRefreshCallback; false keeps the local association
			// after the sync.
			showListener.associationPanel.activity.deleteMode = false;
			showListener.associationPanel.sendLicenseEmail(showListener.associationPanel.emailField.getText().toString(), false, Constants.ASSOCIATE_PANIC);
			showListener.associationPanel.activity.dialog.dismiss();
		}
	}
}
