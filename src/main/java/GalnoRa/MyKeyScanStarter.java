/*
 * Restarts the filtered LE scan for the key: clears scanList unless listaLimpa is set and resets
 * the key's conectando. It stops and restarts scanning, sets isScanning and scanActive so
 * ScanResultTask announces results, calls scheduleScanStop with 2000 and then 12000 ms, and runs
 * MyKeyConnectRetry 500 ms later.
 */
package GalnoRa;

import android.util.Log;

class MyKeyScanStarter implements Runnable {
    final GalnoRa manager;

    MyKeyScanStarter(GalnoRa manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.scheduleScanStop(2000);
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND);
        if (!manager.listaLimpa) manager.scanList.clear();
        int pos = manager.scanList.indexOf(GalnoRa.myKey);
        if (pos != -1)
            manager.scanList.remove(pos);
        manager.bleAdapter.stopLeScan(manager.scanCallback);
        GalnoRa.myKey.conectando = false;
        manager.isScanning = true;
        manager.bleAdapter.startLeScan(BleAttr.UUIDS_SCAN, manager.scanCallback);
        Log.i(GalnoRa.TAG, "MySafetyKey Scan.....");
        manager.scheduleScanStop(12000);
        manager.scanActive = true;
        manager.handler.postDelayed(new MyKeyConnectRetry(this), 500);
    }
}
