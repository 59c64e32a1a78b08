/*
 * Removes a schedule chosen in the manage dialog unless it is still associated: an associated
 * schedule only produces a toast naming it, otherwise it is marked removed, persisted through
 * dataHelper and the fragment list is reloaded from a fresh cursor.
 */
package com.gardera.MySafety;

import android.content.DialogInterface;
import android.widget.Toast;

import com.gardera.ineltec.vo.AccessSchedules;

class ScheduleRemoveClickListener implements android.content.DialogInterface.OnClickListener {
	final ScheduleItemClickListener parentListener;
	private final AccessSchedules schedule;

	ScheduleRemoveClickListener(ScheduleItemClickListener parentListener, AccessSchedules schedule) {
		this.parentListener = parentListener;
		this.schedule = schedule;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (parentListener.timeShiftFragment.dataHelper.accessSchedulesHasAnyAssociation(schedule.getId())) {
			String err = parentListener.timeShiftFragment.getActivity().getString(R.string.err_schedule_is_associated, schedule.getName());
			Toast.makeText(parentListener.timeShiftFragment.getActivity(), err, Toast.LENGTH_SHORT).show();
		} else {
			// setRemoved flags the object and the following persist call stores that state; the
			// list reload runs only after the write.
			schedule.setRemoved();
			parentListener.timeShiftFragment.dataHelper.persistAccessSchedule(schedule, false);
			parentListener.timeShiftFragment.adapter.changeCursor(parentListener.timeShiftFragment.getSchedulesCursor());
			parentListener.timeShiftFragment.adapter.notifyDataSetChanged();
		}
	}
}
