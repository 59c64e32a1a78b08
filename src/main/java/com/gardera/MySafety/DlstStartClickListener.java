/*
 * Opens the AppConfigActivity DLST date dialog for the start date by calling showDLSTDialog with
 * true.
 */
package com.gardera.MySafety;

import android.view.View;

class DlstStartClickListener implements View.OnClickListener {
	final AppConfigActivity appConfigActivity;

	DlstStartClickListener(AppConfigActivity appConfigActivity) {
		this.appConfigActivity = appConfigActivity;
	}

	@Override
	public void onClick(View v) {
		appConfigActivity.showDLSTDialog(true);
	}
}
