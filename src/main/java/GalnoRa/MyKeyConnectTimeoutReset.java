package GalnoRa;

class MyKeyConnectTimeoutReset implements Runnable {
    final GattConnectTask parent;

    MyKeyConnectTimeoutReset(GattConnectTask parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        // Clears the key's conectando flag, unless the key has been removed in the meantime.
        if (GalnoRa.myKey != null)
            GalnoRa.myKey.conectando = false;
    }
}
