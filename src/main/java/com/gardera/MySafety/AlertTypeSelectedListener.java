/*
 * Reacts to a choice in the alert-type spinner of MyCRBFragment by mapping the position onto a
 * User.CRBSignal value. Only when that value differs from the previous one is the user persisted
 * and the value's name handed to the fragment's pending action 2.
 */
package com.gardera.MySafety;

import android.view.View;
import android.widget.AdapterView;

import com.gardera.ineltec.vo.User;

class AlertTypeSelectedListener implements AdapterView.OnItemSelectedListener {

	final MyCRBFragment fragment;
	AlertTypeSelectedListener(MyCRBFragment parent){
		this.fragment = parent;
	}
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		User.CRBSignal currentAlertPreference = fragment.user.getAlertType();
		// Positions 0 to 3 map in order to None, Phone, CRB and Both; any other position leaves
		// the type unchanged, so nothing is saved.
		switch(position) {
		case 0:
			fragment.user.setAlertType(User.CRBSignal.None);
			break;
		case 1:
			fragment.user.setAlertType(User.CRBSignal.Phone);
			break;
		case 2:
			fragment.user.setAlertType(User.CRBSignal.CRB);
			break;
		case 3:
			fragment.user.setAlertType(User.CRBSignal.Both);
			break;
		}
		if(!currentAlertPreference.equals(fragment.user.getAlertType())) {
			//persiste o usuário com o novo tipo de alerta
			fragment.dbFacade.persistUser(fragment.user, false);
			fragment.executePendingAction(2, fragment.user.getAlertType().name());
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}
}
