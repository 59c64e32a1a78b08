/*
 * Fragment listing the schedules linked to one access profile and letting the user add more from a
 * dialog. The profile id comes from the host activity's intent extra access; with -1 the list
 * starts empty and no query runs. The schedules list is the same object held by ScheduleAdapter
 * and returned by getSchedules, so changes through one are seen by the others. The new-item dialog
 * fills a TimeShiftCursorAdapter from queryAvailableSchedules and passes that adapter to
 * ScheduleSelectListener and CloseCursorOnClickListener. The host activity must be an
 * AccessProfileFragment, since onPrepareOptionsMenu casts it.
 */
package com.gardera.MySafety;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.gardera.ineltec.adapter.TimeShiftCursorAdapter;
import com.gardera.ineltec.db.DBFacade;
import com.gardera.ineltec.utils.TimeShiftUtils;
import com.gardera.ineltec.vo.AccessSchedules;

import java.util.ArrayList;
import java.util.List;

public class AssociatedSchedulesFrag extends Fragment {

	List<AccessSchedules> schedules;
	ScheduleAdapter adapter;
	/**
	 * -1 means no profile id was passed in the intent.
	 */
	long accessId = -1;
	DBFacade dbFacade;
	private SQLiteDatabase database;
	private View view;
	int inUseCount = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		dbFacade = new DBFacade(getActivity());
		database = dbFacade.getReadableDatabase();
		
		accessId = getActivity().getIntent().getLongExtra(
				"access", -1);

		if (accessId != -1) {
			schedules = dbFacade.getAccessProfilesSchedules(accessId, true);
			inUseCount = dbFacade.isAccessProfileBeingUsedByAnyDevice(accessId);
		} else {
			schedules = new ArrayList<AccessSchedules>();
		}

		view = getActivity().getLayoutInflater().inflate(
				R.layout.item_frag_timeshift, null);
		ListView listView = (ListView) view
				.findViewById(R.id.listProfilesOrTime);
		this.adapter = new ScheduleAdapter(this.getActivity(),
				R.layout.item_timeshift, schedules);
		listView.setEmptyView(view.findViewById(R.id.emptyElement));
		

		listView.setOnItemClickListener(new AssociatedSchedulesItemClickListener(this));

		listView.setAdapter(adapter);
		return view;
	}

	/**
	 * Query all available (not associated) schedules
	 * @return Cursor with available schedules
	 */
	Cursor queryAvailableSchedules() {
		// The connection is reopened if it was closed since onCreateView. The query returns
		// non-deleted schedules that have no non-deleted link row to this profile in
		// AccessProfile_Schedule.
		if (!database.isOpen()) {
			database = dbFacade.getReadableDatabase();
		}
		return database
				.query("AccessSchedule",
						null,
						"_id not in (select id_schedule from AccessProfile_Schedule where id_profile=? and _deleted=0) and _deleted=0 ",
						new String[] { accessId + "" }, null, null,
						null);
	}

	@Override
	public void onAttach(Activity activity) {
		// Setting the flag before attaching makes the host call this fragment's menu callbacks.
		setHasOptionsMenu(true);
		super.onAttach(activity);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared and re-inflated on every prepare, which drops items added earlier.
		// For a master profile, new, delete and save are all hidden.
		menu.clear();
		getActivity().getMenuInflater().inflate(R.menu.accesprofilesave, menu);
		menu.findItem(R.id.action_new).setVisible(true);
		if (((AccessProfileFragment) getActivity()).isMasterProfile()) {
			menu.findItem(R.id.action_delete).setVisible(false);
			menu.findItem(R.id.action_save).setVisible(false);
			menu.findItem(R.id.action_new).setVisible(false);
		}
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.action_new:
			// A new view is inflated for each dialog, because the fragment's own view already has
			// a parent and cannot be placed in a dialog.
			View view = getActivity().getLayoutInflater().inflate(
					R.layout.item_frag_timeshift, null);
			

			AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
			// A fresh cursor is opened each time the dialog is shown. It is handed to the cancel
			// and select listeners along with the adapter; back or a tap outside closes it too.
			final TimeShiftCursorAdapter adapter = new TimeShiftCursorAdapter(getActivity(), queryAvailableSchedules(), true);
			CloseCursorOnClickListener closeCursor = new CloseCursorOnClickListener(this, adapter);
			dialog.setView(view);
			dialog.setTitle(R.string.select_schedule);
			dialog.setCancelable(true);
			dialog.setNegativeButton(R.string.cancel, closeCursor);
			dialog.setOnCancelListener(closeCursor);
			final AlertDialog scheduleDialog = dialog.create();
			scheduleDialog.show();
			// populate list the list:
			ListView listV = (ListView) view.findViewById(R.id.listProfilesOrTime);
			listV.setEmptyView(view.findViewById(R.id.emptyElement));
			listV.setAdapter(adapter);
			// The selection listener receives the same cursor adapter and dialog instance that the
			// cancel path uses.
			listV.setOnItemClickListener(new ScheduleSelectListener(this, adapter, scheduleDialog));
			break;

		}

		// action_new is not consumed here; it falls through to the superclass result.
		return super.onOptionsItemSelected(item);
	}

	public List getSchedules() {
		return schedules;
	}

	/**
	 * Row adapter over the fragment's schedules list object; getCount reads that list directly, so
	 * the count follows the fragment's list.
	 */
	class ScheduleAdapter extends ArrayAdapter<AccessSchedules> {

		List<AccessSchedules> schedules = null;
		Context context;

		int layoutResId;

		public ScheduleAdapter(Context context, int layoutRes,
				List<AccessSchedules> items) {
			super(context, layoutRes, items);
			this.context = context;
			layoutResId = layoutRes;
			schedules = items;
		}

		@Override
		public int getCount() {
			return this.schedules.size();
		}

		@Override
		public long getItemId(int position) {
			// Item ids are schedule ids rather than positions, so an item click listener receives
			// the database key.
			return schedules.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View singleItem = convertView;
			ViewHolder holder = null;

			AccessSchedules a = schedules.get(position);

			// A row is inflated only when no recycled view is given, and the context must be an
			// Activity for its inflater. The holder is kept as the row tag, while the text is
			// filled by TimeShiftUtils from the row view itself.
			if (singleItem == null) {

				singleItem = ((Activity) context).getLayoutInflater().inflate(
						layoutResId, parent, false);

				holder = new ViewHolder();

				holder.nameView = (TextView) singleItem.findViewById(R.id.tvName);
				holder.horarioView = (TextView) singleItem.findViewById(R.id.tvHorario);
				holder.sundayView = (TextView) singleItem.findViewById(R.id.tvDiasSunday);
				holder.mondayView = (TextView) singleItem.findViewById(R.id.tvDiasMonday);
				holder.tuesdayView = (TextView) singleItem.findViewById(R.id.tvDiasTuesday);
				holder.thursdayView = (TextView) singleItem.findViewById(R.id.tvDiasThursday);
				holder.wednesdayView = (TextView) singleItem.findViewById(R.id.tvDiasWednesday);
				holder.fridayView = (TextView) singleItem.findViewById(R.id.tvDiasFriday);
				holder.saturdayView = (TextView) singleItem.findViewById(R.id.tvDiasSaturday);
				holder.holidayView = (TextView) singleItem.findViewById(R.id.tvDiasHoliday);

				singleItem.setTag(holder);
			} else {
				holder = (ViewHolder) singleItem.getTag();
			}
			if (a != null) {
				new TimeShiftUtils().populateAccessSchedulesView(singleItem, context, a);
			}

			return singleItem;
		}

		class ViewHolder {

			TextView nameView;

			TextView horarioView;

			TextView sundayView;

			TextView mondayView;

			TextView tuesdayView;

			TextView thursdayView;

			TextView wednesdayView;

			TextView fridayView;

			TextView saturdayView;

			TextView holidayView;			
		}
	}

	@Override
	public void onDestroy() {
		// Each close has its own try, so a failure closing the database still lets the facade
		// close and super.onDestroy run.
		try {
			database.close();
		} catch (Exception e) {
		}
		try {
			dbFacade.close();
		} catch (Exception e) {
		}
		super.onDestroy();
	}
}
