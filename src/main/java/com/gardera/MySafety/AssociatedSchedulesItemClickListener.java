/*
 * Handles a tap on a schedule row in AssociatedSchedulesFrag with one of two dialogs: an error
 * with only a close button when the schedule cannot be removed, or a delete confirmation whose yes
 * button hands the row to RemoveScheduleListener.
 */
package com.gardera.MySafety;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

class AssociatedSchedulesItemClickListener implements AdapterView.OnItemClickListener {
	final AssociatedSchedulesFrag associatedSchedulesFrag;

	AssociatedSchedulesItemClickListener(AssociatedSchedulesFrag associatedSchedulesFrag) {
		this.associatedSchedulesFrag = associatedSchedulesFrag;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(associatedSchedulesFrag.getActivity());
		// The last schedule of an existing access profile cannot be removed
		if (associatedSchedulesFrag.accessId > 0 && associatedSchedulesFrag.adapter.getCount() == 1) {
			builder.setTitle(R.string.err_t_remove_schedule);
			builder.setMessage(R.string.err_remove_schedule_in_use);
			builder.setCancelable(true);
			builder.setNegativeButton(R.string.btn_fechar, null);
		} else {
			builder.setTitle(R.string.dialog_t_deletar);
			builder.setMessage(R.string.dialog_m_remove_schedule);
			builder.setCancelable(true);
			builder.setNegativeButton(R.string.btn_cancelar, null);
			// The row id and the position are both passed to the remover.
			builder.setPositiveButton(R.string.btn_sim, new RemoveScheduleListener(this, id, position));
		}
		AlertDialog dialog = builder.create();
		dialog.show();
	}
}
