/*
 * Periodically reads the last known location, preferring GPS and falling back to the network
 * provider, and stores it in PanicService. When the started flag is set, it sends the pending
 * panic alerts once. It then schedules the service's timeoutTask again after defaultTimeout.
 */
package com.gardera.ineltec.services;

import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

/**
 * Tarefa periodica que obtem a ultima localizacao conhecida
 */
class TimedLocationTask implements Runnable {

    final PanicService service;

    TimedLocationTask(PanicService service) {
        this.service = service;
    }

    @Override
    public void run() {
        try {

            Log.d("MySafety_WS", "getCurrentTimedLocation " + PanicService.providerToUse);

            Location location = service.locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null)
                location = service.locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            // When neither provider has a cached fix nothing is stored, but the alert step still
            // runs.
            if (location != null) {
                service.saveLocation(location, false);
            }

            if (this.service.started) {
                this.service.started = false;
                this.service.sendPanicAlerts();
            }
        } catch (Exception ex) {
            // Any exception is only printed; the finally block still reposts, so the cycle keeps
            // running.
            ex.printStackTrace();
        } finally {
            // define um novo alarme no handler, recursivamente agendar aqui!
            service.handler.postDelayed(service.timeoutTask, service.defaultTimeout);
        }
    }
}
