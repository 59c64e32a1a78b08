/*
 * Queues a READ_CHARACTERISTIC request for the STATUS characteristic of WEB_LOCK_SERVICE on the
 * given device. The manager's queue issues the read, and its value comes back through
 * GattCallback.onCharacteristicRead. Nothing is queued when getCharacteristic returns null.
 */
package GalnoRa;

import android.bluetooth.BluetoothGattCharacteristic;

class ReadStatusTask implements Runnable {
    final GalnoRa manager;
    private final BleDevice device;

    ReadStatusTask(GalnoRa manager, BleDevice device) {
        this.manager = manager;
        this.device = device;
    }

    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND);
        BluetoothGattCharacteristic characteristic = manager
                .getCharacteristic(device, BleAttr.WEB_LOCK_SERVICE,
                        BleAttr.STATUS);
        if (characteristic != null) {
            manager.enqueueRequest(
                    new BleRequest(BleRequest.RequestType.READ_CHARACTERISTIC,
                            device.deviceAddress, characteristic, null));
        }
    }
}
