/*
 * Opens a new GATT connection to the device's randomID, closing any previous handle first, and
 * sets tentouConectar and conectando. Starting a gate sets listaLimpa for GattCallback; for any
 * other device, MyKeyConnectTimeoutReset clears the key's conectando after 10 s.
 */
package GalnoRa;

class GattConnectTask implements Runnable {
    final GalnoRa manager;
    private final BleDevice device;

    GattConnectTask(GalnoRa manager, BleDevice device) {
        this.manager = manager;
        this.device = device;
    }

    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND);
        device.apenasScan = false;
        if (device.gatt != null)
            device.gatt.close();
        device.gatt = manager.bleAdapter.getRemoteDevice(
                device.randomID).connectGatt(manager.context, false, manager.gattCallback);
        device.tentouConectar = true;
        device.conectando = true;
        if (device.isPortao)
            manager.listaLimpa = true;
        else manager.handler.postDelayed(new MyKeyConnectTimeoutReset(this), 10000);
    }
}
