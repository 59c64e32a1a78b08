package com.gardera.ineltec.services;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

/**
 * Conexao com o BluetoothService que atualiza todos os portoes com dados
 * vindos do servidor
 */
class SyncServiceConnection implements ServiceConnection {

    final SyncDataService service;

    SyncServiceConnection(SyncDataService service) {
        this.service = service;
    }

    /**
     * Nothing to clear here; the binding is dropped right after the first connect.
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {

    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // This is called when the connection with the service has been
        // established, giving us the service object we can use to
        // interact with the service.  Because we have bound to a explicit
        // service that we know is running in our own process, we can
        // cast its IBinder to a concrete class and directly access it.
        BluetoothService mBluetoothService = ((BluetoothService.LocalBinder) binder).getService();
        if(Log.isLoggable("MySafety_WS", Log.INFO))
            Log.i("MySafety_WS", "SyncDataService, atualizando todos portões com dados vindos do servidor.");
        // Runs in the connect callback, which Android delivers on the main thread.
        mBluetoothService.updateAllGates();
        // Unbinding right after the update keeps the binding to this one update; the field is
        // expected to hold this connection.
        this.service.unbindService(this.service.serviceConnection);
    }
}
