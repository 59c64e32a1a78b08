package GalnoRa;

import android.os.Process;

class GateConnectTask implements Runnable{
	final GalnoRa api;
	private final BleDevice device;
	GateConnectTask(GalnoRa api,BleDevice device)
	{this.api=api;this.device=device;}
	
        @Override
        public void run()
                         {	 if(device.tentouConectar || api.listaLimpa || api.currentGateAddress==null) return;// portao já atendido
                            if(device.state.equalsIgnoreCase("Conectado")) return;	// o Portão já estava conectado
                             Process.setThreadPriority(Process.THREAD_PRIORITY_FOREGROUND);
							    api.sendExtraBroadcast(GalnoRa.ExtraData.ACIONANDO.name(),GalnoRa.ACTION_STATUS_CONEXAO_PORTAO,device.deviceAddress);
        			        		// Connects currentGateAddress, which need not be this device's
        			        		// address.
        			        		api.connectGate(api.currentGateAddress); // não importa o status do "device" pois em outro device pode haver acionamento
	        
	        }
	}
