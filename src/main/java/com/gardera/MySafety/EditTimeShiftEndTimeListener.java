/*
 * Writes the time chosen in the picker into the fragment's end-time field. The hour, minute and a
 * ":" separator are formatted by Utils.formatDayMonth.
 */
package com.gardera.MySafety;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import com.gardera.ineltec.utils.Utils;

class EditTimeShiftEndTimeListener implements TimePickerDialog.OnTimeSetListener {
    final EditTimeShiftEndTouchListener listener;

    EditTimeShiftEndTimeListener(EditTimeShiftEndTouchListener listener) {
        this.listener = listener;
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        this.listener.fragment.endTimeEdit.setText(Utils.formatDayMonth(hourOfDay, minute, ":"));
    }
}
