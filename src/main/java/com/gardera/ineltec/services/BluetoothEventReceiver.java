/*
 * Relays BLE gate broadcasts from the GalnoRa library to the rest of the app and records gate
 * events. For each received intent, a gate-status payload is first rebroadcast as an ordered app
 * broadcast. Further handling happens only for a device known to galnoRa while Bluetooth and the
 * BLE API are up: status strings are mapped to saved events, and the device's queued gate events
 * are handed to a GateEventsProcessor. It works through the galnoRa, utils and logTag members of
 * the owning BluetoothService.
 */
package com.gardera.ineltec.services;

import GalnoRa.BleDevice;
import GalnoRa.Evento;
import GalnoRa.GalnoRa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.gardera.ineltec.utils.Constants;
import com.gardera.ineltec.vo.EventTypeName;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * Receptor de todos os eventos do BLE
 */
class BluetoothEventReceiver extends BroadcastReceiver {
	
	final BluetoothService service;

	BluetoothEventReceiver(BluetoothService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if(Log.isLoggable(service.logTag, Log.DEBUG))
			Log.d(service.logTag, "Evento GalnoRa: " + action);
		// Either extra may be null; each branch below checks the ones it uses.
		String deviceAddress = intent.getStringExtra(GalnoRa.DEVICE_ADDRESS);
		String extraData = intent.getStringExtra(GalnoRa.EXTRA_DATA);
		
		// This rebroadcast runs before the Bluetooth and device checks below, so listeners get the
		// status even for addresses not in meusBLEs.
		if (GalnoRa.ACTION_STATUS_CONEXAO_PORTAO.equals(action) && extraData != null) {
			Intent actionIntent = new Intent(Constants.ACTION_STATUS_CONEXAO_PORTAO);

			actionIntent.putExtra(GalnoRa.EXTRA_DATA, intent.getStringExtra(GalnoRa.EXTRA_DATA));
			// retornos dos testes
			String datasTestes = intent.getStringExtra(GalnoRa.EXTRA_DATA_TESTES);
			if (datasTestes != null) {
				actionIntent.putExtra(GalnoRa.EXTRA_DATA_TESTES, datasTestes);
			}

			service.getApplicationContext().sendOrderedBroadcast(actionIntent, null);
		}

		if(Log.isLoggable(service.logTag, Log.DEBUG))
			Log.d(service.logTag, "deviceAddress:" + deviceAddress+"  Extra:"+extraData);

		// se o bluetooth esta desligado ignora sinais do BLE
		if(deviceAddress != null && service.isBluetooth40On() >= 1 && service.isBLEApiRunning()
				&& service.galnoRa.meusBLEs != null){

			// Only addresses registered in meusBLEs are handled; an unknown address ends
			// processing here.
			BleDevice aMeuBLE = service.galnoRa.meusBLEs.get(deviceAddress);
			if(aMeuBLE == null)
				return;

			if (Log.isLoggable("MySafety_BT", Log.VERBOSE)) {
				Log.v(service.logTag, "passou " + action);
			}

			// One timestamp is shared by whichever status event is saved below.
			Date agora = Calendar.getInstance().getTime();             

			// gravar STATUS CONEXAO PORTAO - atualização com log
			if (GalnoRa.ACTION_STATUS_CONEXAO_PORTAO.equals(action) && extraData != null) {
				
                // The status string is compared to the enum constant names, ignoring case; any
                // other string saves nothing.
                if (extraData.equalsIgnoreCase(GalnoRa.ExtraData.LISTA_ENVIADA.name())) {

                	service.utils.saveEvent(EventTypeName.Gate_Update_Authorizations, deviceAddress, "", agora.getTime());
                    
				} else if (extraData.equalsIgnoreCase(GalnoRa.ExtraData.ACESSO_NEGADO.name())) {
					
					service.utils.saveEvent(EventTypeName.Gate_AcessRefused, deviceAddress, "", agora.getTime());
                    
                } else if (extraData.equalsIgnoreCase(GalnoRa.ExtraData.ACESSO_ACEITO.name())) {
                
                	service.utils.saveEvent(EventTypeName.Gate_Activation_Accepted, deviceAddress, "", agora.getTime());
                    
                }
			}
			
			// processar os eventos gerados pelo portao
			if(GalnoRa.ACTION_NOVOS_EVENTOS.equals(action)){
				// The queue belongs to the device object and is emptied by the processor, which
				// removes each entry it handles.
				Vector<Evento> eventos = aMeuBLE.eventos;
				// An empty queue posts nothing. new Handler() binds to the looper of the thread
				// running onReceive, so the processor runs on that thread after this method
				// returns.
				if(eventos.size() > 0) {
					// essa tarefa processa todos os eventos na fila
					new Handler().post(new GateEventsProcessor(this, eventos, aMeuBLE));
				}
			}
		}
	}
}
