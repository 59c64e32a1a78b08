/*
 * Manages access schedules in one fragment container. A schedule list fragment is shown first, and
 * the add action replaces it with an editor placed on the back stack. The new schedule is built
 * for the current user and passed to the editor as JSON text. The home button walks back through
 * that stack before leaving the activity. Schedule queries return only rows not marked deleted.
 */
package com.gardera.MySafety;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.MenuItem;

import com.gardera.ineltec.adapter.TimeShiftCursorAdapter;
import com.gardera.ineltec.db.DBFacade;
import com.gardera.ineltec.utils.Utils;
import com.gardera.ineltec.vo.AccessSchedules;

import org.json.JSONException;

public class AccessSchedulesActivity extends Activity {
	TimeShiftCursorAdapter adapter;
	DBFacade db;
	SQLiteDatabase database;
	TimeShiftFragment timeShiftFragment;

	@Override
	public void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setResult(Activity.RESULT_OK);
		this.setTitle(R.string.manage_schedules);
		this.setContentView(R.layout.frag_timeshift);
		// The list fragment is added only when the layout has the container, since the editor
		// later replaces that same container; a recreated activity gets its fragments back from
		// the saved state.
		if (savedInstanceState == null && findViewById(R.id.fragment_container) != null) {
			timeShiftFragment = new TimeShiftFragment();
			getFragmentManager().beginTransaction().add(R.id.fragment_container, timeShiftFragment).commit();
		}
		db = new DBFacade(getApplicationContext());
		database = db.getReadableDatabase();

		this.getActionBar().setDisplayHomeAsUpEnabled(true);
		this.getActionBar().setHomeButtonEnabled(true);
	};

	/**
	 * Reopens the database if it was closed, then queries AccessSchedule rows whose _deleted
	 * column is 0.
	 */
	Cursor getSchedulesCursor() {
		if (!database.isOpen()) {
			database = db.getReadableDatabase();
		}
		return database.query("AccessSchedule", null, "_deleted=0", null, null, null, null);
	}

	public boolean onMenuItemSelected(int featureId, android.view.MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// When the editor is on the back stack, home pops it and returns to the list. With an
			// empty stack, home acts as the back key and leaves the activity.
			if (getFragmentManager().getBackStackEntryCount() == 0) {
				super.onBackPressed();
			} else {
				getFragmentManager().popBackStack();
			}
			return false;
		case R.id.action_add:
			Utils utils = new Utils(getApplicationContext());
			// A fresh schedule owned by the current user id is opened in the editor.
			AccessSchedules schedule = new AccessSchedules(utils.getUserId());
			showDialogAddAccesRestriction(schedule);
		default:
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	public boolean onOptionsItemSelected(MenuItem menuItem) {
		return false;
	};

	/**
	 * Saves the schedule, then swaps in a fresh cursor so the list shows the saved row; it always
	 * returns true.
	 */
	protected boolean updateTimeShift(AccessSchedules schedule) {
		db.persistAccessSchedule(schedule, false);
		adapter.changeCursor(getSchedulesCursor());
		adapter.notifyDataSetChanged();
		return true;
	}

	public void showDialogAddAccesRestriction(AccessSchedules schedule) {
		EditTimeShiftFragment newFragment = new EditTimeShiftFragment();
		Bundle bundle = new Bundle();
		String sch = null;
		try {
			// If serialization fails, the stack trace is printed and the editor receives a null
			// "ts" argument.
			sch = schedule.toJson().toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		bundle.putString("ts", sch);
		newFragment.setArguments(bundle);
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
		// Added to the back stack so that home or back returns to the list rather than closing the
		// activity.
		ft.addToBackStack(null);
		ft.replace(R.id.fragment_container, newFragment);
		ft.commit();
	}

	@Override
	protected void onDestroy() {
		try {
			adapter.getCursor().close();
		} catch (Exception e1) {
		}
		try {
			database.close();
		} catch (Exception e) {
		}
		try {
			db.close();
		} catch (Exception e) {
		}
		super.onDestroy();
	}
}
