/*
 * Starts a gate test from the TestesListaFragment form. Three check boxes choose time setting,
 * pointer read and discharge; these, the hexadecimal storage bounds and the typed date and time
 * are combined into a test code for GalnoRa.all.preparaTeste, whose returned device is kept on the
 * fragment. An AcionarPortao with testes set to the fragment then runs against the selected gate.
 */
package com.gardera.MySafety;

import GalnoRa.GalnoRa;

import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

class TestesStartClickListener implements View.OnClickListener {
	final TestesListaFragment testesFragment;

	TestesStartClickListener(TestesListaFragment testesFragment) {
		this.testesFragment = testesFragment;
	}

	@Override
	public void onClick(View v) {
		CheckBox ch = (CheckBox) testesFragment.rootView.findViewById(R.id.checkHorario);
		boolean horario = ch.isChecked();
		ch = (CheckBox) testesFragment.rootView.findViewById(R.id.checkPonteiros);
		boolean ponteiros = ch.isChecked();
		ch = (CheckBox) testesFragment.rootView.findViewById(R.id.checkDescarga);
		boolean descarga = ch.isChecked();

		// Nothing happens without a selected gate and a non-null GalnoRa.all.
		if (testesFragment.gate != null && GalnoRa.all != null) {
			Calendar c = null;
			// Worked codes: nothing ticked 3, time only 13, pointers 2, discharge 1 (also with
			// pointers), time and discharge 11.
			int teste = 3;

			if (horario || ponteiros || descarga) {
				int inicio = 0x0;
				int fim = 0x0;

				try {
					if (ponteiros || descarga) {
						// Storage bounds are read as hexadecimal: "1F" gives 31. Bad text throws,
						// is shown in the toast, and no test is sent.
						inicio = Integer.parseInt(testesFragment.startStorageField.getText().toString(), 16);
						fim = Integer.parseInt(testesFragment.endStorageField.getText().toString(), 16);

						teste = descarga ? 1 : 2;
					}

					SimpleDateFormat df = new SimpleDateFormat("dd.MM.yy HH:mm", Locale.getDefault());

					if (horario) {
						c = Calendar.getInstance();
						teste += 10;

						// With discharge the time stays the current moment; otherwise the two
						// fields are joined with a space and parsed with the dd.MM.yy HH:mm
						// pattern, and a parse error ends in the toast below.
						if (!descarga) {
							Date d = new Date();
							c.setTime(df.parse(testesFragment.dateField.getText().toString() + " " + testesFragment.timeField.getText().toString()));
						} else {
							c.setTime(c.getTime());
						}
					}

					testesFragment.bleDevice = GalnoRa.all.preparaTeste(testesFragment.gate.getBleInfo(), c, teste, inicio, fim);
				} catch (Exception e) {
					Log.e("MySafety_BT", e.toString());
					Toast.makeText(testesFragment.getActivity(), e.toString(), Toast.LENGTH_LONG).show();
					return;
				}
			} else {
				testesFragment.bleDevice = GalnoRa.all.preparaTeste(testesFragment.gate.getBleInfo(), null, 3, 0, 0);
			}

			AcionarPortao a = new AcionarPortao(testesFragment.getActivity(), null);
			a.testes = testesFragment.self;
			a.execute(testesFragment.gate);
		}
	}
}
