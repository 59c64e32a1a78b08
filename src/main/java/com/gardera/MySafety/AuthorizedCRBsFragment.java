/*
 * Fragment listing the logged user's CRB devices authorized on the current gate and adding new
 * ones. The gate comes from GateViewActivity.getCurrentGate, and the user is loaded from the
 * database by the stored user id. queryAuthorizedCrbs feeds the list adapter and is re-run on
 * resume and after each association. The associate action checks the gate license, then starts
 * ScanActivity with request code 1 and the BLE addresses to exclude. onActivityResult then stores
 * the scanned device and its Gate_Device link.
 */
package com.gardera.MySafety;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.gardera.ineltec.adapter.ListAuthorizedDevicesAdapter;
import com.gardera.ineltec.db.DBFacade;
import com.gardera.ineltec.utils.Constants;
import com.gardera.ineltec.utils.Utils;
import com.gardera.ineltec.vo.Device;
import com.gardera.ineltec.vo.Gate;
import com.gardera.ineltec.vo.GateDevice;
import com.gardera.ineltec.vo.License;
import com.gardera.ineltec.vo.User;

/**
 * 
 * Fragment apresenta os CRBs do usuário autorizados no portão atual, lidos do banco.
 * 
 */
public class AuthorizedCRBsFragment extends Fragment {

	ListView crbListView;
	ListAuthorizedDevicesAdapter adapter;
	SQLiteDatabase database;
	Gate gate;
	User user = null;
	private DBFacade dbFacade;
	private Utils utils;

	/**
	 * Joins Gate_Device rows for this gate to the user's non-deleted devices of type 1. The except
	 * subquery removes the user's own CRB (id getMyCRBId), so that device never appears. Arguments
	 * follow the placeholders in order: user id, own CRB id, gate id, type, user id again.
	 */
	private Cursor queryAuthorizedCrbs() {
		if (!database.isOpen()) {
			database = dbFacade.getReadableDatabase();
		}
		return database
				.rawQuery(
						"select gd.*, d._id,d.ble_info as ble_info FROM Gate_Device gd,"
								+ "(select * from Device except select * from Device where id_user=? and _id=? ) d"
								+ " WHERE gd._deleted=0 and gd.idGate=? and d.type =? and d._deleted =0 AND d._id = gd.idDevice and d.id_user = gd.idDeviceUser and d.id_user=? ",
						new String[] { String.valueOf(user.getId()),
								String.valueOf(user.getMyCRBId()),
								gate.getId().toString(), String.valueOf(1),
								String.valueOf(user.getId()) });
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_authorized_crbs, container,
				false);

		// The list follows whatever gate GateViewActivity holds as current when this view is
		// built.
		gate = GateViewActivity.getCurrentGate();
		crbListView = (ListView) view.findViewById(R.id.listAuthCrbs);
		dbFacade = new DBFacade(getActivity());
		database = dbFacade.getReadableDatabase();

		// user must be loaded before queryAuthorizedCrbs, whose arguments read its id and own CRB
		// id.
		user = dbFacade.getUser(new Utils(getActivity()).getUserId(), database);

		adapter = new ListAuthorizedDevicesAdapter(getActivity(),
				queryAuthorizedCrbs(), user, true);
		crbListView.setEmptyView(view.findViewById(R.id.no_crbs));
		crbListView.setAdapter(adapter);
		crbListView.setOnItemClickListener(new CrbItemClickListener(this));
		utils = new Utils(getActivity());
		setHasOptionsMenu(true);
		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clear any configuration that was done previously
		menu.clear();
		inflater.inflate(R.menu.gate_device_crb, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt from gate_device_crb both on create and on every prepare, dropping
		// items inflated earlier.
		menu.clear();
		this.getActivity().getMenuInflater()
				.inflate(R.menu.gate_device_crb, menu);
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.action_associate:
			License licenseGate = dbFacade.getManageGateLicense(gate
					.getBleInfo());
			// Association is refused when the gate has no license or the listed count already
			// exceeds getMaxElements; a count equal to the maximum still passes. The message shows
			// half the maximum, for example 5 for a maximum of 10.
			if (licenseGate == null
					|| licenseGate.getMaxElements() < adapter.getCount()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				builder.setTitle(R.string.dialog_t_max_licenses);

				if (licenseGate == null) {
					builder.setMessage(R.string.no_license_for_gate);
				} else {
					builder.setMessage(getString(
							R.string.max_elements_associated_to_gate,
							(licenseGate.getMaxElements()/2)));
				}
				builder.setPositiveButton(R.string.btn_ok, null);
				builder.create().show();
			} else {
				// call for a scan activity:
				Intent it = new Intent(getActivity(),
						ScanActivity.class);
				it.putExtra(ScanActivity.SCAN_TITLE_ATTR,
						getString(R.string.finding_crbs));
				int[] deviceTypes = { 1 };
				it.putExtra(ScanActivity.FILTER_DEVTYPE_ATTR, deviceTypes);

				Cursor cursor = adapter.getCursor();
				// One slot per listed CRB plus a final slot for the user's own CRB. With 3 rows
				// the array has length 4: indices 0 to 2 come from the cursor and 3 holds the own
				// CRB. With no rows it has length 1 and holds only the own CRB.
				String[] alreadyAddedCrbs = new String[1];
				if (cursor.getCount() > 0) {
					alreadyAddedCrbs = new String[cursor.getCount() + 1];
					int i = 0;
					cursor.moveToFirst();
					do {
						alreadyAddedCrbs[i++] = cursor.getString(cursor
								.getColumnIndex("ble_info"));
					} while (cursor.moveToNext());

				}
				// the user's own CRB goes in the last slot
				Device myCrb = dbFacade.getDevice(user.getMyCRBId(),
						user.getId());
				alreadyAddedCrbs[alreadyAddedCrbs.length - 1] = myCrb
						.getBleInfo();
				it.putExtra(ScanActivity.ALREADY_ADDED_BLES_ATTR,
						alreadyAddedCrbs);
				startActivityForResult(it, 1);
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onResume() {
		// Re-querying on resume picks up changes made while the fragment was not visible.
		adapter.changeCursor(queryAuthorizedCrbs());
		adapter.notifyDataSetChanged();
		super.onResume();
	}

	/**
	 * When device (CRB) scan is finished, associate it to the current gate
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1) {

			// -1 is Activity.RESULT_OK; any other result leaves everything unchanged.
			if (resultCode == -1) {
				String deviceAddress = data
						.getStringExtra(ScanActivity.DEVICE_ADDRESS_ATTR);

				String deviceName = data
						.getStringExtra(ScanActivity.DEVICE_NAME_ATTR);

				short deviceType = (short) data.getIntExtra(
						ScanActivity.DEVICE_TYPE_ATTR, -1);

				if (Log.isLoggable("MySafety_UI", Log.DEBUG)) {
					Log.d("MySafety_UI", "KEY name: " + deviceName + ", address: "
							+ deviceAddress);
				}

				// A device unknown by address is created for the logged user. A device owned by
				// another user stops here with an error dialog. The user's own device is restored
				// by clearing its deleted flag.
				Device device = dbFacade.getDevice(deviceAddress);
				if (device == null) {
					device = new Device();
					device.setIdUser(utils.getUserId());
					device.setBleInfo(deviceAddress);
					device.setType(deviceType);
					device.setName(deviceName);
				} else if (device.getIdUser() != user.getId()) {
					// User id is validated, so, if user id is different
					// than the logged user id we should not allow this operation
					AlertDialog.Builder builder = new AlertDialog.Builder(
							getActivity());
					builder.setNeutralButton(R.string.btn_fechar,
							null);
					builder.setTitle(R.string.dialog_t_error);
					builder.setMessage(R.string.err_crb_already_associated_to_other_user);
					builder.create().show();
					return;
				} else {
					device.setDeleted(0L);
				}
				dbFacade.persistDevice(device, false);
				
				//invalidates the devices list
				new Utils(getActivity()).setPendingListCreation();

				// The device is read back by address so that a newly created one carries its
				// stored id for the Gate_Device lookup.
				Device d = dbFacade.getDevice(deviceAddress);
				GateDevice gateDevice = dbFacade.getGateDeviceForGateAndDevice(
						gate.getId(), d.getId(), d.getIdUser());
				// A missing link is created with the all-allowed access profile and the device
				// name as both descriptions; a -1 from persistGateDevice shows the already_device
				// toast. An existing link is undeleted and renamed, then reported as an update.
				if (gateDevice == null) {
					gateDevice = new GateDevice(utils.getUserId(), gate.getId(), d.getId());

					gateDevice.setDescriptionAuth(d.getName());
					gateDevice.setDescriptionManager(d.getName());
					
					// The all-allowed profile must exist, since its id is read straight from the
					// lookup result.
					gateDevice.setIdAccessProfile(dbFacade.getAccessProfileByName(Constants.NAME_PROFILE_ALL_ALLOWED).getId());
					if (dbFacade.persistGateDevice(gateDevice, false) != -1) {
						// Refresh the adapter, so we can have the latest data
						// from the database
						adapter.changeCursor(queryAuthorizedCrbs());
						adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(getActivity(), R.string.already_device,
								Toast.LENGTH_SHORT).show();
					}
				} else {
					gateDevice.setDescriptionAuth(d.getName());
					gateDevice.setDescriptionManager(d.getName());
					gateDevice.set_deleted((short)0);
					dbFacade.persistGateDevice(gateDevice, false);
					Toast.makeText(getActivity(),
							R.string.update_success, Toast.LENGTH_SHORT)
							.show();
					// Refresh the adapter, so we can have the latest data from
					// the database
					adapter.changeCursor(queryAuthorizedCrbs());
					adapter.notifyDataSetChanged();
				}
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onDestroy() {
		// Cursor and facade are closed in separate try blocks, so one failure blocks neither the
		// other nor super.onDestroy.
		try {
			adapter.getCursor().close();
		} catch (Exception e) {
		}
		try {
			dbFacade.close();
		} catch (Exception e) {

		}
		super.onDestroy();
	}

}
