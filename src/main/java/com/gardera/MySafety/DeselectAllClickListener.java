/*
 * Button handler that asks the protected-users fragment to show its activation dialog with false,
 * the counterpart of SelectAllClickListener.
 */
package com.gardera.MySafety;

import android.view.View;

class DeselectAllClickListener implements View.OnClickListener {
	final PanicMeusProtegidosFragment protegidosFragment;

	DeselectAllClickListener(PanicMeusProtegidosFragment fragment) {
		protegidosFragment = fragment;
	}
	@Override
	public void onClick(View v) {
		protegidosFragment.showActivationDialog(false);
	}
}
