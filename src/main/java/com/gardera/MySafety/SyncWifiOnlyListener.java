/*
 * Saves the switch state as the Wi-Fi-only sync preference whenever it changes, writing
 * Constants.SHARED_PREFS_SYNC_ONLY_WIFI to the default shared preferences.
 */
package com.gardera.MySafety;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CompoundButton;

import com.gardera.ineltec.utils.Constants;

class SyncWifiOnlyListener implements CompoundButton.OnCheckedChangeListener {
	final AppConfigActivity appConfigActivity;

	SyncWifiOnlyListener(AppConfigActivity appConfigActivity) {
		this.appConfigActivity = appConfigActivity;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appConfigActivity.getApplicationContext());

		SharedPreferences.Editor editPrefs = prefs.edit();
		// commit blocks until the write finishes, so a read right after sees the new value.
		editPrefs.putBoolean(Constants.SHARED_PREFS_SYNC_ONLY_WIFI, isChecked).commit();
	}
}
