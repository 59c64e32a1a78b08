package GalnoRa;

import android.util.Log;

/**
 * Restarts the scan focused on the key, then tries a direct connect 500 ms later.
 */
class MyKeyScanStarter implements Runnable {
    final GalnoRa_2 manager;

    MyKeyScanStarter(GalnoRa_2 manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.scheduleNextScan(2000);
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND);
        if (!manager.listaLimpa) manager.scanList.clear();
        int pos = manager.scanList.indexOf(GalnoRa_2.myKey);
        if (pos != -1)
            manager.scanList.remove(pos);
        manager.bleAdapter.stopLeScan(manager.scanCallback);
        // Resetting conectando lets ScanResultTask start a reconnect as soon as the key is seen.
        GalnoRa_2.myKey.conectando = false;
        manager.isScanning = true;
        manager.bleAdapter.startLeScan(BleAttr.UUIDS_SCAN, manager.scanCallback);
        Log.i(GalnoRa_2.TAG, "MySafetyKey Scan.....");
        manager.scheduleNextScan(12000);
        // scanActive is set only after the scan has started.
        manager.scanActive = true;
        manager.handler.postDelayed(new MyKeyConnectRetry(this), 500);
    }
}
