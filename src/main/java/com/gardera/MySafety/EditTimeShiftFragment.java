/*
 * Edits one access schedule passed in as JSON: the view is filled from it, the time fields open a
 * 24-hour picker, and the save action validates and stores it. onCreateView parses the "ts"
 * argument, binds eight day toggles and three text fields, attaches touch listeners that receive
 * this fragment, then fills the widgets. Saving writes times and days into the same
 * AccessSchedules object. It refuses a name held by another schedule, an empty name or a zero
 * enabled-day count; otherwise it persists the schedule, calls setPendingListCreation and pops the
 * back stack.
 */
package com.gardera.MySafety;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.gardera.ineltec.db.DBFacade;
import com.gardera.ineltec.utils.Utils;
import com.gardera.ineltec.vo.AccessSchedules;
import com.gardera.ineltec.vo.DayType;

import org.json.JSONException;
import org.json.JSONObject;

public class EditTimeShiftFragment
extends Fragment
{
	View rootView;
	/**
	 * Parsed once from the arguments and reused by the save action, so edits made there update
	 * this same object; it stays null if the JSON was invalid.
	 */
	AccessSchedules accessSchedules;


	private ToggleButton sundayToggle,
			mondayToggle,
			tuesdayToggle,
			wednesdayToggle,
			thursdayToggle,fridayToggle,saturdayToggle,holidayToggle;

	EditText startTimeEdit, endTimeEdit;
	private EditText nameEdit;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{

		try
		{

			rootView =
					inflater.inflate(R.layout.frag_edit_timeshift,
							container,
							false);

			String accesSchedulesJson =
					getArguments().getString("ts");

			// On a JSON error accessSchedules stays null. The populateDialogFromAccessSchedule
			// call below then throws, and the outer catch swallows it, leaving the widgets
			// unfilled.
			try
			{
				accessSchedules =
						new AccessSchedules(new JSONObject(accesSchedulesJson));
			}
			catch (JSONException e)
			{
				Log.e("MySafety_UI",
						"AccessSchedules str invaldo: " + accesSchedulesJson,
						e);
			}


			sundayToggle =
					(ToggleButton) rootView.findViewById(R.id.toggleSunday);

			mondayToggle =
					(ToggleButton) rootView.findViewById(R.id.toggleMonday);

			tuesdayToggle =
					(ToggleButton) rootView.findViewById(R.id.toggleTuesday);

			wednesdayToggle =
					(ToggleButton) rootView.findViewById(R.id.toggleWednesday);

			thursdayToggle =
					(ToggleButton) rootView.findViewById(R.id.toggleThursday);

			fridayToggle =
					(ToggleButton) rootView.findViewById(R.id.toggleFriday);

			saturdayToggle =
					(ToggleButton) rootView.findViewById(R.id.toggleSaturday);

			holidayToggle =
					(ToggleButton) rootView.findViewById(R.id.toggleHoliday);


			startTimeEdit =
					(EditText) rootView.findViewById(R.id.etInicial);

			endTimeEdit =
					(EditText) rootView.findViewById(R.id.etFinal);

			nameEdit =
					(EditText) rootView.findViewById(R.id.etName);


			startTimeEdit.setOnTouchListener(new EditTimeShiftStartTouchListener(this));
			endTimeEdit.setOnTouchListener(new EditTimeShiftEndTouchListener(this));



			populateDialogFromAccessSchedule(accessSchedules);

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// Kept outside the try so the options menu is still requested when building the view
		// failed.
		setHasOptionsMenu(true);

		return rootView;
	}

	/**
	 * Fills the widgets only when the schedule has an id, so a schedule without one keeps the
	 * layout's defaults.
	 */
	public void populateDialogFromAccessSchedule(final AccessSchedules ash)
	{
		if (ash.getId() != null)
		{
			nameEdit.setText(ash.getName());

			sundayToggle.setChecked(ash.isDayEnabled(DayType.SUNDAY));
			mondayToggle.setChecked(ash.isDayEnabled(DayType.MONDAY));
			tuesdayToggle.setChecked(ash.isDayEnabled(DayType.TUESDAY));
			wednesdayToggle.setChecked(ash.isDayEnabled(DayType.WEDNESDAY));
			thursdayToggle.setChecked(ash.isDayEnabled(DayType.THURSDAY));
			fridayToggle.setChecked(ash.isDayEnabled(DayType.FRIDAY));
			saturdayToggle.setChecked(ash.isDayEnabled(DayType.SATURDAY));
			holidayToggle.setChecked(ash.isDayEnabled(DayType.HOLIDAY));


			// Each time is read from its first four characters as HHMM; for example "0830" shows
			// as "08:30". A string shorter than four characters throws here.
			startTimeEdit.setText(ash.getStartTime().substring(0, 2)+":"+ash.getStartTime().subSequence(2, 4));
			endTimeEdit.setText(ash.getEndTime().substring(0, 2)+":"+ash.getEndTime().subSequence(2, 4));

			setHasOptionsMenu(true);
		}
	}

	/**
	 * Hour and minute travel in the arguments bundle; the listener lives only in a field set by
	 * newInstance, so a picker restored after a configuration change has none and sets the field
	 * of the editor under it, the start time or the end time as the arguments say.
	 */
	public static class TimePickerFragment
	extends DialogFragment
	implements TimePickerDialog.OnTimeSetListener
	{
		int hour, minute;
		private OnTimeSetListener listener;

		/**
		 * The start flag records which field the listener serves, so onTimeSet can rebuild a
		 * matching listener when the field is null.
		 */
		static TimePickerFragment newInstance(int hour, int minute,OnTimeSetListener listener)
		{
			TimePickerFragment tp = new TimePickerFragment();
			tp.setListener(listener);

			Bundle extras = new Bundle();
			extras.putInt("hour", hour);
			extras.putInt("minute", minute);
			extras.putBoolean("start", listener instanceof EditTimeShiftStartTimeListener);

			tp.setArguments(extras);

			return tp;
		}

		private void setListener(final OnTimeSetListener listener)
		{
			this.listener = listener;
		}

		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);

			this.hour    = getArguments().getInt("hour");
			this.minute  = getArguments().getInt("minute");
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			// The final true selects the 24-hour view, which matches the HH:MM text that the save
			// action splits.
			return
				new TimePickerDialog(
					getActivity(),
					this,
					this.hour,
					this.minute,
					true);
		}

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute)
		{
			if (listener == null)
			{
				// The editor is assumed to be the fragment in R.id.fragment_container; any other
				// fragment there makes this cast fail.
				EditTimeShiftFragment editor = (EditTimeShiftFragment) getFragmentManager().findFragmentById(R.id.fragment_container);
				listener = getArguments().getBoolean("start")
						? new EditTimeShiftStartTimeListener(new EditTimeShiftStartTouchListener(editor))
						: new EditTimeShiftEndTimeListener(new EditTimeShiftEndTouchListener(editor));
			}
			listener.onTimeSet(view, hourOfDay, minute);
		}
	}



	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Clearing first drops any items already in the menu, so it holds only what
		// accesprofilesave inflates.
		menu.clear();

		final MenuInflater menuInflater = getActivity().getMenuInflater();
		menuInflater.inflate(R.menu.accesprofilesave, menu);
		menu.findItem(R.id.action_save).setVisible(true);
		super.onCreateOptionsMenu(menu,menuInflater);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		DBFacade dbf = null;

		switch (item.getItemId())
		{
			case R.id.action_save:
				try
				{
					final String nameAs = nameEdit.getText().toString();

					dbf = new DBFacade(getActivity());
					// A schedule found under this name counts as a duplicate only if its id
					// differs. Saving "Night" under its own name finds itself and passes. When
					// accessSchedules has no id, any existing match is refused.
					AccessSchedules ats = dbf.getAccessScheduleByName(nameAs);

					if (ats != null && !ats.getId().equals(accessSchedules.getId()))
					{
						Toast.makeText(getActivity(), R.string.err_dupe_schedule_name, Toast.LENGTH_SHORT).show();
						return true;
					}
					else
					{
						// Splitting "08:30" on ':' gives "08" and "30", which parse to 8 and 30.
						// Text without a colon or with non-digits throws out of the method, and
						// the finally still closes the facade.
						String startTimeTxt[] = startTimeEdit.getText().toString().split(":");
						String endTimeTxt[] = endTimeEdit.getText().toString().split(":");
						String startTime = Utils.formatDayMonth(Integer.parseInt(startTimeTxt[0]),Integer.parseInt(startTimeTxt[1]));
						String endTime = Utils.formatDayMonth(Integer.parseInt(endTimeTxt[0]),Integer.parseInt(endTimeTxt[1]));

						// Times and days are written to the object before the name and day checks,
						// so a refused save still leaves these edits in memory.
						accessSchedules.setEndTime(endTime);
						accessSchedules.setStartTime(startTime);

						// Each toggle either enables or disables its day, so the object ends up
						// matching all eight toggles whatever its previous state.
						if (sundayToggle.isChecked())
						{
							accessSchedules.enableDay(DayType.SUNDAY);
						}
						else
						{
							accessSchedules.disableDay(DayType.SUNDAY);
						}
						if (mondayToggle.isChecked())
						{
							accessSchedules.enableDay(DayType.MONDAY);
						}
						else
						{
							accessSchedules.disableDay(DayType.MONDAY);
						}

						if (tuesdayToggle.isChecked())
						{
							accessSchedules.enableDay(DayType.TUESDAY);
						}
						else
						{
							accessSchedules.disableDay(DayType.TUESDAY);
						}

						if (wednesdayToggle.isChecked())
						{
							accessSchedules.enableDay(DayType.WEDNESDAY);
						}
						else
						{
							accessSchedules.disableDay(DayType.WEDNESDAY);
						}

						if (thursdayToggle.isChecked())
						{
							accessSchedules.enableDay(DayType.THURSDAY);
						}
						else
						{
							accessSchedules.disableDay(DayType.THURSDAY);
						}

						if (fridayToggle.isChecked())
						{
							accessSchedules.enableDay(DayType.FRIDAY);
						}
						else
						{
							accessSchedules.disableDay(DayType.FRIDAY);
						}

						if (saturdayToggle.isChecked())
						{
							accessSchedules.enableDay(DayType.SATURDAY);
						}
						else
						{
							accessSchedules.disableDay(DayType.SATURDAY);
						}

						if (holidayToggle.isChecked())
						{
							accessSchedules.enableDay(DayType.HOLIDAY);
						}
						else
						{
							accessSchedules.disableDay(DayType.HOLIDAY);
						}

						if (nameAs.length() == 0)
						{
							Toast.makeText(getActivity(), R.string.err_name_mandatory, Toast.LENGTH_SHORT).show();

						}
						else
						{
							// The count is read only after the toggles were applied above; a count
							// of zero is refused.
							int edays = accessSchedules.getEnableDays();
							if (edays == 0)
							{
								Toast.makeText(getActivity(), R.string.err_at_least_one_day_needed, Toast.LENGTH_SHORT).show();
							}
							else
							{
								// The name is set only once both checks pass. Persisting, calling
								// setPendingListCreation and leaving the editor then happen in
								// that order.
								accessSchedules.setName(nameAs);
								dbf.persistAccessSchedule(accessSchedules, false);
								new Utils(getActivity()).setPendingListCreation();
								getFragmentManager().popBackStackImmediate();
							}
						}
					}

				}
				finally
				{
					// Runs on every exit from the save case, including the early return for a
					// duplicate name, so the facade is closed whenever it was opened.
					if (dbf != null)
					{
						dbf.close();
					}
				}
				break;

			case android.R.id.home:
				getFragmentManager().popBackStackImmediate();
				break;
		}

		// Handled items still fall through to the superclass, and its result is returned.
		return super.onOptionsItemSelected(item);
	}
}
