package com.gardera.MySafety;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;

/**
 * Shows position updates on the tracking fragment. Tracking restarts when a provider comes back,
 * if the saved preference asks for it.
 */
class LocationUpdateListener implements LocationListener {
	final PanicMeusProtetoresFragment trackingFragment;

	LocationUpdateListener(PanicMeusProtetoresFragment fragment) {
		trackingFragment = fragment;
	}
	@Override
	public void onLocationChanged(Location location) {
		if (Log.isLoggable("MySafety_WS", Log.DEBUG)) {
			Log.d("MySafety_UI", "Location changed " + location.getLatitude()
					+ location.getLongitude());
		}
		double latitude = location.getLatitude();
		double longitude = location.getLongitude();
		// %.4G keeps four significant digits in the default locale: -23.55052 becomes "-23.55", or
		// "-23,55" where a comma is the decimal mark.
		trackingFragment.latitudeView.setText(trackingFragment.getString(
				R.string.latitude_label,
				String.format("%.4G", latitude)));
		trackingFragment.longitudeView.setText(trackingFragment.getString(
				R.string.longitude_label,
				String.format("%.4G", longitude)));
		// A received fix means tracking is on, so the checkbox and the saved preference are
		// brought in line.
		trackingFragment.trackLocationCheckBox.setChecked(true);
		trackingFragment.utils.saveTrackPreference(true);
	}

	/**
	 * onStatusChanged - Reacts to
	 * android.location.LocationListener.onStatusChanged
	 * 
	 * @param provider
	 *            - String for provider name
	 * @param status
	 *            - int for status of Location Provider
	 * @param extras
	 *            - Bundle containing extras of the Location Provider
	 */
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		if (Log.isLoggable("MySafety_WS", Log.DEBUG)) {
			Log.d("MySafety_UI", "Location changed " + status);
		}
	}

	/**
	 * onProviderEnabled - Reacts to
	 * android.location.LocationListener.onProviderEnabled
	 * 
	 * @param provider
	 *            - String for provider name
	 */
	@Override
	public void onProviderEnabled(String provider) {
		// Tracking resumes only if the user left it enabled.
		if (trackingFragment.utils.getTrackPreference()) {
			trackingFragment.startLocationTracking();
		}
	}

	/**
	 * onProviderDisabled - Reacts to
	 * android.location.LocationListener.onProviderDisabled
	 * 
	 * @param provider
	 *            - String for provider name
	 */
	@Override
	public void onProviderDisabled(String provider) {
		// The saved preference is kept, so onProviderEnabled can restart tracking.
		trackingFragment.latitudeView.setText("");
		trackingFragment.longitudeView.setText("");
	}

}
