/*
 * Fills list rows for access profiles from a database cursor. newView inflates an item_timeprofile
 * row, and bindView reads the cursor's current row into an AccessProfile and shows its name in
 * tvName.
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
import com.gardera.ineltec.vo.AccessProfile;

public class TimeProfileAdapter extends CursorAdapter {



	public TimeProfileAdapter(Context context, Cursor cursor,
			boolean autoRequery) {
		super(context, cursor, autoRequery);
	}

	public TimeProfileAdapter(Context context, Cursor cursor, int flags) {
		super(context, cursor, flags);
	}

	@Override
	public void bindView(View v, Context context, Cursor cursor) {
		// Runs for new and recycled rows alike, with the cursor already moved to this row, so the
		// text must be set on every call.
		TextView tvName = (TextView) v.findViewById(R.id.tvName);
		AccessProfile vo = new AccessProfile(cursor);

		tvName.setText(vo.getName());

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		// Passing false leaves attaching the row to the list itself, while parent still supplies
		// the layout parameters.
		View view = inflater.inflate(R.layout.item_timeprofile, parent, false);
		return view;
	}

}
