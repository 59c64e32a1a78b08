/*
 * Shows and edits the gate returned by GateViewActivity.getCurrentGate: its name, Bluetooth id,
 * description and activation code. onCreateView fills the fields and opens a DBFacade. It wires
 * the code and trigger buttons to listeners that get this fragment, and binds BluetoothService
 * through GateDetailsServiceConnection. onPause saves the name and description to the gate, and
 * the same description to the user's gate device, in one transaction. onDestroyView closes the
 * facade and unbinds.
 */
package com.gardera.MySafety;

import android.app.Fragment;
import android.content.Context;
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

public class GateDetailsFragment
extends Fragment
{
	public Gate gate;

	private View rootView;

	private EditText nameEdit;
	private EditText descriptionEdit;

	BluetoothService bluetoothService;
	DBFacade dbFacade;
	ServiceConnection serviceConnection =
			new GateDetailsServiceConnection(GateDetailsFragment.this);

	@Override
	public View onCreateView(LayoutInflater inflater,
							 ViewGroup container, Bundle savedInstanceState)
	{
		rootView =
				inflater.inflate(R.layout.frag_gate_details,
								 container,
								 false);

		gate = GateViewActivity.getCurrentGate();

		nameEdit = (EditText) rootView.findViewById(R.id.tvName);
		nameEdit.setText(gate.getName());

		TextView bleView = (TextView) rootView.findViewById(R.id.tvBleInfo);
		bleView.setText("Ble Id: " + gate.getBleInfo());

		descriptionEdit =
				(EditText) rootView.findViewById(R.id.tvDesc);
		descriptionEdit.setText(gate.getDescription());

		dbFacade = new DBFacade(getActivity());
		// Needs rootView and gate set above, since it reads the gate and writes into the inflated
		// view.
		showActivationCode();

		Button geraCodAtiv = (Button) rootView.findViewById(R.id.btnCode);
		geraCodAtiv.setOnClickListener(new ActivationCodeClickListener(GateDetailsFragment.this));

		Intent it =
				new Intent(getActivity(), BluetoothService.class);

		getActivity().bindService(it,
								  serviceConnection,
								  Context.BIND_AUTO_CREATE);


		Button gateTrigger = (Button) rootView.findViewById(R.id.gateTrigger);
		gateTrigger.setOnClickListener(new GateDetailsOpenListener(GateDetailsFragment.this));



		return rootView;
	} //onCreateView

	@Override
	public void onPause()
	{

		SQLiteDatabase db =
				null;

		String description = descriptionEdit.getText().toString();

		try
		{
			User user = dbFacade.getUser(new Utils(getActivity()).getUserId());

			db = dbFacade.getWritableDatabase();

			// The gate and the gate device are saved in one transaction on this connection, so
			// both changes land together or neither does.
			db.beginTransaction();

			gate.setName(nameEdit.getText().toString().trim());
			gate.setDescription(description);


			// The gate device is looked up by gate id, user id and the user's phone id, with the
			// last two read from this user.
			GateDevice gateDevice =
					dbFacade.getGateDevice(gate.getId(),
										   user.getId(),
										   user.getMyPhoneId(),
										   db);
			dbFacade.persistGate(gate, false, db);

			gateDevice.setDescriptionManager(description);

			dbFacade.persistGateDevice(gateDevice, false, db);

			db.setTransactionSuccessful();
		}
		finally
		{
			// endTransaction without setTransactionSuccessful rolls both writes back, so an
			// exception above leaves the stored rows unchanged.
			if (db != null)
			{
				db.endTransaction();
				db.close();

			}
		}

		super.onPause();
	}

	@Override
	public void onDestroyView()
	{
		// Close and unbind failures are ignored so that super.onDestroyView is still reached.
		try
		{
			dbFacade.close();
		}
		catch (Exception e)
		{}

		try
		{
			getActivity().unbindService(serviceConnection);
		}
		catch (Exception e)
		{
		}

		super.onDestroyView();
	}

	/**
	 * Chooses the label in this order. No code shows code_not_generated. An expiry later than now
	 * shows the code through convertTo4Digits. A past nonzero expiry shows expired_access_code. An
	 * expiry of zero keeps code_not_generated.
	 */
	void showActivationCode()
	{
		String code = getActivity().getString(R.string.code_not_generated);
		Integer idCode = gate.getCurrentActivationCode();

		if (idCode != null)
		{
			if (gate.getActivationCodeExpireDate() > System.currentTimeMillis())
			{
				code = Utils.convertTo4Digits(idCode);
			}
			else if (gate.getActivationCodeExpireDate() != 0)
			{
				code = getActivity().getString(R.string.expired_access_code);
			}
		}

		TextView codAtiv = (TextView) rootView.findViewById(R.id.tvCodAtiv);
		codAtiv.setText(code);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		menu.clear();
		inflater.inflate(R.menu.gate_device_crb, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

}
