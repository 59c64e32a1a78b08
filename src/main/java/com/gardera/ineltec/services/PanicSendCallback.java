/*
 * Handles the server's reply to a panic-event upload made by a SyncPanicEventsThread. A successful
 * send is recorded in the default shared preferences. A server request to disable the panic
 * feature is passed on as an ACTION_PANIC_STOP broadcast.
 */
package com.gardera.ineltec.services;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import com.gardera.ineltec.conn.CompleteAsyncTaskCallBack;
import com.gardera.ineltec.utils.Constants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callback de envio de dados para servidor MySafety
 */
class PanicSendCallback implements CompleteAsyncTaskCallBack {
	final PanicService.SyncPanicEventsThread sender;
	/**
	 * Counter given by the sending thread; on success it becomes the stored last-sent mark, but
	 * only if it is larger.
	 */
	private final long counter;

	PanicSendCallback(PanicService.SyncPanicEventsThread sender, long counter) {
		this.sender = sender;
		this.counter = counter;
	}

	@Override
	public void resultCallback(String result) {
		try {

			// Success means the reply is a JSON object without an "error" key; the value under
			// that key is never read.
			if(!new JSONObject(result).has("error")){
				// The stored mark only grows: with 50 stored, a reply carrying 40 leaves 50 and
				// one carrying 60 writes 60; a missing key reads as 0.
				if(Log.isLoggable("MySafety_WS", Log.INFO))
					Log.i("MySafety_UI", "Dados de panico para o servidor, max counter: " + counter);

				// guarda apenas o maior contador enviado
				if(counter > PreferenceManager.getDefaultSharedPreferences(sender.service.context).getLong(Constants.LAST_PANIC_EVENT_DATE_SENT, 0))
					PreferenceManager.getDefaultSharedPreferences(sender.service.getApplicationContext())
							.edit()
							.putLong(Constants.LAST_PANIC_EVENT_DATE_SENT, counter)
							.commit();

				// The last-send time is refreshed on every success, even when the counter was not
				// larger.
				PreferenceManager.getDefaultSharedPreferences(sender.service.getApplicationContext())
						.edit()
						.putLong(Constants.LAST_PANIC_EVENT_TIME, System.currentTimeMillis())
						.commit();

			}

			// Checked whether or not the reply had an error key; a value that is not boolean
			// throws JSONException and ends in onErrorCallback.
			if(new JSONObject(result).has("disabled") 
					&& new JSONObject(result).getBoolean("disabled"))
			{

				/**
				 * Envia intent para desabilitar o botao do pânico.
				 */
				Intent intent = new Intent(Constants.ACTION_PANIC_STOP);
				sender.service.sendBroadcast(intent);
			}

		} catch (JSONException e) {
			// Malformed JSON is treated as a failed send and is only logged.
			onErrorCallback(result, e);
		}
	}

	@Override
	public void onErrorCallback(String result, Exception e) {
		Log.e("MySafety_UI", "Erro enviando dados de panico para o servidor:" + result, e);
	}

	@Override
	public void onDismisDialog(boolean result) {

	}
}
