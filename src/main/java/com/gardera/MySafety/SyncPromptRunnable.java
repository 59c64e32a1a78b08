package com.gardera.MySafety;

import android.app.AlertDialog;

/**
 * Asks whether to sync now. Cancel leaves the pending flag set, so the prompt returns on the next
 * drawer close.
 */
class SyncPromptRunnable implements Runnable {
	final DrawerToggleListener drawerToggle;

	SyncPromptRunnable(DrawerToggleListener toggle) {
		drawerToggle = toggle;
	}
	@Override
	public void run() {
		// Create alert dialog to sync
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(drawerToggle.parentActivity);
		alertDialog.setTitle("Necess\u00e1rio Sincronizar Web");
		alertDialog.setMessage("Sincronizar agora?");
		
		// Setting Positive "Yes" Button
		alertDialog.setPositiveButton(R.string.btn_ok, new SyncConfirmListener(this));
		
		// Setting Negative "NO" Button
		alertDialog.setNegativeButton(R.string.btn_cancelar, new SyncPromptCancelListener(this));
		
		// Showing Alert Message
		alertDialog.create().show();

	}
}
