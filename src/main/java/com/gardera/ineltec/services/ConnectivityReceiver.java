package com.gardera.ineltec.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

import com.gardera.ineltec.vo.EventTypeName;

/**
 * Classe que realiza e envia dados pendentes por emails, caso nao haja
 * conexao ate chegar numa conexao com a rede
 */
class ConnectivityReceiver extends BroadcastReceiver {

	final PanicService service;

	ConnectivityReceiver(PanicService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if(ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())){

			if(service.utils.hasInternetConnection()){
				// internetUnavailable makes only transitions save events: one Panic_Net_On per
				// outage.
				if(service.internetUnavailable) {
					// recuperou conexao e envia dados de status salvos
					service.internetUnavailable = false;
					if(Log.isLoggable("MySafety_WS", Log.DEBUG))
						Log.d("MySafety_WS", "Conexão à internet foi ligada");
					service.utils.saveEvent(EventTypeName.Panic_Net_On, "", "");
					// aqui tenta re-enviar os dados
					if(service.syncPending){
						service.syncPending = false;
						service.new SyncPanicEventsThread().start();
					}
				}

				// Pending emails are retried on every connected broadcast, not only after an
				// outage.
				if(service.emailsPending){
					service.sendEmails();
				}
			}else{
				if(!service.internetUnavailable){
					// conexao saiu do ar
					service.internetUnavailable = true;	
					Log.d("MySafety_WS", "Conexão à internet foi DESligada");
					service.utils.saveEvent(EventTypeName.Panic_Net_Off, "", "");
				}
			}
		}
	}
}
