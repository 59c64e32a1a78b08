/*
 * Validates and saves the holiday edited in the config dialog when its positive button is clicked.
 * The dialog's fields are copied into the shared HolidayUtils holiday. An empty description shows
 * a toast, and so does a description and day/month that match a different stored record; in both
 * cases the dialog stays open. Otherwise the holiday is persisted through the gate or plain path
 * according to its runtime type, setPendingListCreation is called, and the dialog is dismissed.
 */
package com.gardera.MySafety;

import android.app.AlertDialog;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.Toast;

import com.gardera.ineltec.db.DBFacade;
import com.gardera.ineltec.utils.Utils;
import com.gardera.ineltec.vo.GateHoliday;
import com.gardera.ineltec.vo.Holiday;

class HolidaySaveClickListener implements View.OnClickListener {

    private final View view;
    private final AlertDialog dialog;
    final HolidayDialogShowListener showListener;

    HolidaySaveClickListener(HolidayDialogShowListener showListener, View view, AlertDialog dialog) {
        this.showListener = showListener;
        this.view = view;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {

        SQLiteDatabase db = null;
        // The dialog's inputs are copied into the holiday first, so the checks below read the
        // values just typed.
        showListener.holidayUtils.populateHolidayFromDialog(view);

        if (showListener.holidayUtils.holiday.getDescription().length() == 0) {
            Toast.makeText(showListener.holidayUtils.context, R.string.invalid_description, Toast.LENGTH_SHORT).show();

        } else {
            DBFacade facade = null;

            try {
                facade = new DBFacade(showListener.holidayUtils.context);
                db = facade.getWritableDatabase();

                if (showListener.holidayUtils.holiday instanceof GateHoliday) {
                    GateHoliday holiday = facade.getGateHolidayByDescriptionAndDate(showListener.holidayUtils.holiday.getDescription(),
                            showListener.holidayUtils.holiday.getDay(), showListener.holidayUtils.holiday.getMonth(), db);
                    // A match is a duplicate unless it is this same record. A new holiday has a
                    // null id, so any match blocks it. An edited holiday with id 7 may match
                    // itself (id 7) but not a row with id 9.
                    if (holiday != null && (showListener.holidayUtils.holiday.getId() == null || !showListener.holidayUtils.holiday.getId().equals(holiday.getId()))) {
                        Toast.makeText(showListener.holidayUtils.context, R.string.already_exists_holiday_description_and_date,
                                Toast.LENGTH_SHORT).show();
                        // Returning leaves the dialog open for correction; the finally block still
                        // closes the database and facade.
                        return;
                    } else {
                        facade.persistGateHoliday((GateHoliday) showListener.holidayUtils.holiday, false);
                        new Utils(showListener.holidayUtils.context).setPendingListCreation();
                        dialog.dismiss();
                    }
                } else {
                    // Plain holidays use their own lookup with the same duplicate rule.
                    Holiday holiday = facade.getHolidayByDescriptionAndDate(showListener.holidayUtils.holiday.getDescription(),
                            showListener.holidayUtils.holiday.getDay(), showListener.holidayUtils.holiday.getMonth(), db);
                    if (holiday != null && (showListener.holidayUtils.holiday.getId() == null || !showListener.holidayUtils.holiday.getId().equals(holiday.getId()))) {
                        Toast.makeText(showListener.holidayUtils.context, R.string.already_exists_holiday_description_and_date,
                                Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        facade.persistHoliday(showListener.holidayUtils.holiday, false);
                        new Utils(showListener.holidayUtils.context).setPendingListCreation();
                        dialog.dismiss();
                    }
                }

            } finally {
                if (db != null)
                    db.close();

                if (facade != null)
                    facade.close();
            }
        }
    }
}
