/*
 * Broadcast receiver for MyCRBFragment that refreshes the shown CRB information on each new RSSI
 * broadcast, but only while the fragment's root view is enabled.
 */
package com.gardera.MySafety;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import GalnoRa.GalnoRa;

class CrbRssiReceiver extends BroadcastReceiver {
	final MyCRBFragment fragment;
	CrbRssiReceiver(MyCRBFragment myCRBFragment) {
		this.fragment = myCRBFragment;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(GalnoRa.ACTION_CRB_NEW_RSSI) && fragment.rootView.isEnabled()) {
			fragment.updateCRBInfo();
		}
	}
}
