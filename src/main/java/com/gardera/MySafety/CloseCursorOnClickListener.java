/*
 * One instance serves as both the click and the cancel listener of a dialog, so every way out of
 * the dialog reaches the same close call on whatever cursor the adapter holds at that moment.
 */
package com.gardera.MySafety;

import android.content.DialogInterface;

import com.gardera.ineltec.adapter.TimeShiftCursorAdapter;

/**
 * Dialog button and cancel handler that closes the cursor behind the schedule picker.
 */
class CloseCursorOnClickListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
		final AssociatedSchedulesFrag fragment;
        private final TimeShiftCursorAdapter adapter;
        CloseCursorOnClickListener(AssociatedSchedulesFrag fragment,TimeShiftCursorAdapter adapter) {
        	this.fragment = fragment;
			this.adapter = adapter;
		}
		@Override
        public void onClick(DialogInterface dialog, int which) {
        	// Any exception from getting or closing the cursor, including a null cursor, is caught
        	// and printed, so closing the dialog never throws from here.
        	try {
        		adapter.getCursor().close();
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
		@Override
        public void onCancel(DialogInterface dialog) {
        	// A cancel from the back key or an outside touch reuses the button path; onClick
        	// ignores the which value.
        	onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
        }
}
