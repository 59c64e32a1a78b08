/*
 * Triggers a gate through the Bluetooth service in the background and reports progress and the
 * outcome. It registers a receiver for gate connection status broadcasts and asks the service to
 * operate the gate. It then polls queued status texts, showing each in the inherited progress
 * dialog, until one contains "Desconectado", an error message appears or the wait runs out. Back
 * on the main thread it releases the receiver, dialog and service binding. For a timeout or a
 * failed start, it also shows an error dialog.
 */
package com.gardera.MySafety;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.gardera.ineltec.utils.Constants;
import com.gardera.ineltec.utils.Utils;
import com.gardera.ineltec.vo.Gate;
import com.gardera.ineltec.vo.GateType;

import java.util.Vector;

public class AcionarPortao extends BleServiceAsyncTask<Gate, Void, GateOperationResult> {

	String lastMessage;
	private GateType gateType = GateType.Car;
	private Gate gate = null;
	String errorMessage = null;
	/**
	 * Counts 100 ms polls; doInBackground resets it to 200 before waiting.
	 */
	int waitCount = 20;
	boolean finished = false;
	private final String logTag = "MySafety_AcionarPortao";
	/**
	 * Holds status texts waiting to be shown. The background loop takes them from the front, so
	 * the oldest is shown first.
	 */
	Vector messages = new Vector();
	private final Activity activity;
	public TestesListaFragment testes = null;

	boolean busy = false;

	public AcionarPortao(Activity context) {
		activity = context;
	}

	public AcionarPortao(Activity context, GateType gateType) {
		activity = context;
		this.gateType = gateType;
	}

	@Override
	protected GateOperationResult doInBackground(Gate... gates) {
		getBleServiceConnection();
		gate = gates[0];
		IntentFilter filtro = new IntentFilter(Constants.ACTION_STATUS_CONEXAO_PORTAO);
		activity.registerReceiver(statusReceiver, filtro);
		// 200 polls of 100 ms give about 20 seconds, plus 300 ms after each message shown. Pending
		// messages keep the loop running even after the count reaches zero.
		waitCount = 200;
		// A nonzero return means the service did not start the operation. The run then ends as
		// FAILED without waiting.
		if (bleService.acionarGate(gate, gateType) == 0) {
			while (messages.size() > 0 || (waitCount-- > 0 && errorMessage == null)) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
				if (messages.size() > 0) {
					lastMessage = (String) messages.firstElement();
					messages.removeElementAt(0);
				} else
					continue;
				publishProgress();
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
				}
				// A status text containing "Desconectado" ends the run as OK. This path does not
				// set finished, so no error dialog follows.
				if (lastMessage.indexOf("Desconectado") != -1)
					return GateOperationResult.OK;
			}
			if (errorMessage != null)
				return GateOperationResult.ERROR;
			finished = true;
			return GateOperationResult.TIMEOUT;
		} else {
			finished = true;
			errorMessage = "Erro no acionamento";
			return GateOperationResult.FAILED;
		}
	}

	protected void onProgressUpdate(Void... values) {
		progressDialog.setMessage(lastMessage);
	}

	protected void onPostExecute(GateOperationResult result) {
		// Each release sits in its own try block, so a failure in one does not stop the others.
		try {
			activity.unregisterReceiver(statusReceiver);
		} catch (Exception e1) {
		}
		try {
			progressDialog.dismiss();
		} catch (Exception e1) {
		}
		try {
			activity.unbindService(serviceConnection);
		} catch (Exception e1) {
		}
		try {
			if (finished) {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(R.string.err_open_gate);
				builder.setMessage(R.string.err_messsage_open_gate);
				builder.setPositiveButton(R.string.btn_fechar, new AcionarPortaoDialogListener(this));
				// A timeout uses the no-reply text. Every other result shows errorMessage, which
				// replaces the default message set above.
				switch (result) {
				case TIMEOUT:
					builder.setMessage(R.string.err_open_gate_no_reply);
					break;
				case ERROR:
					builder.setMessage(errorMessage);
					break;
				default:
					builder.setMessage(errorMessage);
					break;
				}
				builder.create().show();
			}
		} catch (Exception e) {
			Utils.showBLEServiceError(activity);
			e.printStackTrace();
		}

	}

	/**
	 * Receptor do status de conexão ao portão do serviço de conexão Bluetooth
	 */
	BroadcastReceiver statusReceiver = new GateStatusReceiver(this);

	@Override
	protected CharSequence getProgressDialogMessage() {
		return getActivityContext().getString(R.string.connecting);
	}

	@Override
	protected CharSequence getProgressDialogTitle() {
		return getActivityContext().getString(R.string.dialog_m_open_gate);
	}

	@Override
	protected Context getActivityContext() {
		return activity;
	}

}
