/*
 * Edit button of the schedule action dialog: reopens the schedule in AccessSchedulesActivity's
 * add-restriction dialog, so TimeShiftFragment must be hosted by that activity or the cast throws.
 */
package com.gardera.MySafety;

import android.content.DialogInterface;

import com.gardera.ineltec.vo.AccessSchedules;

class ScheduleEditClickListener implements DialogInterface.OnClickListener {
	final ScheduleItemClickListener parentListener;
	private final AccessSchedules schedule;

	ScheduleEditClickListener(ScheduleItemClickListener parentListener, AccessSchedules schedule) {
		this.parentListener = parentListener;
		this.schedule = schedule;
	}

	@Override
	public void onClick(DialogInterface d, int which) {
		((AccessSchedulesActivity) parentListener.timeShiftFragment.getActivity()).showDialogAddAccesRestriction(schedule);
	}

}
