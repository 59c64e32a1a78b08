/*
 * Reconnects a device that GattCallback lost, but only while the static GalnoRa.myKey still refers
 * to that same object; the connect request goes to the shared manager by address.
 */
package GalnoRa;

/**
 * Runs 200 ms after the key dropped and connects it again while it is still the key and not
 * connected.
 */
class MyKeyReconnectTask implements Runnable {
    final GattCallback parent;
    private final BleDevice device;

    MyKeyReconnectTask(GattCallback parent, BleDevice device) {
        this.parent = parent;
        this.device = device;
    }

    @Override
    public void run() {
        // This is a reference comparison, so if myKey was reassigned to another BleDevice during
        // the delay, the task does nothing.
        if (GalnoRa.myKey == device && !device.state.equalsIgnoreCase("Conectado")) {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND);
            parent.manager.connectGate(device.deviceAddress);
        }
    }
}
