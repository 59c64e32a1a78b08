package GalnoRa;

import android.util.Log;

class MyKeyConnectRetry implements Runnable {
    final MyKeyScanStarter parent;

    MyKeyConnectRetry(MyKeyScanStarter parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        // Connects only when the key exists, is not "Conectado" and has a randomID. Otherwise the
        // attempt is only logged.
        if (GalnoRa_2.myKey != null && !GalnoRa_2.myKey.state.equalsIgnoreCase("Conectado")
                && GalnoRa_2.myKey.randomID != null) {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND);
            parent.manager.connectGate(GalnoRa_2.myKey.randomID);
        } else {
            Log.e(GalnoRa_2.TAG, "No connec() " + GalnoRa_2.myKey);
        }
    }
}
