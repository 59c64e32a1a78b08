package com.gardera.ineltec.services;

import GalnoRa.GalnoRa;

import android.util.Log;

import com.gardera.MySafety.R;

/**
 * Tarefa de inicializacao do web portao.
 */
class WebPortaoInitTask implements Runnable {

	final BluetoothService service;
	private final String notifyMsg;

	WebPortaoInitTask(BluetoothService service, String notifyMsg) {
		this.service = service;
		this.notifyMsg = notifyMsg;
	}

	@Override
	public void run() {
		// Skipping when the API already runs keeps repeated posts from creating a second instance.
		if(this.service.isBLEApiRunning() || this.service.logoffRequested){
			// desconectou e nao inicializar nada
			return;
		}
		try {
			// conectar na API do portao
			service.galnoRa = new GalnoRa(this.service);
			// The static instance points at the new API before it is populated.
			GalnoRa.all = service.galnoRa;
			// motor da API do web portao esta rodando
			service.populateWebPortaoApi();
			// The state becomes WEBPORTAO_OK only after populateWebPortaoApi succeeded; any
			// exception leaves it WEBPORTAO_UNITIALIZED.
			service.state = BluetoothService.ConnectionState.WEBPORTAO_OK;
			service.showNotification(this.notifyMsg);
		} catch (Exception e) {
			Log.e("MySafety_BT", "Falha ao inicializar web portao", e);
			service.showNotification(service.getString(R.string.ble_service_status_issues));

			service.state = BluetoothService.ConnectionState.WEBPORTAO_UNITIALIZED;
		}
	}
}
