/*
 * Handles the Edit button of a gate holiday's action dialog by opening the holiday configuration
 * dialog. It hands that dialog the fragment's dismiss listener, the same one that reloads the
 * holiday list.
 */
package com.gardera.MySafety;

import android.content.DialogInterface;

class GateHolidayEditClickListener implements DialogInterface.OnClickListener {

    private final HolidayUtils holidayUtils;
    final GateHolidayItemClickListener itemListener;

    GateHolidayEditClickListener(GateHolidayItemClickListener itemListener, HolidayUtils holidayUtils) {
        this.itemListener = itemListener;
        this.holidayUtils = holidayUtils;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        holidayUtils.newHolidayConfigDialog(itemListener.fragment.dismissListener);
    }
}
