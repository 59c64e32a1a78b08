/*
 * Starts a new device scan on the owning ScanActivity whenever the bound view is clicked.
 */
package com.gardera.MySafety;

import android.view.View;

class ScanClickListener implements View.OnClickListener {
	final ScanActivity scanActivity;

	ScanClickListener(ScanActivity scanActivity) {
        this.scanActivity = scanActivity;
    }

	@Override
	public void onClick(View v) {
		scanActivity.startScan();
	}
}
