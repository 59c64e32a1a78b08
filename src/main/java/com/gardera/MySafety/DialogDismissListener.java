package com.gardera.MySafety;

import android.content.DialogInterface;

class DialogDismissListener implements DialogInterface.OnClickListener {
	final AppConfigActivity appConfigActivity;

	DialogDismissListener(AppConfigActivity appConfigActivity) {
		this.appConfigActivity = appConfigActivity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only closes the dialog, for buttons with no other action.
		dialog.dismiss();
	}
}
