package GalnoRa;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

class LeScanListener implements BluetoothAdapter.LeScanCallback{
	final GalnoRa api;
	LeScanListener(GalnoRa api){ this.api=api;}

    @Override
    public void onLeScan(final BluetoothDevice device, final int rssi,byte[] scanRecord)
	 {
		Log.i(GalnoRa.TAG,rssi+" = Rssi "+device.getAddress()+"   "+GalnoRa.retryCount);
		 
		 	// The checks run in order: scan already over, stop requested with no retries left,
		 	// signal too weak, then handling of the device.
		 	if(!api.isScanning)	// o processo de scan acabou normalmente ou foi abortado em algum momento
		    {	Log.e(GalnoRa.TAG,"Scan ending....");
		    }
		    else if( !api.scanActive && GalnoRa.retryCount<=0)
		    {	api.isScanning=false;	
				api.bleAdapter.stopLeScan(api.scanCallback);
			 }
			else if(rssi<-100)	// abaixo de um certo limiar o link é fraco demais pra imaginar comm
		     {	Log.e(GalnoRa.TAG,rssi+"  Rssi < -100 : too low for connection...."+device.getAddress());
		     }
		    else
		    {
			   // Only addresses already in meusBLEs that are flagged as gates take the connect
			   // path; all other results go to ScanResultTask.
			   BleDevice bt=api.meusBLEs.get(device.getAddress());

			   if(bt!=null && bt.isPortao)
			   {	bt.randomID=device.getAddress();
			   		bt.rssi=rssi;
			   		if(!api.scanActive && GalnoRa.retryCount<=0)
				     { api.isScanning=false;
				     	api.bleAdapter.stopLeScan(api.scanCallback);
				        Log.e(GalnoRa.TAG,"Ending Scan...."+device.getAddress());
				     }
				     else{ 
				     		if(!api.listaLimpa && GalnoRa.retryCount>0 && (api.acionando || (bt.acionarPortao!=null && (bt.isAutorizado() || (bt.isAutorizadoSecundario() && api.pendingAcionamento!=null && api.pendingAcionamento[0]!=0) ||(bt.acionarPortao!=null && bt.acionarPortao[0] !=0)) )))
				     			{ Log.d(GalnoRa.TAG,"Tentando conectar com portao de Scan");
				     				api.currentGateAddress=bt.deviceAddress;
					     			api.listaLimpa=true;	// o portão não será usado por outra fonte a partir de agora 
					     			bt.conectando=true;
					     			api.handler.post(new ConnectGattTask(this,bt));
				      		}
				     		else Log.i(GalnoRa.TAG,api.acionando+"   "+bt.isAutorizado()+"   "+GalnoRa.retryCount+ api.listaLimpa+"  Apenas SCAN meu Portao:"+bt);
				     }
			      }
			      else {final byte[] buf=new byte[scanRecord.length];	// dados para enviar para área extra do main thread
			   		    System.arraycopy(scanRecord,0,buf,0,scanRecord.length);
			   		    api.handler.post(new ScanResultTask(this, device,buf,rssi));
			   		   }


	    }
		
	}
}
