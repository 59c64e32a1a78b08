/*
 * Settings screen for the app lock method, the daylight-saving period dates and Wi-Fi-only sync.
 * The radio buttons pick no lock, login lock or gesture lock. Choosing gesture launches
 * LockPatternActivity, and the gesture method is stored only when onActivityResult receives a
 * created pattern; otherwise it falls back to no lock. The two date fields show values from
 * default shared preferences, and their taps go to DlstStartClickListener and
 * DlstEndClickListener. showDLSTDialog builds the date dialog whose save button hands the picker
 * to DlstDateSetListener.
 */
package com.gardera.MySafety;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.haibison.android.lockpattern.LockPatternActivity;
import com.gardera.ineltec.utils.Constants;
import com.gardera.ineltec.utils.Utils;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AppConfigActivity extends Activity {

	private Utils utils;

	RadioButton gestureRadio;
	RadioButton loginRadio;
	RadioButton neitherRadio;
	Button newGesturePwdButton;

	private TextView dlstBeginText;
	private TextView dlstEndText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The result is set to OK up front, so the caller receives RESULT_OK however the screen is
		// closed, including through the home button that calls finish().
		this.setResult(Activity.RESULT_OK);
		setContentView(R.layout.activity_app_config);

		setTitle(R.string.title_activity_config_app);

		utils = new Utils(this);

		newGesturePwdButton = (Button) findViewById(R.id.newGesturePwd);

		dlstBeginText = (EditText) findViewById(R.id.dlst_begin_txt);
		dlstBeginText.setOnClickListener(new DlstStartClickListener(this));

		dlstEndText = (EditText) findViewById(R.id.dlst_end_txt);
		dlstEndText.setOnClickListener(new DlstEndClickListener(this));

		loadDlstDates();


		gestureRadio = (RadioButton) findViewById(R.id.radio_gesture);
		loginRadio = (RadioButton) findViewById(R.id.radio_login);
		neitherRadio = (RadioButton) findViewById(R.id.radio_neither);

		// Any stored value other than the login or gesture constants, including the not-blocked
		// one, checks the neither radio.
		if (utils.getMethodBlock().equals(Constants.METHOD_BLOCK_LOGIN))
			loginRadio.setChecked(true);
		else if (utils.getMethodBlock().equals(Constants.METHOD_BLOCK_GESTUAL))
			gestureRadio.setChecked(true);
		else
			neitherRadio.setChecked(true);

		// Listener for gesture
		newGesturePwdButton.setOnClickListener(new LockPatternClickListener(this));

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		
		//SYNC WIFI listener:
		CheckBox syncOnlyWiFi = (CheckBox) findViewById(R.id.sync_only_wifi);
		// The box starts unchecked when the preference has never been written; later changes go to
		// SyncWifiOnlyListener.
		syncOnlyWiFi.setChecked(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(Constants.SHARED_PREFS_SYNC_ONLY_WIFI, false));
		syncOnlyWiFi.setOnCheckedChangeListener(new SyncWifiOnlyListener(this));
	}

	/**
	 * The clicked view is cast to RadioButton, so only radio buttons may be routed here. Neither
	 * and login store their method at once and hide the new-gesture button. Gesture only shows the
	 * button and starts pattern creation, leaving the stored method unchanged until
	 * onActivityResult.
	 */
	public void onRadioButtonClicked(View view) {
		// Is the button now checked?
		boolean checked = ((RadioButton) view).isChecked();

		// Check which radio button was clicked
		switch (view.getId()) {
		case R.id.radio_neither:
			if (checked) {
				Button b = (Button) findViewById(R.id.newGesturePwd);
				b.setVisibility(View.GONE);
				utils.setMethodBlockApp(Constants.METHOD_NOT_BLOCKED);
			}
			break;
		case R.id.radio_login:
			if (checked) {
				Button b = (Button) findViewById(R.id.newGesturePwd);
				b.setVisibility(View.GONE);
				utils.setMethodBlockApp(Constants.METHOD_BLOCK_LOGIN);
			}
			break;
		case R.id.radio_gesture:
			if (checked) {
				Button button = (Button) findViewById(R.id.newGesturePwd);
				button.setVisibility(View.VISIBLE);
				createNewGesture();
			}
			break;
		}

	}

	public void createNewGesture() {

		Intent createLockIntent = new Intent(
				LockPatternActivity.ACTION_CREATE_PATTERN, null, this,
				LockPatternActivity.class);
		// This request code must match the REQ_CREATE_PATTERN case in onActivityResult.
		startActivityForResult(createLockIntent,
				Constants.REQ_CREATE_PATTERN);
	}

	//Enables application icon navigation
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Each date is kept in preferences as epoch milliseconds. When a date is absent, the default
	 * comes from parsing 15/10 or 15/02 with the dd/MM pattern, which has no year, so it falls in
	 * 1970 in the device time zone. The value is then shown through the pattern taken from the
	 * dd_de_mmmm string. A ParseException can only come from those fixed default strings.
	 */
	final void loadDlstDates() {
		SimpleDateFormat sdfWithYear = new SimpleDateFormat("dd/MM");
		SimpleDateFormat sdfWithDay = new SimpleDateFormat(this.getString(R.string.dd_de_mmmm));
		try {
			long dateStart = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
					.getLong(Constants.SHARED_PREFS_INITIAL_DLST, sdfWithYear.parse("15/10").getTime());
			long dateEnd = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
					.getLong(Constants.SHARED_PREFS_END_DLST, sdfWithYear.parse("15/02").getTime());
			this.dlstBeginText.setText(sdfWithDay.format(new Date(dateStart)));
			this.dlstEndText.setText(sdfWithDay.format(new Date(dateEnd)));
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// A created pattern is stored before the method is switched to gesture. A canceled result,
		// or result code 2, reverts to not blocked and re-checks the neither radio so the screen
		// matches the stored method.
		case Constants.REQ_CREATE_PATTERN:
			if (resultCode == Activity.RESULT_OK) {
				char[] pattern = data
						.getCharArrayExtra(LockPatternActivity.EXTRA_PATTERN);
				utils.saveGesturePassword(pattern);
				utils.setMethodBlockApp(Constants.METHOD_BLOCK_GESTUAL);
			} else if (resultCode == 2 ||
					resultCode == Activity.RESULT_CANCELED) {
				utils.setMethodBlockApp(Constants.METHOD_NOT_BLOCKED);
				neitherRadio.setChecked(true);
			}
			break;
		// A successful compare stores an empty pattern array and an empty method string. Result
		// code 2 reverts to not blocked as above.
		case Constants.REQ_COMPARE_PATTERN:
			if (resultCode == Activity.RESULT_OK) {
				char[] cpattern = new char[0];
				utils.saveGesturePassword(cpattern);
				utils.setMethodBlockApp("");
			} else if (resultCode == 2) {
				utils.setMethodBlockApp(Constants.METHOD_NOT_BLOCKED);
				neitherRadio.setChecked(true);
			}
			break;

		default:
			break;
		}
	}
	

	/**
	 * Display dialog to edit DLST 
	 * 
	 * @param startDate - true if dialog will define start date, false if end date
	 */
	public void showDLSTDialog(boolean startDate) {
		LayoutInflater inflater = LayoutInflater.from(AppConfigActivity.this);
		View dlstDialog = inflater.inflate(R.layout.dialog_summer_time, null);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setView(dlstDialog);
		DatePicker picker = (DatePicker) dlstDialog.findViewById(R.id.date);
		// Only fields declared directly on the picker's runtime class and named mYearPicker or
		// mYearSpinner are hidden. If neither exists, the full date picker stays visible. Any
		// reflection failure is logged and the dialog is still shown.
		try {
			Field[] datePickerDialogFields = picker.getClass().getDeclaredFields();
			for (Field datePickerDialogField : datePickerDialogFields) {
				if (datePickerDialogField.getName().equals("mYearPicker") || datePickerDialogField.getName().equals("mYearSpinner")) {
					datePickerDialogField.setAccessible(true);
					Object dayPicker = new Object();
					dayPicker = datePickerDialogField.get(picker);
					((View) dayPicker).setVisibility(View.GONE);
				}
			}
		} catch (Exception ex) {
			Log.e("ERROR", ex.getMessage());
		}
		alertDialogBuilder.setCancelable(true);
		alertDialogBuilder.setTitle(R.string.daylightsavingtime);
		if (startDate)
			alertDialogBuilder.setMessage(R.string.begin);
		else
			alertDialogBuilder.setMessage(R.string.end);
		alertDialogBuilder.setInverseBackgroundForced(true);
		// The picker and the startDate flag go to DlstDateSetListener, so one dialog layout serves
		// both the begin and the end field.
		alertDialogBuilder.setPositiveButton(R.string.btn_salvar, new DlstDateSetListener(this, picker, startDate));
		alertDialogBuilder.setNegativeButton(R.string.btn_cancelar, new DialogDismissListener(this));
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
}
