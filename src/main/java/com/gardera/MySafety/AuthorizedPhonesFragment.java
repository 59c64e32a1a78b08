/*
 * Shows the phones linked to the gate that GateViewActivity currently holds, by joining
 * Gate_Device and Device rows in queryAuthorizedPhones. onCreateView opens a readable database
 * through DBFacade and loads the logged-in user. It hands the user and the first cursor to the
 * adapter. onResume swaps in a fresh cursor, so links changed on other screens appear. The
 * database and cursor live in fields shared by these callbacks and are closed in onDestroy.
 */
package com.gardera.MySafety;

import android.app.Fragment;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.gardera.ineltec.adapter.ListAuthorizedDevicesAdapter;
import com.gardera.ineltec.db.DBFacade;
import com.gardera.ineltec.utils.Utils;
import com.gardera.ineltec.vo.Gate;
import com.gardera.ineltec.vo.User;

/**
 * 
 * Fragment apresenta os celulares autorizados no portão atual, de todos os usuários, lidos do banco.
 * 
 */
public class AuthorizedPhonesFragment extends Fragment {

	ListAuthorizedDevicesAdapter adapter;
	SQLiteDatabase database;
	Gate gate;
	private DBFacade dbFacade;

	/**
	 * Rows of this gate's non-deleted Gate_Device links to non-deleted phones (type 3).
	 */
	private Cursor queryAuthorizedPhones() {
		if (!database.isOpen()) {
			database = dbFacade.getReadableDatabase();
		}
		// Matching d.id_user to gd.idDeviceUser keeps only links whose device belongs to the same
		// user recorded on the link. A gate with no such links gives an empty cursor, and the list
		// then shows the empty_cell_phones view.
		return database
				.rawQuery(
						"select gd.*, d._id,d.ble_info as ble_info FROM Gate_Device gd, Device d"
								+ " WHERE gd._deleted=0 and gd.idGate=? and d.type =? and d._deleted =0 AND d._id = gd.idDevice and d.id_user = gd.idDeviceUser",
						new String[] { gate.getId().toString(), String.valueOf(3) });
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_authorized_phones, container,
				false);
		gate = GateViewActivity.getCurrentGate();
		ListView phoneListView = (ListView) view.findViewById(R.id.listAuthPhones);
		dbFacade = new DBFacade(getActivity());
		database = dbFacade.getReadableDatabase();
		User user = dbFacade.getUser(new Utils(getActivity()).getUserId(), database);

		adapter = new ListAuthorizedDevicesAdapter(getActivity(),
				queryAuthorizedPhones(), user, true);
		phoneListView.setEmptyView(view.findViewById(R.id.empty_cell_phones));
		phoneListView.setAdapter(adapter);
		phoneListView.setOnItemClickListener(new PhoneItemClickListener(this));
		return view;
	}

	@Override
	public void onResume() {
		// On first display this runs right after the query in onCreateView, so the rows are read
		// twice. Later resumes pick up changes made while the fragment was hidden.
		adapter.changeCursor(queryAuthorizedPhones());
		adapter.notifyDataSetChanged();
		super.onResume();
	}

	@Override
	public void onDestroy() {
		// Each close sits in its own empty catch, so a null adapter or cursor still lets the
		// database close and super.onDestroy run.
		try {
			adapter.getCursor().close();
		} catch (Exception e) {
		}
		try {
			dbFacade.close();
		} catch (Exception e) {
		}
		super.onDestroy();
	}
}
