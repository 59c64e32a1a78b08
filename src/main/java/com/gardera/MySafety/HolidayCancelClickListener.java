/*
 * Click handler for a holiday dialog's cancel choice; it takes no action and leaves the stored
 * holiday unchanged.
 */
package com.gardera.MySafety;

import android.content.DialogInterface;

class HolidayCancelClickListener implements DialogInterface.OnClickListener {

    final HolidayUtils holidayUtils;

    HolidayCancelClickListener(HolidayUtils holidayUtils) {
        this.holidayUtils = holidayUtils;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        //NOP 
    }

}
