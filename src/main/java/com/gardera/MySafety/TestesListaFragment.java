/*
 * Shows a gate's test screen. onCreateView fills the name, description and BLE id from the gate
 * that GateViewActivity holds as current, binds BluetoothService through serviceConnection and
 * routes the trigger button to a listener given this fragment. atualizaDataHora and
 * atualizaPonteiros are public entry points that write a date-time string and the device's record
 * pointers into the fields. onPause saves the edited name and description to the database, and
 * onDestroyView releases the database and the service binding.
 */
package com.gardera.MySafety;

import GalnoRa.BleDevice;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.gardera.ineltec.db.DBFacade;
import com.gardera.ineltec.services.BluetoothService;
import com.gardera.ineltec.utils.Utils;
import com.gardera.ineltec.vo.Gate;
import com.gardera.ineltec.vo.GateDevice;
import com.gardera.ineltec.vo.User;

/**
 * Tela de testes com o BLE
 * 
 * 
 */
public class TestesListaFragment extends Fragment {

	private EditText nameField;
	private EditText descriptionField;

	View rootView;
	public Gate gate;

	private EditText recordCountField;
	EditText startStorageField, endStorageField;
	EditText dateField, timeField;

	// Um handle de DBFacade para facilitar o acesso ao banco de dados
	private DBFacade dbFacade;

	/**
	 * Holds this fragment for the listeners built from it; set in onCreateView.
	 */
	TestesListaFragment self;

	// Instância de BluetoothService para comunicação com equipamento
	BluetoothService bluetoothService;

	// Caso a conexão tenha sucesso ou um ble correspondente já tenha sido
	// identificado.
	BleDevice bleDevice = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.frag_gate_tests, container, false);

		// Must return a gate, since its name, BLE info and description are read right below and
		// onPause saves to it.
		gate = GateViewActivity.getCurrentGate();

		nameField = (EditText) rootView.findViewById(R.id.tvName);
		dateField = (EditText) rootView.findViewById(R.id.teste_data);
		timeField = (EditText) rootView.findViewById(R.id.teste_horario);
		
		recordCountField = (EditText) rootView.findViewById(R.id.qtdeRegs);
		startStorageField = (EditText) rootView.findViewById(R.id.inicioArmaz);
		endStorageField = (EditText) rootView.findViewById(R.id.fimArmaz);
		

		nameField.setText(gate.getName());
		((TextView) rootView.findViewById(R.id.tvBleInfo)).setText("Ble Id: " + gate.getBleInfo());
		descriptionField = (EditText) rootView.findViewById(R.id.tvDesc);
		descriptionField.setText(gate.getDescription());
		
		dbFacade = new DBFacade(getActivity());
		self = this;

		// Vincula com o serviço de comunicação BLE para poder interagir com o
		// equipamento
		Intent intent = new Intent(getActivity(), BluetoothService.class);

		/**
		 * Carrega serviço de bluetooth
		 */
		getActivity().bindService(intent, serviceConnection,
				Activity.BIND_AUTO_CREATE);

		((Button)rootView.findViewById(R.id.gateTrigger)).setOnClickListener(new TestesStartClickListener(self));
		
		return rootView;
	}


	/**
	 * Atualiza data e a hora
	 */
	public void atualizaDataHora(String dataHora) {

		// Expects date and time separated by spaces, with text after the time. For "dd/mm/yy
		// hh:mm:ss x", start is 8 and the date is "dd/mm/yy"; the second search begins at 12 and
		// finds 17, so the time is "hh:mm:ss". No space, or one at index 0, leaves both fields
		// unchanged; a missing second space leaves only the time unchanged.
		int start = dataHora.indexOf(" ");

		if (start > 0) {
			String date = dataHora.substring(0, start);

			dateField.setText(date);

			int finish = dataHora.indexOf(" ", start + 4);

			if (finish > 0) {
				String time = dataHora.substring(start + 1, finish);

				timeField.setText(time);
			}
		}
	};

	/**
	 * Atualiza os componentes da tela referente aos ponteiros de armazenamento
	 */
	public void atualizaPonteiros(String pos) {

		// Looks the device up through the bound service on each call; without a match the three
		// fields keep their text.
		BleDevice bleDevice = this.gate.getBleDevice(bluetoothService);

		if (bleDevice != null) {

			// Shown in hex, so a count of 255 reads "ff".
			recordCountField.setText(Integer.toHexString(bleDevice.cpy_qteRegs));
			startStorageField.setText(Integer.toHexString(bleDevice.inicioRegistros));
			endStorageField.setText(Integer.toHexString(bleDevice.fimRegistros));
		}
	};

	@Override
	public void onPause() {
		
		String description = descriptionField.getText().toString(); 
				
		
		SQLiteDatabase db = null;

		try {

			// The current user and that user's phone id select which GateDevice row holds this
			// gate's manager description.
			User user = dbFacade.getUser(new Utils(getActivity()).getUserId());

			db = dbFacade.getWritableDatabase();
			// Gate and gate device are written in one transaction. If any step throws,
			// setTransactionSuccessful is skipped, endTransaction rolls both back and the
			// exception leaves onPause.
			db.beginTransaction();

			gate.setName(nameField.getText().toString().trim());
			gate.setDescription(description);

			GateDevice crb = dbFacade.getGateDevice(gate.getId(), user.getId(),user.getMyPhoneId(),db);

			dbFacade.persistGate(gate, false, db);
			
			// The same description text goes to the gate and to its device record.
			crb.setDescriptionManager(description);
			
			dbFacade.persistGateDevice(crb, false, db);

			db.setTransactionSuccessful();

		} finally {
			if (db != null) {
				db.endTransaction();
				db.close();
			}
		}		
		
		super.onPause();
	}

	@Override
	public void onDestroyView() {

		// Resets debugLista to 0 on the device, if one was set.
		if (bleDevice != null)
			bleDevice.debugLista = 0;

		try {
			dbFacade.close();
		} catch (Exception e) {
		}

		// Failures, such as a connection that is not bound, are ignored so that
		// super.onDestroyView still runs.
		try {
			getActivity().unbindService(serviceConnection);
		} catch (Exception e) {
		}

		super.onDestroyView();
	}

	/**
	 * Carrega o menu vinculado
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		// Clearing first leaves only this fragment's gate_device_crb items in the menu.
		menu.clear();
		inflater.inflate(R.menu.gate_device_crb, menu);

		super.onCreateOptionsMenu(menu, inflater);
	}

	/** CallBack quando o serviço é conectado */
	ServiceConnection serviceConnection = new TestesServiceConnection(this);
}
