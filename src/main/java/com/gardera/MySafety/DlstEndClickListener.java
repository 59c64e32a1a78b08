/*
 * Opens the AppConfigActivity DLST date dialog for the end date; false selects end, where the
 * start listener passes true.
 */
package com.gardera.MySafety;

import android.view.View;

class DlstEndClickListener implements View.OnClickListener {
	final AppConfigActivity appConfigActivity;

	DlstEndClickListener(AppConfigActivity appConfigActivity) {
		this.appConfigActivity = appConfigActivity;
	}

	@Override
	public void onClick(View v) {
		appConfigActivity.showDLSTDialog(false);
	}
}
