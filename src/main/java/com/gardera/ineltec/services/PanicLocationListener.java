/*
 * Feeds location updates and provider state changes into PanicService. On the first fix after the
 * service sets its started flag, the panic alerts are sent; every fix is then stored through
 * saveLocation. Provider callbacks keep the shared gpsOff flag and the static providerToUse in
 * step. Panic_GPS_On or Panic_GPS_Off is saved only when gpsOff actually flips, so repeated
 * callbacks in the same state record nothing.
 */
package com.gardera.ineltec.services;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.util.Log;

import com.gardera.ineltec.vo.EventTypeName;

/**
 * Callback de gps, localicacao automatica
 */
class PanicLocationListener implements LocationListener {

    final PanicService service;

    PanicLocationListener(PanicService service) {
        this.service = service;
    }

    @Override
    public void onLocationChanged(Location loc) {
        if (Log.isLoggable("MySafety_WS", Log.DEBUG))
            Log.d("MySafety_UI", "Location changed " + loc);

        // started works as a one-shot: it is cleared before sending, so later fixes skip the
        // alerts until the service sets it again.
        if (this.service.started) {
            this.service.started = false;
            this.service.sendPanicAlerts();
        }

        // Stored on every fix, including the one that just triggered the alerts.
        service.saveLocation(loc, false);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        if (Log.isLoggable("MySafety_WS", Log.DEBUG))
            Log.d("MySafety_UI", "Location changed " + status);
        // Statuses other than the three handled here leave gpsOff unchanged.
        switch (status) {
            case LocationProvider.AVAILABLE:
                if (service.gpsOff) {
                    service.gpsOff = false;
                    service.utils.saveEvent(EventTypeName.Panic_GPS_On, provider, "");
                }
                break;

            case LocationProvider.OUT_OF_SERVICE:
            case LocationProvider.TEMPORARILY_UNAVAILABLE:
                if (!service.gpsOff) {
                    service.gpsOff = true;
                    service.utils.saveEvent(EventTypeName.Panic_GPS_Off, provider, "");
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onProviderEnabled(String providerToUse) {
        if (service.gpsOff) {
            service.gpsOff = false;
            service.utils.saveEvent(EventTypeName.Panic_GPS_On, providerToUse, "");
        }

        if (LocationManager.GPS_PROVIDER.equals(providerToUse)) {
            Log.d(
                    "MySafety_WS",
                    "GPS Provider LIGOU, Trocando de provider padrao para GPS"
            );
        }

        // Any enabled provider, not only GPS, becomes the service-wide provider.
        PanicService.providerToUse = providerToUse;
    }

    @Override
    public void onProviderDisabled(String provider) {
        if (!service.gpsOff) {
            service.gpsOff = true;
            service.utils.saveEvent(EventTypeName.Panic_GPS_Off, provider, "");
        }

        // Disabling a provider other than GPS still records the off event but leaves providerToUse
        // unchanged.
        if (LocationManager.GPS_PROVIDER.equals(provider)) {
            Log.d(
                    "MySafety_WS",
                    "GPS Provider desligou, Trocando de provider padrao para REDE"
            );
            PanicService.providerToUse = LocationManager.NETWORK_PROVIDER;
        }
    }
}
