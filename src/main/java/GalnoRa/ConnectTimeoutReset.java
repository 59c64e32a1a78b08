/*
 * When run, clears the key's conectando flag if a key is set; ScanResultTask posts it 10 s after
 * it opens a key connection.
 */
package GalnoRa;

class ConnectTimeoutReset implements Runnable {
    final ScanResultTask parent;

    ConnectTimeoutReset(ScanResultTask parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        if (GalnoRa.myKey != null)
            GalnoRa.myKey.conectando = false;
    }
}
