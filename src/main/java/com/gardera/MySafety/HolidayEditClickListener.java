/*
 * Handles the Edit button of a holiday's action dialog by opening the holiday configuration dialog
 * with the fragment's dismiss listener, the one that reloads the holiday list.
 */
package com.gardera.MySafety;

import android.content.DialogInterface;

class HolidayEditClickListener implements DialogInterface.OnClickListener {

    private final HolidayUtils holidayUtils;
    final HolidayItemClickListener itemListener;

    HolidayEditClickListener(HolidayItemClickListener itemListener, HolidayUtils holidayUtils) {
        this.itemListener = itemListener;
        this.holidayUtils = holidayUtils;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        holidayUtils.newHolidayConfigDialog(itemListener.fragment.dismissListener);
    }
}
