/*
 * Handles the key button on HomeFragment. With no registered key, it shows a four-option dialog
 * whose choices NoLicenceDialogListener handles. With a key, it toggles find-me, first binding
 * BluetoothService when the fragment has no service yet.
 */
package com.gardera.MySafety;

import GalnoRa.GalnoRa;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ArrayAdapter;

import com.gardera.ineltec.services.BluetoothService;

import java.util.ArrayList;

class KeyButtonClickListener implements View.OnClickListener {

	final HomeFragment fragment;
	KeyButtonClickListener(HomeFragment homeFrag) {
		fragment = homeFrag;
	}
	@Override
	public void onClick(View v) {
		// A null key and a key whose address matches this fixed address, ignoring case, are both
		// treated as no key.
		if (GalnoRa.myKey == null || GalnoRa.myKey.deviceAddress.equalsIgnoreCase("00:00:00:00:00:00")) {
			ArrayList<String> opcoes = new ArrayList<String>();
			opcoes.add("Cadastrar MySafetyKey");
			opcoes.add("Adquirir produto");
			opcoes.add("Informações de utilização");
			opcoes.add("Voltar");
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(fragment.getActivity(),
					R.layout.dialog_no_licence, opcoes);
			AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
			builder.setTitle(R.string.dialog_t_no_mycrb);
			builder.setSingleChoiceItems(adapter, 0, new NoLicenceDialogListener(this));
			// The dialog is kept on the fragment so that NoLicenceDialogListener can dismiss it
			// after a choice.
			fragment.dialog = builder.create();
			fragment.dialog.show();
		} else {
			if (fragment.bluetoothService == null) {
				// Records pending action 1 before binding, since the toggle needs the service; the
				// flag value 1 passed to bindService is Context.BIND_AUTO_CREATE.
				fragment.pendingAction = 1;
				Intent bluetoothIntent = new Intent(fragment.getActivity(),
						BluetoothService.class);
				fragment.getActivity().bindService(bluetoothIntent,
						fragment.serviceConnection, 1);
			} else {
				fragment.toggleFindMe();
			}
		}
	}
	
}
