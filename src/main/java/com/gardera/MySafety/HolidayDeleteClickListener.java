/*
 * Deletes the holiday held by the HolidayUtils when its dialog button is clicked. It marks the
 * holiday deleted and saves the marked record through the gate-holiday or plain-holiday persist
 * method, chosen by the holiday's runtime type. It then calls setPendingListCreation.
 */
package com.gardera.MySafety;

import android.content.DialogInterface;

import com.gardera.ineltec.db.DBFacade;
import com.gardera.ineltec.utils.Utils;
import com.gardera.ineltec.vo.GateHoliday;

class HolidayDeleteClickListener implements DialogInterface.OnClickListener {

    final HolidayUtils holidayUtils;

    HolidayDeleteClickListener(HolidayUtils holidayUtils) {
        this.holidayUtils = holidayUtils;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        DBFacade facade = new DBFacade(holidayUtils.context);

        holidayUtils.holiday.setDeleted();
        if (holidayUtils.holiday instanceof GateHoliday) {
            facade.persistGateHoliday((GateHoliday) holidayUtils.holiday, false);
        } else {
            facade.persistHoliday(holidayUtils.holiday, false);
        }
        new Utils(holidayUtils.context).setPendingListCreation();
    }

}
