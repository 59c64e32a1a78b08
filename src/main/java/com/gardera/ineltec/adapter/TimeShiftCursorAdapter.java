/*
 * Fills list rows for access schedules from a database cursor. newView inflates an item_timeshift
 * row, and bindView reads the cursor's current row into an AccessSchedules object and hands it to
 * TimeShiftUtils.populateAccessSchedulesView to fill the row's views.
 */
package com.gardera.ineltec.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import com.gardera.MySafety.R;
import com.gardera.ineltec.utils.TimeShiftUtils;
import com.gardera.ineltec.vo.AccessSchedules;

public class TimeShiftCursorAdapter extends CursorAdapter {

	public TimeShiftCursorAdapter(Context context, Cursor cursor,
			boolean autoRequery) {
		super(context, cursor, autoRequery);
	}

	public TimeShiftCursorAdapter(Context context, Cursor cursor, int flags) {
		super(context, cursor, flags);
	}

	@Override
	public void bindView(View v, Context context, Cursor cursor) {

		AccessSchedules vo = new AccessSchedules(cursor);
		// A new TimeShiftUtils is created for every bound row, so nothing is carried over between
		// rows here.
		TimeShiftUtils shiftUtils = new TimeShiftUtils();
		shiftUtils.populateAccessSchedulesView(v, context, vo);

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		// Passing false keeps the inflated row detached; the list adds it itself and reuses it for
		// later rows.
		View view = inflater.inflate(R.layout.item_timeshift, parent, false);
		return view;
	}

}
