/*
 * Button handler that asks the protected-users fragment to show its activation dialog with true,
 * the counterpart of DeselectAllClickListener.
 */
package com.gardera.MySafety;

import android.view.View;

class SelectAllClickListener implements View.OnClickListener {
	final PanicMeusProtegidosFragment meusProtegidosFragment;

	SelectAllClickListener(PanicMeusProtegidosFragment fragment) {
		meusProtegidosFragment = fragment;
	}
	@Override
	public void onClick(View v) {
		meusProtegidosFragment.showActivationDialog(true);
	}
}
