package GalnoRa;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

class ReadCharacteristicTask implements Runnable{
	final GattCallback task;
	ReadCharacteristicTask(GattCallback task){this.task=task;}
	
    @Override
    public void run(){
	               try {
                           // A false return is only logged. processNextRequest2 still runs after a
                           // failure or a caught exception, so one bad read never stalls the
                           // queue.
                           if( !task.manager.currentRequest.gatt.readCharacteristic((BluetoothGattCharacteristic)task.manager.currentRequest.request))
                             Log.e(GalnoRa.TAG,"!currentRequest.gatt.readCharacteristic******");
                       } catch (Exception e) { Log.e(GalnoRa.TAG,"Error on processNextRequest()..:"+e);}

       			task.manager.processNextRequest2(); // continue com as mensagens para o GATT
                }
	}
