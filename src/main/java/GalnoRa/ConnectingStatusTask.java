/*
 * Starts a gate connection unless connectGatt was already tried for this device, the api's
 * listaLimpa flag is set, or the device state is already "Conectado"; before connecting it
 * broadcasts a CONECTANDO status.
 */
package GalnoRa;

import android.os.Process;

class ConnectingStatusTask implements Runnable{
	final GalnoRa api;
	private final BleDevice device;
	ConnectingStatusTask(GalnoRa api,BleDevice device)
	{this.api=api;this.device=device;}
	
    @Override
    public void run()
                   {			if(device.tentouConectar || api.listaLimpa || device.state.equalsIgnoreCase("Conectado")) return;
							    Process.setThreadPriority(Process.THREAD_PRIORITY_FOREGROUND);
							    // The status carries api.currentGateAddress, while the connection
							    // below targets this device's own address.
							    api.sendExtraBroadcast(GalnoRa.ExtraData.CONECTANDO.name(),GalnoRa.ACTION_STATUS_CONEXAO_PORTAO,api.currentGateAddress);
			        			api.connectGate(device.deviceAddress); // não importa o status do "device" pois em outro device pode haver acionamento
	                   }
	}
