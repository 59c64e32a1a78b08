/*
 * Shows one access profile for viewing or editing. onCreateView loads the profile named by the
 * host activity's "access" intent extra and fills the name field, the automobile and pedestrian
 * check boxes and the expire-date text. When the host reports a master profile, it disables the
 * name, date and check-box inputs. The host reads the edited values back through the getters, and
 * updateExpireDate opens a date dialog whose listeners receive this fragment. The options menu is
 * rebuilt on each prepare, and the DBFacade opened in onCreateView is closed in onDestroy.
 */
package com.gardera.MySafety;

import android.app.AlertDialog;
import android.app.Fragment;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.gardera.ineltec.db.DBFacade;
import com.gardera.ineltec.vo.AccessProfile;
import com.gardera.ineltec.vo.GateType;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ProfileManagerDetailsFragment extends Fragment {

	/**
	 * Starts as a new, empty profile, so with no "access" extra the date text and getExpireDate
	 * read this object's values; onCreateView replaces it when an id is given.
	 */
	AccessProfile profile=new AccessProfile();
	DBFacade dbFacade;
	View rootView;
	SQLiteDatabase expireDate;
	private CheckBox automobileCheckBox,pedestrianCheckBox;
	private TextView nameView,expireDateView;
	
	GateType gateType;
	
	long accessId;
	
	List schedules;
	
	// View contendo a tabela de horário.
	View timeShiftView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		rootView =	getActivity().getLayoutInflater().inflate(R.layout.frag_profile,null);
		dbFacade=new DBFacade(getActivity());

		// -1 means no existing profile, and it also decides in onPrepareOptionsMenu whether delete
		// is shown.
		accessId = getActivity().getIntent().getLongExtra("access",-1);

		automobileCheckBox = (CheckBox) rootView.findViewById(R.id.checkBoxAutomobile);
		expireDate = dbFacade.getReadableDatabase();
		pedestrianCheckBox =  (CheckBox) rootView.findViewById(R.id.checkBoxPedestrian);
		
		nameView = (TextView) rootView.findViewById(R.id.accessProfileName);
		expireDateView = (TextView) rootView.findViewById(R.id.accessProfileExpireDate);
		
		expireDateView.setOnTouchListener(new ExpireDateTouchListener(ProfileManagerDetailsFragment.this));

		
		
		timeShiftView =	getActivity().getLayoutInflater().inflate(R.layout.item_timeshift,null);
		
		if (accessId!=-1) {
			profile = dbFacade.getAccessProfileById(accessId, dbFacade.getReadableDatabase());

			schedules = dbFacade.getAccessProfilesSchedules(accessId, true, expireDate);	
			
			nameView.setText(profile.getName());

			gateType = profile.getGateType();

			// Both checks both boxes, while Car and Pedestrian check one each; any other gate
			// type, including null, leaves both unchecked.
			if (gateType == GateType.Both) {
				automobileCheckBox.setChecked(true);
				pedestrianCheckBox.setChecked(true);
			} else if(gateType == GateType.Car){
				automobileCheckBox.setChecked(true);
			}else if(gateType == GateType.Pedestrian){
				pedestrianCheckBox.setChecked(true);
			}
				
			// The cast requires the host activity to be an AccessProfileFragment; any other host
			// throws ClassCastException here and in onPrepareOptionsMenu.
			if (((AccessProfileFragment)getActivity()).isMasterProfile()) {
				
				nameView.setEnabled(false);
				expireDateView.setEnabled(false);
	
				automobileCheckBox.setEnabled(false);
				pedestrianCheckBox.setEnabled(false);
				
				((TextView)rootView.findViewById(R.id.infoMaster)).setVisibility(View.VISIBLE);
				
				// Asks for the menu to be prepared again so that save and delete get hidden for
				// the master profile.
				getActivity().invalidateOptionsMenu();
			}
			

		}
		
		// Runs for new and existing profiles alike, so a new profile also shows a date.
		refreshExpireDateText();
		
		setHasOptionsMenu(true);
		
		return rootView;
	}

	/**
	 * Formats the profile's millisecond value with the device's short date format; call it again
	 * after changing that value so the field follows it.
	 */
	void refreshExpireDateText()
	{
		expireDateView.setText(DateFormat.getDateFormat(getActivity()).format(
				new Date(profile.getExpireDate())));
	}
	
	public long getExpireDate() {
		return profile.getExpireDate();
	}
	
	public String getName() {
		// Reads the same view as nameView but cast to EditText, so the layout must hold an
		// EditText under that id.
		return ((EditText) rootView.findViewById(R.id.accessProfileName)).getText().toString();
	}
	
	public boolean isPedestreChecked() {
		return ((CheckBox) rootView.findViewById(R.id.checkBoxPedestrian)).isChecked();
	}
	
	public boolean isMainGateChecked() {
		return ((CheckBox) rootView.findViewById(R.id.checkBoxAutomobile)).isChecked();
	}

	public void updateExpireDate(){
		
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_expire_date,null);
		  
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		builder.setView(view);
		
		DatePicker picker = (DatePicker)view.findViewById(R.id.holidayDate);

		builder.setCancelable(true);
		builder.setTitle(R.string.dialog_t_data_de_validade);
		builder.setInverseBackgroundForced(true);
		
		// The picker takes year, zero-based month and day separately, so the stored milliseconds
		// are split through a Calendar in the default time zone; the time of day is not shown.
		Calendar expireDate = Calendar.getInstance();
		expireDate.setTimeInMillis(profile.getExpireDate());
		
		picker.init(expireDate.get(Calendar.YEAR),
					expireDate.get(Calendar.MONTH),
					expireDate.get(Calendar.DAY_OF_MONTH), null);
		
		builder.setNegativeButton(R.string.cancel, new ExpireDialogCancelListener(ProfileManagerDetailsFragment.this));
		// The picker is passed to the save listener so it can read the chosen date when the button
		// is pressed.
		builder.setPositiveButton(R.string.save, new ExpireDateSetListener(ProfileManagerDetailsFragment.this,picker));
		
		AlertDialog dialog = builder.create();
		
		dialog.show();
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		
		// Clearing first keeps items from piling up, since this runs each time the menu is
		// prepared.
		menu.clear();
		getActivity().getMenuInflater().inflate(R.menu.accesprofilesave, menu);
		
		if (accessId!=-1) {
			MenuItem delete = menu.findItem(R.id.action_delete);
			delete.setVisible(true);
		}
		
		// Checked after the delete rule, so a master profile hides delete even when it was just
		// made visible.
		if (((AccessProfileFragment)getActivity()).isMasterProfile()) {
			menu.findItem(R.id.action_delete).setVisible(false);
			menu.findItem(R.id.action_save).setVisible(false);
		}

		super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onDestroy() {
		// Close failures are ignored so that super.onDestroy still runs.
		try {
			dbFacade.close();
		} catch (Exception e) {
		}

		super.onDestroy();
	}
}
