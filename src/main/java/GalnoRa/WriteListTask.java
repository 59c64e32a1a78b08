/*
 * Sends one list packet built by GattCallback.onCharacteristicWrite through writeFlash. When that
 * packet was the last one, enviandoLista is already false, so a status read is scheduled after it.
 */
package GalnoRa;

import android.util.Log;

class WriteListTask implements Runnable {
    final GattCallback parent;
    private final byte[] data;
    private final BleDevice device;

    WriteListTask(
            GattCallback parent, byte[] data, BleDevice device) {
        this.parent = parent;
        this.data = data;
        this.device = device;
    }

    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND);
        parent.manager.writeFlash(data, device);
        if (!device.enviandoLista) {
            Log.i(GalnoRa.TAG, "Pedindo Status após envio de lista");
            parent.manager.scheduleStatusRead(device);
        }
    }
}
