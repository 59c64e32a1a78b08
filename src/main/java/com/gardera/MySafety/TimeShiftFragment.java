/*
 * Lists access schedules from the AccessSchedule table through TimeShiftCursorAdapter, and opens
 * rows through ScheduleItemClickListener. The DBFacade and database are made once per fragment
 * instance, while the cursor belongs to each view. As the fragment is torn down, onDestroyView
 * closes the cursor and onDestroy then closes the helper.
 */
package com.gardera.MySafety;

import android.app.Fragment;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;

import com.gardera.ineltec.adapter.TimeShiftCursorAdapter;
import com.gardera.ineltec.db.DBFacade;

/**
 * Lista os horários de acesso não removidos; o item "adicionar" do menu é tratado pela
 * AccessSchedulesActivity.
 */
public class TimeShiftFragment extends Fragment {
	CursorAdapter adapter;
	DBFacade dataHelper;
	private SQLiteDatabase database;

	Cursor getSchedulesCursor() {
		if (!database.isOpen()) {
			database = dataHelper.getReadableDatabase();
		}
		// Reads all columns of the rows not marked deleted, with no ordering given.
		return database.query("AccessSchedule", null, "_deleted=0", null, null, null, null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.item_frag_timeshift, container, false);
		// Guarded so that a view rebuilt for the same fragment reuses the open helper instead of
		// opening another.
		if (dataHelper == null) {
			dataHelper = new DBFacade(getActivity());
			database = dataHelper.getReadableDatabase();
		}
		// Built with each view, so the list is read again when the editor is closed.
		adapter = new TimeShiftCursorAdapter(getActivity(), getSchedulesCursor(), true);
		ListView listView = (ListView) view.findViewById(R.id.listProfilesOrTime);
		listView.setEmptyView(view.findViewById(R.id.emptyElement));
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new ScheduleItemClickListener(this));
		setHasOptionsMenu(true);
		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Cleared first so that items already in the menu are not kept next to the timeshift ones.
		menu.clear();
		inflater.inflate(R.menu.timeshift, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onDestroyView() {
		try {
			adapter.getCursor().close();
		} catch (Exception e) {
		}
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		try {
			dataHelper.close();
		} catch (Exception e) {
		}
		super.onDestroy();
	}
}
