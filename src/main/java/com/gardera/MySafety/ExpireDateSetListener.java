/*
 * Copies the date picked in the expiry dialog into the profile as epoch milliseconds and refreshes
 * the shown expiry text.
 */
package com.gardera.MySafety;

import android.content.DialogInterface;
import android.widget.DatePicker;

import java.util.Calendar;

class ExpireDateSetListener implements android.content.DialogInterface.OnClickListener {
	final ProfileManagerDetailsFragment detailsFragment;
	private final DatePicker datePicker;

	ExpireDateSetListener(ProfileManagerDetailsFragment fragment, DatePicker datePicker) {
		detailsFragment = fragment;
		this.datePicker = datePicker;
	}

	public void onClick(DialogInterface dialog, int which) {
		Calendar calendar = Calendar.getInstance();
		// clear() resets every field, so hours, minutes, seconds and milliseconds stay zero and
		// the value is the start of the picked day in the default time zone.
		calendar.clear();

		calendar.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
		// DatePicker months are zero-based, the same as Calendar.MONTH, so no offset is needed.
		calendar.set(Calendar.MONTH, datePicker.getMonth());
		calendar.set(Calendar.YEAR, datePicker.getYear());

		detailsFragment.profile.setExpireDate(calendar.getTimeInMillis());
		detailsFragment.refreshExpireDateText();
	}
}
