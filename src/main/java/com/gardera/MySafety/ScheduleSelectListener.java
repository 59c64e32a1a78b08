/*
 * Handles a tap in the schedule picker. The tapped cursor row becomes an AccessSchedules, which is
 * appended to the fragment's list unless one with an equal id is already there. On an add, the
 * list adapter is refreshed, the activity receives the updated list and the dialog is dismissed;
 * on a duplicate, a toast is shown and the dialog stays open.
 */
package com.gardera.MySafety;

import android.app.AlertDialog;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.gardera.ineltec.adapter.TimeShiftCursorAdapter;
import com.gardera.ineltec.vo.AccessSchedules;

	class ScheduleSelectListener implements AdapterView.OnItemClickListener  {
		final AssociatedSchedulesFrag fragment;
private AccessSchedules selected;
		private final AlertDialog dialog;
        private final TimeShiftCursorAdapter adapter;
        ScheduleSelectListener(AssociatedSchedulesFrag fragment,TimeShiftCursorAdapter adapter,AlertDialog dialog) {
        	this.fragment = fragment;
        	this.adapter = adapter;
			this.dialog = dialog;
		}
		@Override
        public void onItemClick(AdapterView<?> a, View v, int position, long id) {
			try {
	        	// The picker's adapter returns a cursor positioned at the tapped row.
	        	selected = new AccessSchedules((Cursor) a.getAdapter().getItem(position));
	           	boolean add=true;
	        	// Ids are compared with equals, so every listed schedule must have a non-null id
	        	// or the check throws.
	        	for (AccessSchedules acc : fragment.schedules)
	        		if (acc.getId().equals(selected.getId())) {
	        			Toast.makeText(fragment.getActivity(),R.string.schedule_already_associated,Toast.LENGTH_SHORT).show();
	        			add=false;
	        			break;
	        		}
	    		if (add) {
	    			fragment.schedules.add(selected);
	    			fragment.adapter.notifyDataSetChanged();
					((AccessProfileFragment) fragment.getActivity()).setAssocietedSchedules(fragment.schedules);
	    			// Dismissing before the finally block runs is what lets that block see the
	    			// dialog closed and release the cursor.
	    			dialog.dismiss();
	    		}
			} finally {
	    		// Runs once the dialog is closed; a duplicate leaves it open on the same cursor.
	    		// Close failures are only printed.
	    		if (!dialog.isShowing()) {
	    			try {
	        			adapter.getCursor().close();
					} catch (Exception e) {
						e.printStackTrace();
					}
	    		}
			}
        }
	}
