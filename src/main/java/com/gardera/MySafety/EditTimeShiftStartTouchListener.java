/*
 * Shows a time picker for the shift start time when the start-time field is touched. The chosen
 * time comes back through EditTimeShiftStartTimeListener.
 */
package com.gardera.MySafety;

import android.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.View;

class EditTimeShiftStartTouchListener implements View.OnTouchListener {
    final EditTimeShiftFragment fragment;

    EditTimeShiftStartTouchListener(EditTimeShiftFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only action code 1 opens the picker; every other touch action passes through without
        // opening a dialog.
        if (event.getAction() == 1) {
            FragmentTransaction transaction = this.fragment.getFragmentManager().beginTransaction();
            // The transaction is added to the back stack, so back closes the picker.
            transaction.addToBackStack(null);
            EditTimeShiftFragment.TimePickerFragment.newInstance(8, 0, new EditTimeShiftStartTimeListener(this)).show(transaction, "timeDialog");
        }
        // Returning false lets the field's own touch handling continue.
        return false;
    }
}
