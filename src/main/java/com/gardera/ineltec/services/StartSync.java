/*
 * Decides, on each broadcast it receives, whether to start SyncDataService. A connectivity-change
 * broadcast is acted on only when an earlier run left the wait-for-connection flag set; other
 * broadcasts always run the checks. Sync is skipped when the local global counter equals the last
 * synced counter and nothing forces it. It is deferred, with the wait flag set, when there is no
 * connection, or when the Wi-Fi-only setting is on and the network is not Wi-Fi.
 */
package com.gardera.ineltec.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;

import com.gardera.ineltec.db.DBFacade;
import com.gardera.ineltec.utils.Constants;

public class StartSync extends BroadcastReceiver {
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.d("MySafety_WS", "Starting background sync.");
        SharedPreferences prefManager = PreferenceManager.getDefaultSharedPreferences( context );
        boolean waitConn = prefManager.getBoolean(Constants.SHARED_PREFS_WAIT_CONN, false);
        if ("android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction())) {
            if (!waitConn) {
                Log.d("MySafety_WS", "Not waiting for connection, returning.");
                return;
            }
        }
        // A pending wait counts as forced, so a reconnect reaches the connection checks even if
        // the counters match. Otherwise the FORCE_SYNC extra decides.
        boolean forceSync = waitConn || intent.getBooleanExtra(Constants.FORCE_SYNC, false);
        boolean syncOnlyWifi = prefManager.getBoolean(Constants.SHARED_PREFS_SYNC_ONLY_WIFI, false);

        long lastSyncedCounterRemote = PreferenceManager.getDefaultSharedPreferences(context).getLong(Constants.LAST_SYNCED_COUNTER, 0);

        DBFacade dbFacade = new DBFacade(context);
        long lastSyncedCounterLocal = dbFacade.getGlobalCounter();
        // The facade is closed right after reading the counter; nothing is kept between
        // broadcasts.
        dbFacade.close();

        // Equal counters, e.g. both 42, mean nothing local is newer. The wait flag is then
        // cleared, so later connectivity broadcasts return early.
        if ((lastSyncedCounterLocal == lastSyncedCounterRemote) && !forceSync) {
            if (Log.isLoggable("MySafety_WS", Log.INFO)) {
                Log.i("MySafety_WS", "Local DB and remote are in sync");
            }
            prefManager.edit().putBoolean(Constants.SHARED_PREFS_WAIT_CONN, false).apply();
            return;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network, or one that is neither connected nor connecting, sets the wait flag
        // so the next connectivity change retries.
        boolean isConnected = (networkInfo != null) && (networkInfo.isConnectedOrConnecting());
        if (!isConnected) {
            if (Log.isLoggable("MySafety_WS", Log.INFO)) {
                Log.i("MySafety_WS", "Is not connected");
            }
            prefManager.edit().putBoolean(Constants.SHARED_PREFS_WAIT_CONN , true).apply();
            return;
        }
        boolean isWifi = networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
        if (syncOnlyWifi && !isWifi) {
            if (Log.isLoggable("MySafety_WS", Log.INFO)) {
                Log.i("MySafety_WS", "Connection is not WIFI");
            }
            prefManager.edit().putBoolean(Constants.SHARED_PREFS_WAIT_CONN , true).apply();
            return;
        }

        Intent syncService = new Intent(context, SyncDataService.class);
        context.startService(syncService);
        // The wait flag is cleared only after the service start has been requested.
        prefManager.edit().putBoolean(Constants.SHARED_PREFS_WAIT_CONN, false).apply();

    }
}
