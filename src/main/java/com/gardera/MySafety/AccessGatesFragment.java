/*
 * Shows the gates linked to the current user's type-3 device, read from the local SQLite database
 * into a cursor-backed list, and binds BluetoothService for opening gates. onCreateView builds the
 * list and attaches click listeners that receive this fragment. The menu starts a SyncUI run or
 * addGate, whose dialog hands the code to AccessCodeDialogListener. AccessCodeTask posts the code
 * off the UI thread and turns the server reply into a toast. onDestroy releases the service
 * binding, the list cursor and the database helper.
 */
package com.gardera.MySafety;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gardera.ineltec.adapter.ListAccessGatesAdapter;
import com.gardera.ineltec.conn.WebServicesClientThread;
import com.gardera.ineltec.db.DBFacade;
import com.gardera.ineltec.services.BluetoothService;
import com.gardera.ineltec.utils.Constants;
import com.gardera.ineltec.utils.Utils;
import com.gardera.ineltec.vo.Gate;
import com.gardera.ineltec.vo.GateDevice;

import org.json.JSONObject;

import java.util.List;

/**
 * Lista os portões que o celular do usuário pode acionar. Pelo menu o usuário sincroniza a lista
 * ou pede acesso a um novo portão com o código de ativação que o gerente do portão gerou.
 */
public class AccessGatesFragment extends Fragment {

	/**
	 * Set before the screen opens to go straight to the access request.
	 */
	public static boolean adicionarPortao = false;

	/**
	 * Package-private so AccessGateOpenListener can pass it to Utils.openGate.
	 */
	BluetoothService bluetoothService;
	ListAccessGatesAdapter adapter;
	Utils utils;
	DBFacade dbFacade;
	List licenses;
	/**
	 * Opened lazily by getGatesCursor and reused while it stays open.
	 */
	private SQLiteDatabase database;
	/**
	 * One instance serves the whole fragment lifetime, so onDestroy unbinds the same object that
	 * bindService received.
	 */
	private final AccessGatesServiceConnection serviceConnection = new AccessGatesServiceConnection(this);

	/**
	 * Gates linked to the user's phone, with the manager's and the user's own descriptions.
	 */
	Cursor getGatesCursor() {
		// Reopens when the field was never set or the database has since been closed.
		if (database == null || !database.isOpen()) {
			database = dbFacade.getReadableDatabase();
		}
		// Keeps only non-deleted links whose device is of type 3 and belongs to the link's device
		// user, who must be the current user, sorted by gate name. The aliases idDevice and
		// idDeviceUser are the columns handleUnmanagedGate reads back.
		return database.rawQuery("select g.*,gd.descriptionManager as descMan,gd.descriptionAuth as descAuth,gd.idDevice idDevice, gd.idDeviceUser idDeviceUser, gd.idGate idGate from "
				+ "Gate g, Gate_Device gd, Device d where g._id=gd.idGate and gd.idDeviceUser=? and d._id=gd.idDevice "
				+ "and d.id_user=gd.idDeviceUser and gd._deleted=0 and d.type=? order by g.name",
				new String[] { String.valueOf(utils.getUserId()), String.valueOf(3) });
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_my_access_gates, container, false);
		utils = new Utils(getActivity());
		dbFacade = new DBFacade(getActivity());
		// The licenses tell which of the listed gates the user manages.
		licenses = dbFacade.listLicense();
		adapter = new ListAccessGatesAdapter(getActivity(), getGatesCursor(), true, licenses);
		ListView listView = (ListView) view.findViewById(R.id.listAccesGates);
		listView.setEmptyView(view.findViewById(R.id.emptyElement));
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AccessGateItemClickListener(this));
		listView.setOnItemLongClickListener(new AccessGatesLongClickListener(this));
		// Without this call Android never invokes onCreateOptionsMenu for this fragment.
		setHasOptionsMenu(true);
		// BIND_AUTO_CREATE creates the service if needed, and the binding holds until onDestroy
		// unbinds it.
		getActivity().bindService(new Intent(getActivity(), BluetoothService.class), serviceConnection, Context.BIND_AUTO_CREATE);
		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clears items already in the menu, so only the access_gate entries show.
		menu.clear();
		inflater.inflate(R.menu.access_gate, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			// Each tap builds a new SyncUI whose callback holds this fragment.
			new SyncUI(getActivity(), new AccessGatesCallback(this)).execute();
			return true;
		case R.id.request_access:
			addGate();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Pede o código de ativação do portão e envia a solicitação de acesso.
	 */
	void addGate() {
		EditText codeField = new EditText(getActivity());
		codeField.setHint(R.string.enter_access_pass);
		// The code is base 36 in capitals, as the manager's screen shows it.
		codeField.setFilters(new InputFilter[] { new InputFilter.AllCaps() });
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.dialog_t_request_access);
		builder.setMessage(R.string.dialog_m_request_access);
		builder.setView(codeField);
		// The listener gets the EditText itself, so it reads the text when the button is pressed,
		// not now.
		builder.setPositiveButton(R.string.btn_solicitar_acesso, new AccessCodeDialogListener(this, codeField));
		// A null listener just dismisses the dialog.
		builder.setNegativeButton(R.string.btn_cancelar, null);
		builder.create().show();
	}

	/**
	 * A gate the user does not manage: its own description can be changed and the gate opened.
	 */
	void handleUnmanagedGate(Cursor cursor) {
		// The Gate and both ids come from the same row, so the cursor must already sit on the
		// chosen gate.
		Gate gate = new Gate(cursor);
		// The GateDevice is found by gate id plus the row's idDeviceUser and idDevice, and its
		// descriptionAuth fills the field.
		GateDevice gateDevice = dbFacade.getGateDevice(gate.getId(), cursor.getLong(cursor.getColumnIndex("idDeviceUser")),
				cursor.getLong(cursor.getColumnIndex("idDevice")));
		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_edit_gate_descp, null);
		((TextView) view.findViewById(R.id.tvName)).setText(gate.getName());
		((TextView) view.findViewById(R.id.tvBleInfo)).setText(gate.getBleInfo());
		EditText descriptionField = (EditText) view.findViewById(R.id.tvDesc);
		descriptionField.setText(gateDevice.getDescriptionAuth());
		// Opening the gate does not save an edited description; only the positive button does.
		view.findViewById(R.id.gateTrigger).setOnClickListener(new AccessGateOpenListener(this, gate));
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.dialog_t_config_gate);
		builder.setView(view);
		builder.setPositiveButton(R.string.btn_salvar, new DescriptionSaveClickListener(this, descriptionField, gateDevice));
		builder.setNegativeButton(R.string.btn_cancelar, null);
		builder.create().show();
	}

	/**
	 * Envia ao servidor o pedido de acesso com o código de ativação (em decimal).
	 */
	class AccessCodeTask extends AsyncTask<String, Void, String> {
		private ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			// Dismissed first thing in onPostExecute, whatever the result.
			progressDialog = ProgressDialog.show(getActivity(), getString(R.string.prg_t_solicitando_acesso),
					getString(R.string.prg_m_solicitando_acesso));
		}

		@Override
		protected String doInBackground(String... code) {
			try {
				JSONObject request = new JSONObject();
				// Long.parseLong accepts only decimal digits, so code[0] must already be decimal;
				// anything else throws, and the task returns null.
				request.put("activationCode", Long.parseLong(code[0]));
				request.put("idUser", utils.getUserId());
				// Runs synchronously on the AsyncTask worker thread, off the UI thread.
				return new WebServicesClientThread(Constants.WEB_SEND_ACCESS_REQUEST, getActivity(),
						WebServicesClientThread.HttpMethod.POST).executeSynchronously(request.toString());
			} catch (Exception e) {
				e.printStackTrace();
				// A null result makes the JSONObject constructor in onPostExecute throw, which
				// shows the connectivity message.
				return null;
			}
		}

		@Override
		protected void onPostExecute(String result) {
			progressDialog.dismiss();
			// Kept when the reply has no error key or its value is JSON null.
			int message = R.string.toast_request_sent;
			try {
				JSONObject json = new JSONObject(result);
				if (!json.isNull("error")) {
					// valueOf throws IllegalArgumentException for a name outside ErrorCodes, so an
					// unknown error lands in the catch and shows the connectivity message, not the
					// server-error one.
					switch (Constants.ErrorCodes.valueOf(json.getString("error"))) {
					case REQUEST_REJECTED_LESS_24H:
						message = R.string.err_repeated_request;
						break;
					case INVALID_ACTIVATION_CODE:
						message = R.string.err_invalid_access_code;
						break;
					default:
						message = R.string.err_server_error;
						break;
					}
				}
			} catch (Exception e) {
				message = R.string.err_connectivity_issues;
			}
			Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onDestroy() {
		// Each release has its own try, so one failure doesn't skip the rest; for example,
		// unbindService throws IllegalArgumentException when the service isn't bound.
		try {
			getActivity().unbindService(serviceConnection);
		} catch (Exception e) {
		}
		try {
			// Closes the cursor from getGatesCursor that the adapter holds.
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
