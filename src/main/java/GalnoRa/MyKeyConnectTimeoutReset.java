package GalnoRa;

class MyKeyConnectTimeoutReset implements Runnable {
    final GattConnectTask parent;

    MyKeyConnectTimeoutReset(GattConnectTask parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        // Clears the key's conectando flag. myKey must be non-null when this runs.
        GalnoRa.myKey.conectando = false;
    }
}
