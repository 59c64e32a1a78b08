/*
 * Base for tasks that need the Bluetooth service. onPreExecute shows a progress dialog built from
 * the subclass's title and message. Code in the background step then calls getBleServiceConnection
 * to bind the service and wait for it. Subclasses supply the Context used for both.
 */
package com.gardera.MySafety;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;

import com.gardera.ineltec.services.BluetoothService;

/**
 * Base of the tasks that talk to the Bluetooth service: shows the progress dialog and, from the
 * background thread, binds the service and waits for it.
 */
abstract class BleServiceAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	/**
	 * Written through serviceConnection, outside the polling thread; volatile lets the loop in
	 * getBleServiceConnection see that write.
	 */
	volatile BluetoothService bleService;
	ProgressDialog progressDialog;
	ServiceConnection serviceConnection = new BleServiceConnection(this);

	@Override
	protected void onPreExecute() {
		progressDialog = new ProgressDialog(getActivityContext());
		progressDialog.setTitle(getProgressDialogTitle());
		progressDialog.setMessage(getProgressDialogMessage());
		progressDialog.show();
	}

	/**
	 * Binds the service and waits up to 10 s for the connection; bleService stays null when it
	 * does not come.
	 */
	protected void getBleServiceConnection() {
		Context context = getActivityContext();
		context.bindService(new Intent(context, BluetoothService.class), serviceConnection, Context.BIND_AUTO_CREATE);
		// Sleeps on the calling thread, so this must not run on the UI thread. An interrupt is
		// swallowed and the wait goes on.
		for (int i = 0; i < 100 && bleService == null; i++) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
	}

	protected abstract CharSequence getProgressDialogMessage();

	protected abstract CharSequence getProgressDialogTitle();

	protected abstract Context getActivityContext();
}
