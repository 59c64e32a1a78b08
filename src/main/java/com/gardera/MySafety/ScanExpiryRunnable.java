/*
 * Shows a short scan-expired toast, then stops the scan in ScanActivity.
 */
package com.gardera.MySafety;

import android.widget.Toast;

class ScanExpiryRunnable implements Runnable {
	final ScanActivity scanActivity;

	ScanExpiryRunnable(ScanActivity activity) {
		scanActivity = activity;
	}
	@Override
	public void run() {
        Toast toast = Toast.makeText(scanActivity, R.string.scan_expired, Toast.LENGTH_SHORT);
        toast.show();
        scanActivity.stopScan();
    }
}
