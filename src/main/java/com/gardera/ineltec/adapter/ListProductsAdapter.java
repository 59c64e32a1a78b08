/*
 * Lists licenses loaded from its own DBFacade, once at creation and again on each changeData call.
 * Each row shows a type label, a detail text chosen by license type, and the expiry date. All
 * three texts turn red once the expiry time has passed.
 */
package com.gardera.ineltec.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gardera.MySafety.R;
import com.gardera.ineltec.db.DBFacade;
import com.gardera.ineltec.vo.License;
import com.gardera.ineltec.vo.LicenseType;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ListProductsAdapter extends BaseAdapter {
	Context context;
	List licenses;
	DBFacade db;

	public void close() {
		// The adapter owns this DBFacade, so close has to be called when the adapter is no longer
		// in use.
		db.close();
	}

	public ListProductsAdapter(Context c) {
		context = c;
		db = new DBFacade(context);
		loadLicenses(context);
	}

	private void loadLicenses(Context c) {
		licenses = db.listLicense();
	}

	@Override
	public int getCount() {
		return licenses.size();
	}

	@Override
	public Object getItem(int position) {
		return licenses.get(position) != null ? licenses.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		if (convertView == null) {
			// Get a new instance of the row layout view
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			view = inflater.inflate(R.layout.products_item, parent, false);
		} else
			view = convertView;

		License l = (License) getItem(position);
		
		TextView licType = (TextView) view.findViewById(R.id.licenseType);
		TextView expDate = (TextView) view.findViewById(R.id.licenseExpDate);
		// For GATE_CONTROL the label is followed by half of maxElements using integer division, so
		// 5 elements show 2.
		if (l.getType().equals(LicenseType.GATE_CONTROL))
			licType.setText(l.getType().getLabel() + " " + l.getMaxElements() / 2);
		else
			licType.setText(l.getType().getLabel());
		
		
		TextView licMax = (TextView) view.findViewById(R.id.licenseDesc);
		
		if (l.getType().equals(LicenseType.PANIC))
			licMax.setText(context.getString(R.string.panic_license_entry, l.getId()));
		else if (l.getType().equals(LicenseType.GATE_CONTROL)) {
			licMax.setGravity(Gravity.RIGHT);
			// GATE_CONTROL shows the raw gateBle value as its detail, while other non-panic types
			// look the gate up by it.
			licMax.setText(l.getGateBle());
		} else 
			licMax.setText(context.getString(R.string.gate_license_entry, l.getMaxElements(), db.getGate(l.getGateBle()).getName()));

		// getExpireDate is read as epoch milliseconds.
		Date ed = new Date(l.getExpireDate());
		expDate.setText(new SimpleDateFormat("dd/MM/yyyy").format(ed));

		// expirada...
		if (ed.before(new Date())) {
			licType.setTextColor(Color.RED);
			licMax.setTextColor(Color.RED);
			expDate.setTextColor(Color.RED);
		} else {
			// Both colors are set on every bind because rows are recycled; otherwise a reused row
			// could keep a previous red.
			licType.setTextColor(Color.BLACK);
			licMax.setTextColor(Color.BLACK);
			expDate.setTextColor(Color.BLACK);
		}

		return view;
	}

	/**
	 * Reloads the whole license list and refreshes the views; the load does not use the Context
	 * argument.
	 */
	public void changeData(Context c) {
		loadLicenses(c);
		notifyDataSetChanged();
	}

	public ListProductsAdapter getCurrentAdapter() {
		return this;
	}

}
