/*
 * Writes the time chosen in the picker into the fragment's start-time field. The hour, minute and
 * a ":" separator are formatted by Utils.formatDayMonth.
 */
package com.gardera.MySafety;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import com.gardera.ineltec.utils.Utils;

class EditTimeShiftStartTimeListener implements TimePickerDialog.OnTimeSetListener {
    final EditTimeShiftStartTouchListener listener;

    EditTimeShiftStartTimeListener(EditTimeShiftStartTouchListener listener) {
        this.listener = listener;
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        this.listener.fragment.startTimeEdit.setText(Utils.formatDayMonth(hourOfDay, minute, ":"));
    }
}
