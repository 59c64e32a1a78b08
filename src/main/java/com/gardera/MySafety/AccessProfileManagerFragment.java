/*
 * Lists every access profile not marked deleted and opens the profile editor. A row click goes
 * through an edit click listener, and the add action starts the editor with no profile id, which
 * the editor treats as a new profile. The cursor is queried again on each resume, so changes saved
 * in the editor show on return.
 */
package com.gardera.MySafety;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ListView;

import com.gardera.ineltec.adapter.TimeProfileAdapter;
import com.gardera.ineltec.db.DBFacade;

public class AccessProfileManagerFragment extends FragmentActivity {
	SQLiteDatabase database;
	DBFacade db;
	TimeProfileAdapter adapter;

	/**
	 * Reopens the database if it has been closed, then returns AccessProfile rows whose _deleted
	 * column is 0. Each call opens a new cursor.
	 */
	Cursor getProfilesCursor() {
		if (!database.isOpen()) {
			database = db.getReadableDatabase();
		}
		return database.query("AccessProfile", null, "_deleted=0", null, null, null, null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setResult(Activity.RESULT_OK);
		this.setTitle(R.string.manage_profiles);
		this.setContentView(R.layout.frag_timeprofile);
		db = new DBFacade(getApplicationContext());
		database = db.getReadableDatabase();
		adapter = new TimeProfileAdapter(this, getProfilesCursor(), true);
		ListView list = (ListView) this.findViewById(R.id.listProfiles);
		list.setEmptyView(findViewById(R.id.emptyElement));
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AccessProfileEditClickListener(this));
		this.getActionBar().setDisplayHomeAsUpEnabled(true);
		this.getActionBar().setHomeButtonEnabled(true);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_add:
			Intent intent = new Intent(this, AccessProfileFragment.class);
			this.startActivity(intent);
			return true;

		default:
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	protected void onResume() {
		adapter.changeCursor(getProfilesCursor());
		adapter.notifyDataSetChanged();
		super.onResume();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared before inflating so that preparing it again does not add the same
		// items twice.
		menu.clear();
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.timeprofile, menu);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		// Cursor and database are closed in separate blocks, so a failure closing the first still
		// lets the second run.
		try {
			adapter.getCursor().close();
		} catch (Exception e) {
		}
		try {
			db.close();
		} catch (Exception e1) {
		}

		super.onDestroy();
	}
}
