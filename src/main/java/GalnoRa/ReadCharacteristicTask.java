package GalnoRa;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

class ReadCharacteristicTask implements Runnable{
	final GattCallback task;
	private final BleRequest request;
	ReadCharacteristicTask(GattCallback task,BleRequest request){this.task=task;this.request=request;}
	
    @Override
    public void run(){
	               try {
                           // A false return is only logged. processNextRequest still runs after a
                           // failure or a caught exception, so one bad read never stalls the
                           // queue.
                           if( !request.gatt.readCharacteristic((BluetoothGattCharacteristic)request.request))
                             Log.e(GalnoRa.TAG,"!currentRequest.gatt.readCharacteristic******");
                       } catch (Exception e) { Log.e(GalnoRa.TAG,"Error on processNextRequest()..:"+e);}

       			task.manager.processNextRequest(); // continue com as mensagens para o GATT
                }
	}
