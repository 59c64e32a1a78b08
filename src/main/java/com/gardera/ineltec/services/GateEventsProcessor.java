/*
 * Drains the event queue of one BLE gate, turning each raw gate event into a saved app event
 * stamped with the time the gate reported. BluetoothEventReceiver posts it with the device's own
 * eventos Vector. Once the queue is empty, it notifies galnoRa through eventosProcessados for that
 * device.
 */
package com.gardera.ineltec.services;

import GalnoRa.BleDevice;
import GalnoRa.Evento;

import android.util.Log;

import com.gardera.ineltec.vo.EventTypeName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

/**
 * Tarefa que processa e salva os eventos do portao ble
 */
class GateEventsProcessor implements Runnable {
	
	private final BluetoothEventReceiver receiver;
	private final Vector<Evento> eventos;
	private final BleDevice aMeuBLE;

	GateEventsProcessor(BluetoothEventReceiver receiver, Vector<Evento> eventos, BleDevice aMeuBLE) {
		this.receiver = receiver;
		this.eventos = eventos;
		this.aMeuBLE = aMeuBLE;
	}

	@Override
	public void run() {
		if(Log.isLoggable(this.receiver.service.logTag, Log.DEBUG))
			Log.d(
					this.receiver.service.logTag, 
					"eventos.size()  " + this.eventos.size()
			);
		
		// The pattern stops at minutes, so saved times always have zero seconds; parsing uses the
		// default time zone.
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

		// Each event is removed before parsing, so one whose horario fails to parse is logged and
		// dropped rather than retried, and the loop still ends.
		while(this.eventos.size() > 0){
			Evento e = this.eventos.remove(0);
			
			try {
				Date dataEvento = sf.parse(e.horario);
				Log.d(this.receiver.service.logTag, "Date: " + dataEvento + " == " + e.horario);
				EventTypeName eventType = null;
				
				// Eight activation codes map to Gate_Activation, nine refusal codes to
				// Gate_RefusedAccess, the master update to Gate_New_Manager, and any other code to
				// Gate_Generic.
				switch (e.evento) {
					case PORTAO_CRB:
					case PORTAO_PEDESTRE_CRB:
					case PORTAO_CELL:
					case PORTAO_PEDESTRE_CELL:
					case PORTAO_CRBx:
					case PORTAO_PEDESTRE_CRBx:
					case PORTAO_CELLx:
					case PORTAO_PEDESTRE_CELLx:
						eventType = EventTypeName.Gate_Activation;
						break;
					case PORTAO_SEM_AC:
					case NEGADO_FORA_LISTA:
					case NEGADO_VALIDADE:
					case NEGADO_HORARIO:
					case NEGADO_SEM_HORARIO:
					case NEGADO_SEM_LISTA:
					case NEGADO_ERRO_CONEXAO:
					case NEGADO_GARAGEM:
					case NEGADO_PEDESTRE:
						eventType = EventTypeName.Gate_RefusedAccess;
						break;
					case PORTAO_UPDATE_DE_MASTER:
						eventType = EventTypeName.Gate_New_Manager;
						break;
					default:
						eventType = EventTypeName.Gate_Generic;
						break;
				}
				if(Log.isLoggable(this.receiver.service.logTag, Log.DEBUG))
					Log.d(
							receiver.service.logTag, 
							"imprime " + e.bleAddress + " e " + aMeuBLE
					);
				// The gate's address is saved first and the address carried in the event second,
				// stamped with the parsed gate time rather than the time of receipt.
				receiver.service.utils.saveEvent(eventType, aMeuBLE.deviceAddress, e.bleAddress, dataEvento.getTime());
				
				if (Log.isLoggable("MySafety_BT", Log.INFO)) {
					Log.i(
							this.receiver.service.logTag, 
							eventType.name() + ":" + e.evento.name() + "="+ e.evento.getValor() + " - " + e.horario + " " + e.bleAddress
					);
				}
				
			} catch (ParseException ex) {
				Log.e(
						this.receiver.service.logTag, 
						"ParseException, Evento:" + e.evento.name() + "=" + e.evento.getValor() + " - " + e.horario + " " + e.bleAddress
				);
			}

		}

		// Reached once the queue is empty, including when some entries failed to parse.
		this.receiver.service.galnoRa.eventosProcessados(aMeuBLE);
	}
	

}
