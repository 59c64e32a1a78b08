package GalnoRa;

class ConnectGattTask implements Runnable{
	final LeScanListener scanCallback;
	private final BleDevice device;
	ConnectGattTask(LeScanListener scanCallback,BleDevice device){this.scanCallback=scanCallback;this.device=device;}
	
     @Override
   public void run()
	   {
	    // An already set acionarPortao wins; otherwise the api's pending value is used, which may
	    // be null.
	    if(device.acionarPortao==null) device.acionarPortao=scanCallback.api.pendingAcionamento;
	    // The old gatt is closed before being replaced so its connection is released.
	    if(device.gatt !=null) device.gatt.close(); // limpa antes de usar novamente o gatt para outro devices
        // autoConnect false requests a direct connection attempt.
        device.gatt = scanCallback.api.bleAdapter.getRemoteDevice(device.deviceAddress).connectGatt(scanCallback.api.context, false, scanCallback.api.gattCallback);
        // Set only after connectGatt returns; from then on GateConnectTask and
        // ConnectingStatusTask return early for this device.
        device.tentouConectar=true;		// marca que já houve tentativa de conexão
       	}	
}
