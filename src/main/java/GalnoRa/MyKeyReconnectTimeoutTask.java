/*
 * Reports a lost key for GattCallback by setting the shared manager's flagC and broadcasting
 * ACTION_MYCRBDISCONNECTION with the device address.
 */
package GalnoRa;

/**
 * Runs 20 s after the key dropped. A key still not connected is reported lost; flagC makes its
 * next connection report the reconnection (GattCallback).
 */
class MyKeyReconnectTimeoutTask implements Runnable {
    final GattCallback parent;
    private final BleDevice device;

    MyKeyReconnectTimeoutTask(GattCallback parent, BleDevice device) {
        this.parent = parent;
        this.device = device;
    }

    @Override
    public void run() {
        // Same identity and state test as MyKeyReconnectTask, so a key that reconnected or was
        // replaced within the delay produces no report.
        if (GalnoRa.myKey == device && !device.state.equalsIgnoreCase("Conectado")) {
            parent.manager.flagC = true;
            parent.manager.sendBroadcast(GalnoRa.ACTION_MYCRBDISCONNECTION, device.deviceAddress);
        }
    }
}
