/*
 * Drives the dialog that creates or edits a holiday and keeps the Holiday it edits in a field.
 * newHolidayConfigDialog inflates the dialog layout, gets a builder from createNewHolidayDialog,
 * copies the holiday into the views, adds the save button, the show listener and the caller's
 * dismiss listener, then shows the dialog. populateHolidayFromDialog copies the views back into
 * the holiday. selectAction builds a separate dialog whose only button removes the holiday.
 */
package com.gardera.MySafety;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;

import com.gardera.ineltec.vo.Holiday;

import java.lang.reflect.Field;
import java.util.Calendar;

public class HolidayUtils {
	
	Context context;
	Holiday holiday;

	public HolidayUtils(Context context, Holiday holiday) {
		super();
		this.context = context;
		this.holiday = holiday;
	}
	
	public void populateHolidayFromDialog(View view){
		DatePicker datePicker = (DatePicker)view.findViewById(R.id.holidayDate);
		EditText description = (EditText) view.findViewById(R.id.holidayDescrptEditText);
		
		int day =  datePicker.getDayOfMonth();
		// DatePicker months run 0 to 11 and the holiday stores 1 to 12, so picker month 0 is saved
		// as 1; populateDialogFromHoliday subtracts 1 to go back.
		int month = (datePicker.getMonth()+1);
		
		this.holiday.setDate(day, month);
		
		CheckBox allYears = (CheckBox)view.findViewById(R.id.recurrent);
	
		if (allYears.isChecked()){
			this.holiday.setAsReccurent();
		}
		else{
			// A one-off holiday gets this year, or next year if its date this year is already
			// past. Example: on 10 March, picking 5 February gives next year. Picking today keeps
			// this year, because holidayDate is created after today with the same time of day.
			Calendar today = Calendar.getInstance();
			
			Calendar holidayDate = Calendar.getInstance();
			holidayDate.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
			holidayDate.set(Calendar.MONTH, datePicker.getMonth());
			
			int year = today.get(Calendar.YEAR);
			if(holidayDate.before(today))
				year++;
			
			this.holiday.setNotRecurrent(year);
		}		
		this.holiday.setDescription(description.getText().toString());
	}
	
	public void populateDialogFromHoliday(View view){
		DatePicker datePicker = (DatePicker)view.findViewById(R.id.holidayDate);
		// Keeps the picker's own year; only month and day come from the holiday, and no change
		// listener is set.
		datePicker.init(datePicker.getYear(), holiday.getMonth()-1, holiday.getDay(), null);

		EditText description = (EditText) view.findViewById(R.id.holidayDescrptEditText);
		description.setText(holiday.getDescription());
		
		CheckBox recurrent = (CheckBox)view.findViewById(R.id.recurrent);
		recurrent.setChecked(holiday.isRecurrent());
	}

	public static AlertDialog.Builder createNewHolidayDialog(Activity activity, View content) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(content);

		DatePicker picker = (DatePicker)content.findViewById(R.id.holidayDate);
		
		// Hide the date picker's year field through reflection.
			try {
			    // Only fields declared by the picker's runtime class are searched. When no field
			    // matches, the year stays visible; any exception is logged and the builder is
			    // still returned.
			    Class<?> dpclass= picker.getClass();
			    Field[] fields=dpclass.getDeclaredFields();
			    for(Field field:fields) {
			        if (field.getName().equals("mYearPicker") || field.getName().equals("mYearSpinner")) {
			            field.setAccessible(true);
			            Object yearPicker = new Object();
			            yearPicker = field.get(picker);
			            ((View) yearPicker).setVisibility(View.GONE);
			            
			        }
			    }
			} catch (Exception ex) {
			    Log.e("ERROR", ex.getMessage());
			}
		
		builder.setCancelable(true);
		builder.setTitle(R.string.dialog_holiday_title);
		
		EditText description = (EditText) content.findViewById(R.id.holidayDescrptEditText);
		description.setHint(R.string.hint_holiday);
		
		// Cancel only closes the dialog; the caller adds the save button.
		builder.setNegativeButton(R.string.cancel, new NoOpDialogClickListener());
		
		return builder;
	}
	
	
	
	public android.app.AlertDialog.Builder	selectAction(){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
	
		builder.setCancelable(true);
		builder.setTitle(R.string.manage_holidays);
		builder.setMessage(R.string.dialog_select_action);
		builder.setInverseBackgroundForced(true);
		
		// Remove is the only button; the dialog can be dismissed with back.
		builder.setPositiveButton(R.string.btn_remover, 
				new HolidayDeleteClickListener(this));
		
		return builder;
	}
	
	public void newHolidayConfigDialog(DialogInterface.OnDismissListener dismissListener) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View content = inflater.inflate(R.layout.dialog_holiday, null);
		
		// The context must be an Activity, or the cast throws.
		AlertDialog.Builder builder = HolidayUtils.createNewHolidayDialog((Activity)context, content);
		populateDialogFromHoliday(content);
		
		builder.setPositiveButton(R.string.save, new HolidayCancelClickListener(this));

		AlertDialog alertDialog = builder.create();

		alertDialog.setOnShowListener(new HolidayDialogShowListener(this, alertDialog, content));
		
		alertDialog.setOnDismissListener(dismissListener);
		alertDialog.show();
	}
}
