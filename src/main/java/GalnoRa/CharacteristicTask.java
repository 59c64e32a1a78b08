/*
 * Runs on a handler thread after a characteristic value arrives: it raises thread priority, lets
 * the manager start the next queued GATT request, then hands the value and device to the manager.
 */
package GalnoRa;

import android.bluetooth.BluetoothGattCharacteristic;

class CharacteristicTask implements Runnable{
	final GattCallback task;
	private final BleDevice device;
	private final BluetoothGattCharacteristic characteristic;
	CharacteristicTask(GattCallback task,BluetoothGattCharacteristic characteristic,BleDevice device){this.task=task;this.characteristic=characteristic;this.device=device;}


    @Override
    public void run(){		
	 		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND);
				task.manager.processNextRequest(); // continue com as mensagens para o GATT
				task.manager.processCharacteristic(characteristic,device);	// processa o valor lido
           }
	}
