/*
 * Performs the logout once bound to BluetoothService. The service logs off, the user session is
 * cleared through Utils, and the service's onDestroy is called. The connection is then unbound and
 * the activity finished.
 */
package com.gardera.MySafety;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.gardera.ineltec.services.BluetoothService;
import com.gardera.ineltec.utils.Utils;

class LogoutServiceConnection implements ServiceConnection {
    final LogoutClickListener clickListener;
    private final Utils utils;

    LogoutServiceConnection(LogoutClickListener clickListener, Utils utils) {
        this.clickListener = clickListener;
        this.utils = utils;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        ((BluetoothService.LocalBinder) service).getService().logoff();
        utils.logUserOut();
        ((BluetoothService.LocalBinder) service).getService().onDestroy();
        // Unbinding before finish releases the connection that this activity holds.
        clickListener.fragment.getActivity().unbindService(this);
        clickListener.fragment.getActivity().finish();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
}
