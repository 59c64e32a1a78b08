package GalnoRa;

class MyKeyConnectCheck implements Runnable {
    final GalnoRa_2 manager;

    MyKeyConnectCheck(GalnoRa_2 manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        // Same conditions as MyKeyConnectRetry, but nothing is logged when they fail.
        if (GalnoRa_2.myKey != null && !GalnoRa_2.myKey.state.equalsIgnoreCase("Conectado")
                && GalnoRa_2.myKey.randomID != null) {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND);
            manager.connectGate(GalnoRa_2.myKey.randomID);
        }
    }
}
