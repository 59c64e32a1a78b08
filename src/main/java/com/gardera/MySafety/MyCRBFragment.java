/*
 * Shows the user's registered CRB device and lets the user register or replace one through a scan
 * screen, rename it, remove it and pick an alert type; it binds to BluetoothService to push those
 * changes to the device. The user and device rows come from DBFacade in onCreateView and again in
 * onResume, and updateCRBInfo redraws the labels and menu visibility from crbDevice. Work that
 * needs the service goes through executePendingAction, which stores the action code and parameter
 * and, when the service is not yet bound, binds it so that onServiceConnected replays the stored
 * action. Saving, renaming and the receivers all share crbDevice, user and dbFacade.
 */
package com.gardera.MySafety;

import GalnoRa.GalnoRa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.gardera.ineltec.db.DBFacade;
import com.gardera.ineltec.services.BluetoothService;
import com.gardera.ineltec.utils.Utils;
import com.gardera.ineltec.vo.Device;
import com.gardera.ineltec.vo.GateDevice;
import com.gardera.ineltec.vo.User;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MyCRBFragment extends Fragment implements ServiceConnection{

	private Button scanButton;
	TextView crbBatteryView;
	private TextView crbNameView;
	private TextView crbAddressView;
	private Spinner alertTypeSpinner;
	AlertDialog nameDialog;
	
	Device crbDevice;
	View rootView;
	Utils utils;
	DBFacade dbFacade;
	BluetoothService bluetoothService;
	/**
	 * Action code waiting for the service; 0 matches no case in executePendingAction, so replaying
	 * it does nothing. It is reset to 0 only after the service ran it with Bluetooth available.
	 */
	int pendingAction=0;
	String pendingParam="";
	/**
	 * Id of the user's CRB as read from the user row; onOptionsItemSelected offers renaming only
	 * when it is non-null.
	 */
	private Long myCrbId;
	User user;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {		
		// The RSSI receiver is registered before the view is inflated and unregistered in
		// onDestroy, so it lives for the whole fragment, not just for its view.
		IntentFilter filtroIntentRssi = new IntentFilter(GalnoRa.ACTION_CRB_NEW_RSSI);
		getActivity().registerReceiver(rssiReceiver, filtroIntentRssi);
				
		rootView = inflater.inflate(R.layout.frag_my_crb, container, false);
		
		setHasOptionsMenu(true);
		
		alertTypeSpinner=(Spinner)rootView.findViewById(R.id.spinner1);
		utils = new Utils(getActivity());
		dbFacade = new DBFacade(getActivity());
		
		scanButton = ((Button)rootView.findViewById(R.id.buttonScan));
		
		crbNameView = ((TextView) rootView.findViewById(R.id.crb_name));
		crbAddressView = ((TextView) rootView.findViewById(R.id.crb_address));
		crbBatteryView = ((TextView) rootView.findViewById(R.id.crb_Bat));
		
		user = dbFacade.getUser(utils.getUserId());
		
		myCrbId = user.getMyCRBId();
		
		crbDevice = dbFacade.getDevice(myCrbId, user.getId()); 
		// The device's Bluetooth link is the static GalnoRa.myKey, so the battery and RSSI that
		// updateCRBInfo shows are read from that shared object.
		crbDevice.setBluetoothDevice(GalnoRa.myKey);		
		
		// Spinner positions map as None=0, Phone=1, CRB=2, Both=3, and any other value falls to 0;
		// AlertTypeSelectedListener is attached only after this initial selection is set.
		switch (user.getAlertType()) {
			case Phone:
				alertTypeSpinner.setSelection(1);
				break;
			case CRB:
				alertTypeSpinner.setSelection(2);
			break;
			case Both:
				alertTypeSpinner.setSelection(3);
				break;
			case None:
			default:
				alertTypeSpinner.setSelection(0);
			break;
		}
		
		alertTypeSpinner.setOnItemSelectedListener(new AlertTypeSelectedListener(
				this));

		
		updateCRBInfo();
		scanButton.setOnClickListener(new ScanButtonClickListener(this));
		
		//Liga-se ao service	
		Intent i = new Intent(getActivity(), BluetoothService.class);
						
		// Binding here lets onServiceConnected run whatever pendingAction holds at that time; with
		// the initial 0 nothing is sent.
		getActivity().bindService(i, this, Context.BIND_AUTO_CREATE);
		return rootView;
	}
	
	private BroadcastReceiver rssiReceiver = new CrbRssiReceiver(this);
	
	/**
	 * Chooses between two layouts: with a device that has BLE info, the button reads change_crb
	 * and the name, address and distance section are shown; otherwise the button reads
	 * register_crb and those views are hidden. It ends by invalidating the options menu so
	 * onPrepareOptionsMenu re-evaluates which items show.
	 */
	public void updateCRBInfo() {
		
		if(crbDevice!=null  && !crbDevice.hasEmptyBleInfo()) {
			Button btnScan = ((Button)rootView.findViewById(R.id.buttonScan));
			btnScan.setText(R.string.change_crb);
			crbNameView.setText(crbDevice.getName());
			crbAddressView.setText(crbDevice.getBleInfo());
			String nivelBat="?   ";
			// Battery and RSSI appear only when GalnoRa.myKey reports the state "Conectado" in any
			// case; a battery level of 85 shows as 85%, while a level of 0 or less shows as "?".
			if(GalnoRa.myKey!=null && GalnoRa.myKey.state.equalsIgnoreCase("Conectado")){
				if(crbDevice.getBluetoothDevice().nivelBateria>0){
					nivelBat = crbDevice.getBluetoothDevice().nivelBateria+"%";
				}
				crbBatteryView.setText("Bat: "+nivelBat+"    Rssi: "+crbDevice.getBluetoothDevice().rssi);
			}else{
				crbBatteryView.setText(" ");
			}
			
			rootView.findViewById(R.id.distanceConfigSection).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.crb_name).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.crb_address).setVisibility(View.VISIBLE);
		} else {
			Button btnScan = ((Button)rootView.findViewById(R.id.buttonScan));
			btnScan.setText(R.string.register_crb);
			rootView.findViewById(R.id.distanceConfigSection).setVisibility(View.GONE);
			rootView.findViewById(R.id.crb_name).setVisibility(View.GONE);
			rootView.findViewById(R.id.crb_address).setVisibility(View.GONE);
			crbBatteryView.setText(" ");
		}
		
		getActivity().invalidateOptionsMenu();		
	}
	
	/**
	 * Both buttons get null listeners; CrbDialogShowListener receives the three edit fields and
	 * takes over once the dialog is shown. The dialog is kept in nameDialog so ChangeCrbNameTask
	 * can dismiss it when the rename ends.
	 */
	private void showEditNameDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();
		
		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		View diagView = inflater.inflate(R.layout.dialog_edit_my_crb, null);		
		builder.setView(diagView);
		EditText txtEdtName = (EditText)diagView.findViewById(R.id.edt_dev_name);
		EditText txtEdtAddres = (EditText)diagView.findViewById(R.id.edt_dev_addres);
		EditText txtEdtDesc = (EditText)diagView.findViewById(R.id.edt_dev_desc);
		// Add action buttons
	    builder.setPositiveButton(R.string.OK, null);		
		
	    builder.setNegativeButton(R.string.cancel,null);
		
		nameDialog = builder.create();
		nameDialog.setTitle(R.string.change_name_crb);
		
	    nameDialog.setOnShowListener(new CrbDialogShowListener(this, txtEdtName, txtEdtAddres, txtEdtDesc));
		
		nameDialog.show();
	}

	/**
	 * Sends a new name to the device and waits for confirmation: onPreExecute shows a progress
	 * dialog, the background step registers a receiver for GalnoRa.ACTION_NOVO_DEVICE_NAME and
	 * queues action 34, and onPostExecute saves the name locally only when nameSaved became true
	 * in time.
	 */
	class ChangeCrbNameTask extends AsyncTask<String, Integer, Boolean> {
		
		ProgressDialog progressDialog;
		/**
		 * Polled by sendNameAndWait as the success signal and returned as the task's result.
		 */
		boolean nameSaved = false;
		BroadcastReceiver nameReceiver = new NewDeviceNameReceiver(this);
		String newName="";
		
		@Override
		protected Boolean doInBackground(String... params) {
			return sendNameAndWait(params);
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			applyNameResult(result);
		}
		
		@Override
		protected void onPreExecute() {			
			progressDialog = new ProgressDialog(getActivity());			
			progressDialog.setMessage(getActivity().getString(R.string.dialog_m_alterando_nome));

			progressDialog.show();		

		}
		
		/**
		 * Only the first parameter is used. It polls at most 20 times at 500 ms, about 10 seconds,
		 * and stops early once nameSaved is true; an interrupt only cuts that one sleep short.
		 * executePendingAction runs here on the background thread and may bind the service instead
		 * of sending if it is not yet connected.
		 */
		protected Boolean sendNameAndWait(String... newName) {
			this.newName = newName[0];
			
	        IntentFilter filtroIntentNameMod = new IntentFilter(GalnoRa.ACTION_NOVO_DEVICE_NAME);
	        getActivity().registerReceiver(nameReceiver, filtroIntentNameMod);
			executePendingAction(34, this.newName);
			int i = 20;
			while(!nameSaved && i-->0)
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			return nameSaved;
		}
		
		/**
		 * Runs on the UI thread and unregisters nameReceiver, which sendNameAndWait registered. On
		 * success the name goes to the database and sync is flagged before the screen is redrawn;
		 * on failure only an error dialog appears and crbDevice keeps its old name.
		 */
		protected void applyNameResult(Boolean success) {
			nameDialog.dismiss();
			progressDialog.dismiss();
    		getActivity().unregisterReceiver(nameReceiver);
    		
			if (success){
				crbDevice.setName(this.newName);
				dbFacade.persistDevice(crbDevice, false);				
				utils.setSyncMySafety();
				updateCRBInfo();
				
			} else {	
					Utils.warnDialog(getActivity(), R.string.error, R.string.error_on_refresh_crb_name, false);
				}
					
			}
		}

	/**
	 * Unregistering and unbinding sit in one try whose errors are only printed; closing dbFacade
	 * follows in its own try, so it is attempted either way.
	 */
	@Override
	public void onDestroy() {
		try {
			getActivity().unregisterReceiver(rssiReceiver); 
			getActivity().unbindService(this);			
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			dbFacade.close();	
		} catch (Exception e) {}
		
		super.onDestroy();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
		inflater.inflate(R.menu.menu_crb_add, menu);
		
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	/**
	 * Items at index 0 and 1 of menu_crb_add are shown only while a device with BLE info is
	 * registered; this depends on their order in that menu resource.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		if(crbDevice != null && !crbDevice.hasEmptyBleInfo()) {			
			MenuItem item = menu.getItem(0);
			item.setVisible(true);
			
			item = menu.getItem(1);
			item.setVisible(true);
		} else {
			MenuItem item = menu.getItem(0);
			item.setVisible(false);
			
			item = menu.getItem(1);
			item.setVisible(false);
			
		}
		
		super.onPrepareOptionsMenu(menu);
	}
	
	private void showRemoveConfirmDialog () {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());		
		builder.setTitle(R.string.remove_my_crb);
		builder.setMessage(R.string.dialog_m_confirm_crb_removal);
		builder.setPositiveButton(R.string.yes, new CrbResetClickListener(this));
		builder.setNegativeButton(R.string.no, null);
		builder.create().show();
	}
	
	/**
	 * Home finishes the host activity, clear asks for confirmation before CrbResetClickListener
	 * acts, and rename opens the dialog only when myCrbId is set. Any other id goes to the
	 * superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean itemIdentified = true;
		
		switch (item.getItemId()) {
		case android.R.id.home:
			getActivity().finish();
			return super.onOptionsItemSelected(item);
		case R.id.action_clear_crb:
			showRemoveConfirmDialog();			
			break;
		case R.id.action_change_name:
			if(myCrbId != null) {
				showEditNameDialog();
			}
			break;
		default:
			itemIdentified = super.onOptionsItemSelected(item);
			break;
		}
		
		return itemIdentified;
	}

	/**
	 * Handles request code 1 coming back from the scan screen with an address and a name. If that
	 * address already belongs to another user's device, an error dialog is shown and nothing is
	 * saved; if it belongs to this user, the found object is marked not deleted before saveCrb
	 * runs. Cancelled results do nothing.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if(requestCode == 1){
			Activity parentActivity = getActivity();
			if(resultCode == Activity.RESULT_OK){
				String address = data.getStringExtra(ScanActivity.DEVICE_ADDRESS_ATTR);
				String devName = data.getStringExtra(ScanActivity.DEVICE_NAME_ATTR);
				
				Device checkCRB = dbFacade.getDevice(address);
				if(checkCRB != null) {
					if(checkCRB.getIdUser() != user.getId()) {
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setNeutralButton(R.string.btn_fechar, null);
						builder.setTitle(R.string.dialog_t_error);
						builder.setMessage(R.string.err_crb_already_associated_to_other_user);						
						builder.create().show();
						
						return;
					} else {
						checkCRB.setDeleted(0L);
					}
				}
				saveCrb(address, devName);
			}
			parentActivity = null;
		}
	}

	/**
	 * originalCrb is read outside the transaction; the same row is then reloaded through the
	 * transaction's db, given the new address and name, and persisted. A result of -1 leaves the
	 * transaction unmarked and shows save_error; otherwise it is marked successful, crbDevice
	 * becomes the saved object and the screen is redrawn. endTransaction in finally commits or
	 * rolls back according to that mark.
	 */
	void saveCrb(String address, String devName) {
		Device originalCrb = null;
		SQLiteDatabase db = null;
		Device deviceSaved = new Device();
		boolean committed = false;
		originalCrb = dbFacade.getDevice(user.getMyCRBId(), user.getId());
		try {
			db = dbFacade.getWritableDatabase();
			db.beginTransaction();
						
			deviceSaved = dbFacade.getDevice(user.getMyCRBId(), user.getId(), db);			
			deviceSaved.setBleInfo(address);
			deviceSaved.setName(devName);
			deviceSaved.setBluetoothDevice(GalnoRa.myKey);
			long retSave = dbFacade.persistDevice(deviceSaved, false, db);
			
			if(retSave != -1) {								
				utils.setSyncMySafety();
				db.setTransactionSuccessful();
				committed = true;
				crbDevice = deviceSaved;
				
				utils.setSyncMySafety();				
				updateCRBInfo();
			} else {
				getActivity().invalidateOptionsMenu();

				Toast.makeText(getActivity(), R.string.save_error, Toast.LENGTH_SHORT).show();							
			}								
		} catch(Exception err) {
			Log.e("MySafety_BT", "Erro ao persistir MyCRB", err);
		} finally {
			if(db != null) {
				try {
					db.endTransaction();
					db.close();
				} catch(Exception e) {
					e.printStackTrace();
				} 
			}
			
			// Action 110 tells the service of the new CRB, so it is queued only when the save
			// committed.
			try {
				JSONObject pendingActionData = new JSONObject();
				// Old and new device go into one JSON string such as
				// {"oldCRB":{...},"savingDevice":{...}}, which executePendingAction parses back
				// into two Device objects for action 110.
				pendingActionData.put("oldCRB", originalCrb.toJson(new ArrayList<GateDevice>()));
				pendingActionData.put("savingDevice", deviceSaved.toJson(new ArrayList<GateDevice>()));
			
				if (committed)
					executePendingAction(110, pendingActionData.toString());			
			} catch (JSONException e2) {
				e2.printStackTrace();
			}			
			
		}								
	}

	/**
	 * Reloads the device on each resume and reattaches GalnoRa.myKey. The user object is read only
	 * in onCreateView, so when it has no CRB id, crbDevice and the screen stay as they were.
	 */
	@Override
	public void onResume() {
		if(user.getMyCRBId() != null) {
			myCrbId = user.getMyCRBId();			
			
			crbDevice = dbFacade.getDevice(myCrbId, user.getId()); 
			crbDevice.setBluetoothDevice(GalnoRa.myKey);	
			
			updateCRBInfo();
		}
		
		super.onResume();
	}	

	/**
	 * Stores the service and replays the stored action, so an action queued while unbound runs as
	 * soon as binding completes.
	 */
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		bluetoothService = ((BluetoothService.LocalBinder)service).getService();
		if (Log.isLoggable("MySafety_UI", Log.INFO))
			Log.i("MySafety_UI", "BleServiceId "+bluetoothService.hashCode());
		
		executePendingAction(pendingAction, pendingParam);
	}
	
	@Override
	public void onServiceDisconnected(ComponentName name) {
	}
	
	/**
	 * Always records the action first. Without a service it only binds, leaving the replay to
	 * onServiceConnected. With a service it runs the action only when isBluetooth40On returns
	 * above 0 and the BLE API is running, then clears pendingAction; otherwise the action stays
	 * stored, and a result of -1 is logged as no Bluetooth LE.
	 */
	void executePendingAction(int action, String param){

		this.pendingAction=action;
		this.pendingParam=param;

		if(bluetoothService==null){			
			Intent i = new Intent(getActivity(), BluetoothService.class);
			getActivity().bindService(i, this, Context.BIND_AUTO_CREATE);
			}else{
				int btOK = bluetoothService.isBluetooth40On();
				if(btOK>0 && bluetoothService.isBLEApiRunning()){
					if (Log.isLoggable("MySafety_BT", Log.INFO))
						Log.i("MySafety_BT","Executando pending action "+pendingAction+" "+pendingParam);
			
					
					switch (pendingAction) {
					case 2:
						// Action 2 expects pendingParam to be the name of a User.CRBSignal
						// constant; valueOf throws on any other text.
						bluetoothService.configureMyCrb(User.CRBSignal.valueOf(pendingParam));
						break;
					case 34:
						try {
						bluetoothService.galnoRa.alteraNomeBle(pendingParam, crbDevice.getBluetoothDevice());
						} catch(Exception err) {
							Log.e("MySafety_BT", "Não foi possível trocar nome", err);
						}
						break;
					case 110:
						try {
							JSONObject oldAndNewRegisteredCRBs = new JSONObject(pendingParam);
							Device oldMyCRB = null, newMyCRB = null;
							if(!oldAndNewRegisteredCRBs.isNull("oldCRB")) {
								oldMyCRB = new Device(oldAndNewRegisteredCRBs.getJSONObject("oldCRB"));
							}
							if(!oldAndNewRegisteredCRBs.isNull("savingDevice")) {
								newMyCRB = new Device(oldAndNewRegisteredCRBs.getJSONObject("savingDevice"));
							}
							// The service is called only if at least one of the two devices is
							// present, so JSON null for both skips it. The random CRB id flag is
							// set to false before updateMyCRB, and pending list creation is
							// flagged afterwards.
							if (!(newMyCRB == null && oldMyCRB == null)) {
								new Utils(getActivity()).setRandomCrbId(false);
								bluetoothService.updateMyCRB(newMyCRB, oldMyCRB, false);
								utils.setPendingListCreation();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						break;
					default:
						break;
					}
					this.pendingAction=0;
				}else if(btOK==-1){
					Log.e("MySafety_BT","Sem Bluetooth LE");
					
				}
			}
	}
}
