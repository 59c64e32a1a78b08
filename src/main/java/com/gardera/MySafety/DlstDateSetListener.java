/*
 * Saves a DLST start or end date picked in a DatePicker into the default shared preferences, under
 * the key chosen by isStart, as Calendar milliseconds. It then reloads the dates shown by
 * AppConfigActivity and marks a list creation as pending through Utils.
 */
package com.gardera.MySafety;

import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.DatePicker;

import com.gardera.ineltec.utils.Constants;
import com.gardera.ineltec.utils.Utils;

import java.util.Calendar;

class DlstDateSetListener implements android.content.DialogInterface.OnClickListener {
	final AppConfigActivity appConfigActivity;

	private final DatePicker picker;
	private final boolean isStart;

	DlstDateSetListener(AppConfigActivity appConfigActivity, DatePicker picker, boolean isStart) {
		this.appConfigActivity = appConfigActivity;
		this.picker = picker;
		this.isStart = isStart;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Calendar c = Calendar.getInstance();
		// The year is fixed at 2000 so only month and day differ between saves; hour, minute and
		// second keep the current time from getInstance.
		c.set(2000, this.picker.getMonth(), this.picker.getDayOfMonth());

		if (isStart) {
			PreferenceManager.getDefaultSharedPreferences(appConfigActivity)
					.edit()
					.putLong(Constants.SHARED_PREFS_INITIAL_DLST, c.getTimeInMillis())
					.commit();
			appConfigActivity.loadDlstDates();
		} else {
			PreferenceManager.getDefaultSharedPreferences(appConfigActivity)
					.edit()
					.putLong(Constants.SHARED_PREFS_END_DLST, c.getTimeInMillis())
					.commit();
			appConfigActivity.loadDlstDates();
		}

		Utils u = new Utils(appConfigActivity.getApplicationContext());
		u.setPendingListCreation();
	}
}
