/*
 * Hands one changed characteristic and its device to processCharacteristic of task.manager, after
 * first raising the running thread to foreground priority.
 */
package GalnoRa;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Processes a notification. It is not the answer of a queued request, so the queue is left alone.
 */
class CharacteristicChangedTask implements Runnable {
    final GattCallback task;
    private final BluetoothGattCharacteristic characteristic;
    private final BleDevice device;

    CharacteristicChangedTask(GattCallback task, BluetoothGattCharacteristic characteristic, BleDevice device) {
        this.task = task;
        this.characteristic = characteristic;
        this.device = device;
    }

    @Override
    public void run() {
        // The new priority belongs to whatever thread runs this task, and it stays in place after
        // run returns.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND);
        task.manager.processCharacteristic(characteristic, device);
    }
}
