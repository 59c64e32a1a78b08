/*
 * Button handler for the expiry date dialog that does nothing, so pressing it only closes the
 * dialog and leaves the expire date unchanged.
 */
package com.gardera.MySafety;

import android.content.DialogInterface;

class ExpireDialogCancelListener implements android.content.DialogInterface.OnClickListener {
	final ProfileManagerDetailsFragment detailsFragment;
	ExpireDialogCancelListener(ProfileManagerDetailsFragment fragment) {
		detailsFragment = fragment;
	}

	public void onClick(DialogInterface dialog, int which) {
	}
}
