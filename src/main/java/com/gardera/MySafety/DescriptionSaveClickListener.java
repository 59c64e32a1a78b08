/*
 * Saves an edited gate description from a dialog. The trimmed text is set on the GateDevice, and
 * the device is persisted through the fragment's dbFacade on a writable database. The adapter then
 * gets a fresh gates cursor, so the list shows the change.
 */
package com.gardera.MySafety;

import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;

import com.gardera.ineltec.vo.GateDevice;

class DescriptionSaveClickListener implements DialogInterface.OnClickListener {
	final AccessGatesFragment accessGatesFragment;
	private final EditText descriptionField;
	private final GateDevice gateDevice;

	DescriptionSaveClickListener(AccessGatesFragment fragment, EditText descriptionField, GateDevice gateDevice) {
		accessGatesFragment = fragment;
		this.descriptionField = descriptionField;
		this.gateDevice = gateDevice;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Because of the trim, input made only of spaces is stored as an empty description.
		String description = descriptionField.getText().toString().trim();
		SQLiteDatabase db = null;
		try {
			gateDevice.setDescriptionAuth(description);

			db = accessGatesFragment.dbFacade.getWritableDatabase();

			accessGatesFragment.dbFacade.persistGateDevice(gateDevice, true, db);

			accessGatesFragment.adapter.changeCursor(accessGatesFragment.getGatesCursor());
			accessGatesFragment.adapter.notifyDataSetChanged();
		} finally {
			if (db != null)
				db.close();
		}
	}
}
