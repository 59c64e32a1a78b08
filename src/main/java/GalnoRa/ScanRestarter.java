/*
 * If no scan is running, clears scanActive, so ScanResultTask stops announcing devices, and
 * restarts the filtered LE scan with scanList cleared (unless listaLimpa is set). In every case it
 * then calls scheduleScanStop(2000).
 */
package GalnoRa;

import android.util.Log;

class ScanRestarter implements Runnable {
    final GalnoRa manager;

    ScanRestarter(GalnoRa manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        if (!manager.isScanning) {
            manager.scanActive = false;
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND);
            manager.bleAdapter.stopLeScan(manager.scanCallback);
            if (!manager.listaLimpa) manager.scanList.clear();
            manager.isScanning = true;
            manager.bleAdapter.startLeScan(BleAttr.UUIDS_SCAN, manager.scanCallback);
            Log.i(GalnoRa.TAG, "new Scan....." + GalnoRa.retryCount);
        }
        manager.scheduleScanStop(2000);
    }
}
