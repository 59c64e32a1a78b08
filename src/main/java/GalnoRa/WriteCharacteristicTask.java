package GalnoRa;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

class WriteCharacteristicTask implements Runnable {
    final GattCallback task;

    WriteCharacteristicTask(GattCallback task) {
        this.task = task;
    }

    @Override
    public void run() {
        // Writes the current request again; as in ReadCharacteristicTask the queue goes on after it.
        try {
            BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) task.manager.currentRequest.request;
            characteristic.setValue(task.manager.currentRequest.value);
            if (!task.manager.currentRequest.gatt.writeCharacteristic(characteristic))
                Log.e(GalnoRa.TAG, "!currentRequest.gatt.writeCharacteristic******");
        } catch (Exception e) {
            Log.e(GalnoRa.TAG, "Error on processNextRequest()..:" + e);
        }
        task.manager.processNextRequest2(); // continue com as mensagens para o GATT
    }
}
