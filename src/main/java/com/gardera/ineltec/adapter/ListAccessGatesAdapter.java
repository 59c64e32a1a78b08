/*
 * Cursor adapter for gate rows that chooses the description column by role. If the current user
 * manages the gate according to the managed list, the row shows descMan; otherwise it shows
 * descAuth. The gate name is shown in both cases.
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
import com.gardera.ineltec.utils.Utils;
import com.gardera.ineltec.vo.Gate;

import java.util.List;

/**
 * Adaptador para o ListView exibir os portoes conhecidos pelo usuario logado.
 */
public class ListAccessGatesAdapter extends CursorAdapter {
	private Utils utils;
	private List managedGates;
	
	public ListAccessGatesAdapter(Context context, Cursor c,boolean autoRequery,List managed) {
		super(context, c, autoRequery);
		this.managedGates = managed;
		// Utils is built once per adapter from the context and reused for every bound row.
		utils = new Utils(context);
	}

	public ListAccessGatesAdapter(Context context, Cursor c, int flags,List managed) {
		super(context, c, flags);
		this.managedGates = managed;
		utils = new Utils(context);
	}

	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Rows are only inflated here; bindView overwrites both texts each time, so recycled rows
		// never keep old values.
		View view = LayoutInflater.from(context).inflate(R.layout.gate_item, parent, false);
		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		TextView desc = (TextView) view.findViewById(R.id.gate_desc);
		TextView name = (TextView) view.findViewById(R.id.gate_name);
		
		Gate g = new Gate(cursor);
		
		// The check uses the list passed at construction, so changes to the managed gates only
		// show if that same list object is updated.
		if (utils.isManagedGateByCurrentUser(g,managedGates)) {
			name.setText(g.getName());
			// The cursor must hold both descMan and descAuth columns, because getColumnIndex gives
			// -1 for a missing one and reading index -1 fails.
			desc.setText(cursor.getString(cursor.getColumnIndex("descMan")));

		} else {
			name.setText(g.getName());
			desc.setText(cursor.getString(cursor.getColumnIndex("descAuth")));
		}
	}
	
}
