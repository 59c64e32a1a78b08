/*
 * Shows the user's panic triggers in a list and lets them add SMS or e-mail triggers from a
 * contact picked in the contacts app. It can also track the device location and show its latitude
 * and longitude. onCreateView builds the views, restores the saved tracking preference and may
 * start tracking at once. Each add-trigger menu item opens the same contact picker with its own
 * request code, and onActivityResult uses that code to choose the SMS or e-mail path. That path
 * saves through DBFacade, sets the sync flag and refreshes the adapter. Location updates are
 * removed in onDestroyView, and the adapter and database are closed in onDestroy.
 */
package com.gardera.MySafety;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gardera.ineltec.adapter.ListPanicConfigsAdapter;
import com.gardera.ineltec.db.DBFacade;
import com.gardera.ineltec.utils.Utils;
import com.gardera.ineltec.vo.PanicActivator;
import com.gardera.ineltec.vo.PanicTrigger;
import com.gardera.ineltec.vo.PanicTriggerType;

public class PanicMeusProtetoresFragment extends Fragment {

	CheckBox trackLocationCheckBox;
	TextView latitudeView;
	TextView longitudeView;

	ListPanicConfigsAdapter panicConfigsAdapter;
	Utils utils;
	DBFacade dbFacade;
	ListView panicList;
	/**
	 * Makes sure the location-off warning appears at most once per created view; onCreateView
	 * resets it to false.
	 */
	boolean warningShown = false;
	LocationManager locationManager;

	/**
	 * The same listener instance is passed to requestLocationUpdates and removeUpdates, so the
	 * removal in onDestroyView matches every registration.
	 */
	LocationListener locationListener = new LocationUpdateListener(this);

	CompoundButton.OnCheckedChangeListener trackCheckListener =
			new TrackingToggleListener(this);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.frag_meus_protetores,
				container, false);		
		
		warningShown = false;
		panicList = (ListView) rootView.findViewById(R.id.list_panic);
		panicConfigsAdapter = new ListPanicConfigsAdapter(getActivity());
		dbFacade = new DBFacade(getActivity());
		utils = new Utils(getActivity());
		
		panicList.setAdapter(panicConfigsAdapter);
		panicList.setEmptyView(rootView.findViewById(R.id.emptyElement));
		panicList.setOnItemClickListener(new TriggerItemClickListener(this));
		
		trackLocationCheckBox = (CheckBox)rootView.findViewById(R.id.chkTrackMyLocation);
		latitudeView = (TextView)rootView.findViewById(R.id.loc_lat);
		longitudeView = (TextView)rootView.findViewById(R.id.loc_long);
		trackLocationCheckBox.setVisibility(View.VISIBLE);

		// The listener is attached before setChecked below, so restoring a checked preference also
		// notifies trackCheckListener when the state changes.
		trackLocationCheckBox.setOnCheckedChangeListener(trackCheckListener);

		// Any exception while reading the preference or starting tracking is swallowed, so the
		// view is still returned.
		try
		{
			boolean trackPreference = utils.getTrackPreference();
			
			trackLocationCheckBox.setChecked(trackPreference);
			//start location services?
			if (trackPreference) {
				startLocationTracking();
			}
		}catch (Exception e){			
		}
		
		// Without this call, onPrepareOptionsMenu and onOptionsItemSelected are never invoked for
		// this fragment.
		setHasOptionsMenu(true);
				
		return rootView;
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Goes by position in the host's menu, so that menu needs at least three items: the first
		// two are shown and the third is hidden.
		menu.getItem(0).setVisible(true);
		menu.getItem(1).setVisible(true);
		menu.getItem(2).setVisible(false);
		super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId())
		{
			case R.id.action_add_trigger_sms:{
				// Both items launch the same picker; only the request code differs, and
				// onActivityResult matches it to save an SMS or an e-mail trigger.
				Intent getContact = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
				startActivityForResult(getContact, 1545646);
				break;
			}
			case R.id.action_add_trigger_email:{
				Intent getContact = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
				startActivityForResult(getContact, 46546546);
				break;
			}
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onDestroy()
	{
		try
		{
			// Each close has its own try block, so a failure in one still lets the other run and
			// super.onDestroy be reached.
			panicConfigsAdapter.close();
		}catch (Exception e){			
		}
		
		try
		{
			dbFacade.close();
		}catch (Exception e){
		}
		super.onDestroy();
	}
	
	@Override
	public void onDestroyView(){
		super.onDestroyView();
		// stop tracking
		locationManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
		locationManager.removeUpdates(locationListener);
	}

	public void startLocationTracking() {
		// The warning blanks the coordinates but does not stop registration, so the network
		// provider can still deliver fixes.
		if (!utils.isGpsOn() && !warningShown) {
			warningShown = true;
			latitudeView.setText("");
			longitudeView.setText("");
			Utils.warnDialog(getActivity(),R.string.unavailable_location,R.string.enable_your_phone_location_for_tracking, true);
		}
		locationManager =
				(LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
		// Both providers report to the same listener, at most every 30 000 ms and only after the
		// device moves 60 m.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
				30000,//Min Time to notify update
				60,//Min distance to notify update in meters
				locationListener);
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
				30000,//Min Time to notify update
				60,//Min distance to notify update in meters
				locationListener);
		// Seeds the display at once from the last known fix, trying GPS first and the network
		// second, and blanks both fields if neither has one.
		Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if(location == null) {
			location =
					locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if(location != null){
				locationListener.onLocationChanged(location);
			} else {
				latitudeView.setText("");
				longitudeView.setText("");
			}
		} else {
			locationListener.onLocationChanged(location);
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than RESULT_OK is ignored, and data is read only in that case.
		if (resultCode == getActivity().RESULT_OK) {
			Uri contactData = data.getData();
			Cursor cur = getActivity().getContentResolver().query(contactData, null, null, null, null);
			// If the picked contact's cursor is empty, nothing is saved and the list is not
			// refreshed, but the cursor is still closed.
			if (cur.moveToFirst()) {
				String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
				String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				switch (requestCode){
					case 1545646: {
						// Only the value "1" counts as having a phone; any other value leads to
						// the no-phone dialog.
						String hasPhone = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
						if (hasPhone.equalsIgnoreCase("1")) {
							Cursor phones = getActivity().getContentResolver().query(
									ContactsContract.CommonDataKinds.Phone.CONTENT_URI
									, null
									, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?"
									, new String[] { id }, null);
							String phoneNumber = "";
							// Only the first phone row is used; with no rows, phoneNumber stays
							// empty and the trigger is still saved.
							if (phones.moveToNext()) {
								phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
							}
							phones.close();
							// The trigger keeps the full number as entered, while the activator
							// created below keeps only the trimmed digits.
							PanicTrigger trigger = new PanicTrigger(utils.getUserId());
							trigger.setType(PanicTriggerType.SMS);
							trigger.setParam(phoneNumber);
							trigger.setName(name);
							dbFacade.persistPanicTrigger(trigger, false);

							// Only the last 9 digits are kept, as the received SMS's sender is
							// compared, e.g. "(11) 98765-4321" becomes "987654321". Shorter numbers
							// are kept whole.
							String phoneInit = phoneNumber.replaceAll("[^0-9]", "");
							if (phoneInit.length() >= 9)
								phoneInit = phoneInit.substring(phoneInit.length() - 9);

							// Set the contact as a PanicActivator
							PanicActivator activator =
									new PanicActivator(phoneInit, name,
											new Utils(getActivity().getApplicationContext())
													.getUserId());
							dbFacade.persistPanicActivator(activator, false);


							utils.setSyncMySafety();
						} else {
							dialogWarn(R.string.dialog_m_no_phone_found);
						}
						break;
					}
					case 46546546: {
						Cursor emails = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
								ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[] { id }, null);
						String email = "";
						// Each row overwrites the previous one, so a contact with two addresses
						// ends up with the second row's value.
						while (emails.moveToNext()) {
							email = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
						}
						emails.close();
						if (email.length() > 0) {
							PanicTrigger trigger = new PanicTrigger(utils.getUserId());
							trigger.setType(PanicTriggerType.EMAIL);
							trigger.setParam(email);
							trigger.setName(name);

								//Save the trigger to the db
								long response = dbFacade.persistPanicTrigger(trigger, false);

								// A -1 result from persistPanicTrigger shows the
								// already-associated toast and skips the sync flag; any other
								// result sets it.
								if (response == -1)
									Toast.makeText
											(getActivity(), "E-mail já associado", Toast.LENGTH_SHORT).show();
								else
									utils.setSyncMySafety();
						} else {
							dialogWarn(R.string.dialog_m_no_email_found);
						}
						break;
					}
				}
				// Runs after either branch, including the warning cases, so the list always
				// reflects the database after a successful pick.
				panicConfigsAdapter.changeData();
			}
			cur.close();
		}
	}

	/**
	 * Shows a titled alert with the given string resource as its message and a single OK button
	 * handled by ProtetoresNoOpClickListener.
	 */
	public void dialogWarn(int text) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		dialog.setTitle(R.string.dialog_t_novo_gatilho);
		dialog.setMessage(text);
		dialog.setPositiveButton(R.string.btn_ok,new ProtetoresNoOpClickListener(this));
		dialog.create().show();
	}
	
}
