/*
 * Cursor adapter that shows each gate row's name and description in the gate_item layout. Both
 * values are read through a Gate built from the current cursor row.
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
import com.gardera.ineltec.vo.Gate;

public class ListManagedGatesAdapter extends CursorAdapter {

	public ListManagedGatesAdapter(Context context, Cursor c,boolean autoRequery) {
		super(context, c, autoRequery);
	}
	
	public ListManagedGatesAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		TextView desc = (TextView) view.findViewById(R.id.gate_desc);
		TextView name = (TextView) view.findViewById(R.id.gate_name);
		// The adapter has already moved the cursor to this row, so Gate reads the right record.
		Gate g = new Gate(cursor);
		name.setText(g.getName());
		desc.setText(g.getDescription());
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Inflates with the parent's context, and attachToRoot false leaves attaching the row to
		// the list view.
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.gate_item, parent, false);
		return view;
	}

}
