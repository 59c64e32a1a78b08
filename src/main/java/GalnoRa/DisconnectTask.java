/*
 * Asks the device's GATT connection, if one exists, to disconnect without closing the gatt object.
 */
package GalnoRa;

class DisconnectTask implements Runnable{
	final GalnoRa api;
	private final BleDevice device;
	DisconnectTask(GalnoRa api,BleDevice device)
	{this.api=api;this.device=device;}
	
	 @Override
	    public void run(){
		            if(device.gatt!=null ) 
		              device.gatt.disconnect();
	           }
	}
