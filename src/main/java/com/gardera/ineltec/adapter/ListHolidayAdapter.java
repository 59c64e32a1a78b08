/*
 * Shows one line of text per holiday row, built from the holiday_entry string, or from
 * holiday_entry_with_desc when the holiday has a description.
 */
package com.gardera.ineltec.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.gardera.MySafety.R;
import com.gardera.ineltec.vo.Holiday;

public class ListHolidayAdapter extends CursorAdapter {

	
	public ListHolidayAdapter(Context context, Cursor c,boolean autoRequery) {
		super(context, c, autoRequery);
	}

	public ListHolidayAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(R.layout.holiday_item, parent, false);

		return view;
	}

	public void bindView(View view, Context context, Cursor cursor) {
		// Holiday reads the current cursor row, so bindView relies on the cursor already being
		// moved to the row being bound.
		Holiday h = new Holiday(cursor);
		TextView tvDate = (TextView) view.findViewById(R.id.holiday_date);

		// A null or zero-length description falls back to the date-only string; in both cases the
		// date comes from getFormatedDateDisplay.
		if (h.getDescription()!=null && h.getDescription().length() > 0) {
			tvDate.setText(context.getString(R.string.holiday_entry_with_desc, h.getFormatedDateDisplay(), h.getDescription()));
		} else {
			tvDate.setText(context.getString(R.string.holiday_entry, h.getFormatedDateDisplay()));
		}
	}
	
}
