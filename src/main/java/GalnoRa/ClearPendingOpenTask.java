/*
 * Clears device.acionarPortao and manager.acionando, but only while the device state is
 * "Conectado"; in any other state both are left as they are.
 */
package GalnoRa;

class ClearPendingOpenTask implements Runnable {
    final GalnoRa manager;
    private final BleDevice device;

    ClearPendingOpenTask(GalnoRa manager, BleDevice device) {
        this.manager = manager;
        this.device = device;
    }

    @Override
    public void run() {
        if (device.state.equalsIgnoreCase("Conectado")) {
            device.acionarPortao = null;
            manager.acionando = false;
        }
    }
}
