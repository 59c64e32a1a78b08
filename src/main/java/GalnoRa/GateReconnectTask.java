/*
 * Reconnects a gate on behalf of GattCallback: when run, it reads the shared manager's listaLimpa
 * and the device's own state, then asks the manager to connect by address.
 */
package GalnoRa;

/**
 * Runs 500 ms after a gate dropped with an open pending, and connects it again unless it is
 * connected or another connection to a gate is in progress.
 */
class GateReconnectTask implements Runnable {
    final GattCallback parent;
    private final BleDevice device;

    GateReconnectTask(GattCallback parent, BleDevice device) {
        this.parent = parent;
        this.device = device;
    }

    @Override
    public void run() {
        if (parent.manager.listaLimpa || device.state.equalsIgnoreCase("Conectado")) return;
        // Raised only once both checks pass, and the running thread keeps this priority after run
        // returns.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND);
        parent.manager.connectGate(device.deviceAddress);
    }
}
