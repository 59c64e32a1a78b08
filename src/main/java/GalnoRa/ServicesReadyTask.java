/*
 * Finishes connection setup for GattCallback once services are known, branching on isPortao. The
 * key's notification setup goes through the manager's request queue, so it runs in turn with the
 * other GATT operations.
 */
package GalnoRa;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.UUID;

/**
 * Runs 100 ms after a successful service discovery. A gate ends the scan retries and gets the
 * clock, the code and the pending command; the key gets its Battery Level notifications, which
 * carry the button codes.
 */
class ServicesReadyTask implements Runnable {
    final GattCallback parent;
    private final BleDevice device;

    ServicesReadyTask(GattCallback parent, BleDevice device) {
        this.parent = parent;
        this.device = device;
    }

    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND);
        if (device.isPortao) {
            GalnoRa.retryCount = 0;
            parent.manager.sendTime(device);
        } else {
            BluetoothGattCharacteristic characteristic = parent.manager.getCharacteristic(device,
                    BleAttr.BATTERY_SERVICE, BleAttr.BATTERY_LEVEL);
            // Notifications are enabled locally first, and the descriptor write is queued only if
            // that call returns true; a null characteristic skips both steps.
            if (characteristic != null && device.gatt.setCharacteristicNotification(characteristic, true)) {
                BluetoothGattDescriptor descriptor = characteristic
                        .getDescriptor(UUID.fromString(BleAttr.CLIENT_CHARACTERISTIC_CONFIG));
                // Under the Bluetooth spec the peer sends notifications only after
                // ENABLE_NOTIFICATION_VALUE is written to its Client Characteristic Configuration
                // descriptor; without that descriptor nothing is queued.
                if (descriptor != null)
                    parent.manager.enqueueRequest(new BleRequest(BleRequest.RequestType.WRITE_DESCRIPTOR,
                            device.deviceAddress, descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE));
            }
        }
    }
}
