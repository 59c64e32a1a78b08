/*
 * Shows a manage dialog for a tapped schedule in TimeShiftFragment, offering remove, back and
 * edit; the remove and edit buttons receive the same AccessSchedules object built from the adapter
 * row.
 */
package com.gardera.MySafety;

import android.app.AlertDialog;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;

import com.gardera.ineltec.vo.AccessSchedules;

class ScheduleItemClickListener implements AdapterView.OnItemClickListener {
	final TimeShiftFragment timeShiftFragment;

	ScheduleItemClickListener(TimeShiftFragment timeShiftFragment) {
		this.timeShiftFragment = timeShiftFragment;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// AccessSchedules is built right away, while the Cursor from getItem still points at the
		// tapped row.
		Cursor c = (Cursor) timeShiftFragment.adapter.getItem(position);
		final AccessSchedules schedules = new AccessSchedules(c);

		AlertDialog.Builder builder = new AlertDialog.Builder(timeShiftFragment.getActivity());
		builder.setTitle(R.string.manage_schedules);
		builder.setMessage(R.string.dialog_select_action);

		builder.setPositiveButton(R.string.btn_remover, new ScheduleRemoveClickListener(this, schedules));

		builder.setNegativeButton(R.string.btn_voltar, null);
		builder.setNeutralButton(R.string.btn_editar, new ScheduleEditClickListener(this, schedules));

		AlertDialog alert = builder.create();
		alert.show();
	}
}
