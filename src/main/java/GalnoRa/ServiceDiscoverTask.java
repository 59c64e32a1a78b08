/*
 * Posted by GattCallback 100 ms after a successful connect; it starts service discovery on the
 * device's current BluetoothGatt. The result arrives in onServicesDiscovered, and a refused start
 * is only logged.
 */
package GalnoRa;

import android.util.Log;

class ServiceDiscoverTask implements Runnable {
    final GattCallback parent;
    private final BleDevice device;

    ServiceDiscoverTask(
            GattCallback parent, BleDevice device) {
        this.parent = parent;
        this.device = device;
    }

    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND);
        if (device.gatt != null && !device.gatt.discoverServices()) {
            Log.e(GalnoRa.TAG, "Error discoverServices()...");
        }
    }
}
