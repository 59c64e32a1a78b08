/*
 * Runs a data sync in SyncDataService behind a progress dialog and turns its outcome into a
 * callback. onPreExecute checks connectivity, registers a progress receiver, shows the dialog and
 * starts the service. doInBackground only waits until the receiver stores a result Intent or the
 * retry budget runs out. onPostExecute unregisters the receiver, dismisses the dialog and maps the
 * result to resultCallback, to onErrorCallback or to a dialog. retryCount and resultIntent are the
 * state shared across these steps and the listeners built with this task.
 */
package com.gardera.MySafety;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.gardera.ineltec.conn.CompleteAsyncTaskCallBack;
import com.gardera.ineltec.services.SyncDataService;
import com.gardera.ineltec.utils.Constants;
import com.gardera.ineltec.utils.Utils;

/**
 * Wrapper que executa a sincronização exibindo um diálogo de progresso.
 *
 */
public class SyncUI extends AsyncTask<Void, Void, Void> {

	IntentFilter progressFilter = new IntentFilter(SyncDataService.COM_PHI_INELTEC_SYNC_PROGRESS);
	ProgressDialog progressDialog;
	/**
	 * Polling budget of 200 rounds of 700 ms, so doInBackground waits at most about 140 seconds
	 * for a result.
	 */
	int retryCount = 200;
	Activity activity;
	CompleteAsyncTaskCallBack callback;
	// Set by the receiver on the main thread and polled by doInBackground.
	volatile Intent resultIntent;
	/**
	 * Passed to the service as extras; the two-argument constructor leaves both null.
	 */
	private String forcePassword;
	private String forceEmail;

	BroadcastReceiver progressReceiver = new SyncStateReceiver(this);

	public SyncUI(Activity activity,CompleteAsyncTaskCallBack callback) {
		this(activity, callback, null, null);
	}
	
	public SyncUI(Activity activity,CompleteAsyncTaskCallBack callback, String forcePassword, String forceEmail) {
		
		this.activity = activity;
		this.callback = callback;
		this.forcePassword = forcePassword;
		this.forceEmail = forceEmail;		
	}
	
	@Override
	protected void onPreExecute() {

		//Verifica conectividade para evitar tentativas inuteis.
		if (new Utils(activity).hasInternetConnection()==false) {
			Utils.warnDialog(activity, R.string.error, R.string.err_connectivity_issues,
							 false);
			// Nothing is started, so doInBackground has nothing to wait for.
			retryCount = 0;
		} 
		else {
			super.onPreExecute();
			// Cleared before the service starts so that a result left from an earlier run is not
			// taken as this one's.
			resultIntent = null;
	
			// Registered before startService so that a broadcast sent early by the service is not
			// missed.
			activity.registerReceiver(progressReceiver, progressFilter);
			progressDialog = new ProgressDialog(activity);
			progressDialog.setTitle(activity.getString(R.string.dialog_t_syncing));
			progressDialog.setMessage(activity.getString(R.string.dialog_m_syncing));
			progressDialog.setIndeterminate(true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setOnDismissListener(new SyncDismissListener(this));
			
			progressDialog.show();
			progressDialog.setOnCancelListener(new SyncProgressCancelListener(this));
			
			Intent intent = new Intent(activity, SyncDataService.class);
			
			intent.putExtra(SyncDataService.FORCE_PASSWORD, forcePassword);
			intent.putExtra(SyncDataService.FORCE_EMAIL, forceEmail);
	
			activity.startService(intent);
		}
	}

	@Override
	protected Void doInBackground(Void... params) {

		// The post-decrement tests the old value, so 200 gives 200 sleeps and 0, set when offline,
		// gives none. An interrupt ends the wait early and leaves resultIntent as it is.
		try {
			//Aguarda o resultado da sincronização ou o fim das tentativas
			while(resultIntent == null  && retryCount -- > 0) {
				Thread.sleep(700);
			}
		} catch (InterruptedException e) {

		}
	
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {

		try {

			// Throws when onPreExecute skipped registration, which marks the offline path.
			activity.unregisterReceiver(progressReceiver);
		} catch (Exception ex) {
			// Reached when the receiver was never registered. Without a connection no progress
			// dialog was made either, and the caller is told so.
			retryCount = 0;
			if (progressDialog == null)
				callback.onErrorCallback(Constants.ErrorCodes.ConnectivityError.name(), new Exception());
			return;
		}
		
		try {

			// Success needs a result Intent whose error flag is absent or false; a null result,
			// meaning the wait ran out, goes to the else branch.
			if (resultIntent != null && resultIntent.getBooleanExtra(SyncDataService.ERROR_ATTR, false)==false) {
	
				// The dismiss listener is removed first so it does not run on this successful
				// close.
				progressDialog.setOnDismissListener(null);
				progressDialog.dismiss();
	
				callback.resultCallback("{}");
	
			} else {
				
				if(progressDialog!=null)
					progressDialog.dismiss();
				
				if (resultIntent != null && resultIntent.hasExtra(SyncDataService.ERROR_CODE_ATTR)) {
					
					String errorCode = resultIntent.getStringExtra(SyncDataService.ERROR_CODE_ATTR);
	
					// valueOf throws for a name not in ErrorCodes; the outer catch then reports
					// "timeout" and shows the connectivity warning.
					Constants.ErrorCodes errorType = Constants.ErrorCodes.valueOf(errorCode);
					
					switch (errorType) {
					// Shows a toast, then breaks out to the shared log and onErrorCallback below,
					// so the caller is still told.
					case ERROR_FROM_INELTEC_WEB_SERVICE:
						Toast.makeText(activity, R.string.err_license_server_out,
								Toast.LENGTH_LONG).show();
						break;
					// Only a dialog is shown and the method returns, so no callback is made for
					// this code.
					case WRONG_IMEI_FOR_USER:
						{
							AlertDialog.Builder builder = new AlertDialog.Builder(activity);
							
							builder.setNeutralButton("Ok", null);
							builder.setTitle(R.string.dialog_t_sync_changed_imei);
							builder.setMessage(R.string.dialog_m_sync_changed_imei);
							
							AlertDialog alert = builder.create();
							alert.show();
							return;
						}
					// Yes hands over to the logout listener; either way the method returns without
					// a callback.
					case INVALID_USER_OR_PASSWORD:
						{
							AlertDialog.Builder builder = new AlertDialog.Builder(activity);
							
							builder.setPositiveButton(R.string.btn_sim, new SyncLogoutClickListener(SyncUI.this));
							builder.setNegativeButton(R.string.btn_nao, null);
							builder.setTitle(R.string.dialog_t_sync_changed_pwd);
							builder.setMessage(R.string.dialog_m_sync_changed_pwd);
							
							AlertDialog alert = builder.create();
							alert.show();
						}
						
						return;
						
					case Unknown:
						callback.onErrorCallback("Não esperado",new Exception());
						return;
					}
					
					// Reached by the web-service case and by any code without its own case; the
					// enum name becomes the error string.
					Log.e("MySafety_WS", "Código de erro do servidor " + errorType.name());

					callback.onErrorCallback(errorType.name(),new Exception());
				}
				else {
					if (resultIntent == null) {
						//Verifica erro de conexão 
						callback.onErrorCallback("timeout",new Exception());					
					}
		
					else 
						callback.onErrorCallback("Não esperado",new Exception());

				}
			}

		} catch (Exception e) {
			// Any failure above, including a bad error code, ends here; dismissal errors are
			// ignored so that the callback and the warning still happen.
			this.retryCount=0;
			try {
	
				progressDialog.dismiss();
			} catch (Exception e1) {
			}

			callback.onErrorCallback("timeout",new Exception());
			Utils.warnDialog(activity, R.string.error, R.string.err_connectivity_issues,
					 false);

			e.printStackTrace();
			
		}
		this.retryCount=0;
	}
}
