/*
 * Posted by MyKeyScanStarter 500 ms after its scan starts. If a key is set, is not "Conectado" and
 * has a randomID from a scan, it connects through connectGate; otherwise it only logs the key.
 */
package GalnoRa;

import android.util.Log;

class MyKeyConnectRetry implements Runnable {
    final MyKeyScanStarter parent;

    MyKeyConnectRetry(MyKeyScanStarter parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        if (GalnoRa.myKey != null && !GalnoRa.myKey.state.equalsIgnoreCase("Conectado")
                && GalnoRa.myKey.randomID != null) {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND);
            parent.manager.connectGate(GalnoRa.myKey.deviceAddress);
        } else {
            Log.e(GalnoRa.TAG, "No connec() " + GalnoRa.myKey);
        }
    }
}
