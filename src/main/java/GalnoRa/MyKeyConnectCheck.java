/*
 * Raises the thread priority and connects to the key through connectGate, but only when a key is
 * set, is not "Conectado" and already has a randomID from a scan.
 */
package GalnoRa;

class MyKeyConnectCheck implements Runnable {
    final GalnoRa manager;

    MyKeyConnectCheck(GalnoRa manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        if (GalnoRa.myKey != null && !GalnoRa.myKey.state.equalsIgnoreCase("Conectado")
                && GalnoRa.myKey.randomID != null) {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND);
            manager.connectGate(GalnoRa.myKey.deviceAddress);
        }
    }
}
