/*
 * Runs on each app-exit broadcast and calls service.logoff() only when the stored user id is -1
 * and logoffRequested is still false.
 */
package com.gardera.ineltec.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives com.gardera.MySafety.services.AppExit, sent when ParentActivity is destroyed. The
 * service keeps watching the key in background, so a plain app close leaves it running; with no
 * user logged in it closes the engine and stops, as logoff does.
 */
class AppExitReceiver extends BroadcastReceiver {

	final BluetoothService service;

	AppExitReceiver(BluetoothService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The logoffRequested check skips the call when a logoff is already under way.
		if (service.utils.getUserId() == -1L && !service.logoffRequested) {
			service.logoff();
		}
	}
}
