/*
 * Reacts to the location tracking checkbox and saves each choice as the tracking preference.
 * Checking starts tracking through the fragment. Unchecking clears the warning flag, stops
 * location updates for the fragment's listener and blanks the coordinate fields.
 */
package com.gardera.MySafety;

import android.content.Context;
import android.location.LocationManager;
import android.widget.CompoundButton;

class TrackingToggleListener implements CompoundButton.OnCheckedChangeListener {
	final PanicMeusProtetoresFragment trackingFragment;

	TrackingToggleListener(PanicMeusProtetoresFragment fragment) {
		trackingFragment = fragment;
	}
	@Override
	public void onCheckedChanged(CompoundButton checkbox, boolean isChecked) {
		// Set shared preferences
		trackingFragment.utils.saveTrackPreference(isChecked);
		if (isChecked) {
			trackingFragment.startLocationTracking();
		} else {
			trackingFragment.warningShown = false;
			// The LocationManager is fetched again here, so removeUpdates does not depend on an
			// earlier start having set the field.
			trackingFragment.locationManager = (LocationManager) trackingFragment.getActivity().getSystemService(Context.LOCATION_SERVICE);
            trackingFragment.locationManager.removeUpdates(trackingFragment.locationListener);
			trackingFragment.latitudeView.setText("");
			trackingFragment.longitudeView.setText("");
		}
	}
	
}
