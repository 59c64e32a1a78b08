/*
 * Lists gate devices by their manager description, but hides each row that is the given user's own
 * phone or CRB. Those rows are hidden by making them GONE, not by removing them from the cursor.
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
import com.gardera.ineltec.vo.GateDevice;
import com.gardera.ineltec.vo.User;

public class ListAuthorizedDevicesAdapter extends CursorAdapter {
	private User usuario;
	
	public ListAuthorizedDevicesAdapter(Context context, Cursor c,User usuario,boolean autoRequery) {
		super(context, c, autoRequery);
		this.usuario = usuario;
	}

	public ListAuthorizedDevicesAdapter(Context context, Cursor c, User usuario, int flags) {
		super(context, c, flags);
		this.usuario = usuario;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(R.layout.gate_item, parent, false);

		return view;
	}

	public void bindView(View view, Context context, Cursor cursor) {
		GateDevice gateDev = new GateDevice(cursor);
		
		// Visibility is set in both branches because rows are recycled, and a hidden row reused
		// for another device must become visible again.
		if (usuario.isMyPhone(gateDev) || usuario.isMyCRB(gateDev))
			view.setVisibility(View.GONE);
		else
			view.setVisibility(View.VISIBLE);

		TextView tv = (TextView) view.findViewById(R.id.gate_name);
		// Hidden rows still take up positions, so item positions keep matching cursor rows.
		tv.setText(gateDev.getDescriptionManager());
		
	}
}
