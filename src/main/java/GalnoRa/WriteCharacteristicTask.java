/*
 * Retries a failed characteristic write for GattCallback directly on the request's gatt, then
 * hands control back to the manager's request queue.
 */
package GalnoRa;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

class WriteCharacteristicTask implements Runnable {
    final GattCallback task;
    private final BleRequest request;

    WriteCharacteristicTask(GattCallback task, BleRequest request) {
        this.task = task;
        this.request = request;
    }

    @Override
    public void run() {
        // Writes the failed request again; as in ReadCharacteristicTask the queue goes on after it.
        try {
            // The cast assumes request.request holds a characteristic; anything else throws
            // ClassCastException, which the catch only logs.
            BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) request.request;
            characteristic.setValue(request.value);
            // A false return means the write never started; it is logged and not retried again.
            if (!request.gatt.writeCharacteristic(characteristic))
                Log.e(GalnoRa.TAG, "!currentRequest.gatt.writeCharacteristic******");
        } catch (Exception e) {
            Log.e(GalnoRa.TAG, "Error on processNextRequest()..:" + e);
        }
        task.manager.processNextRequest(); // continue com as mensagens para o GATT
    }
}
