/*
 * Dialog button handler that does nothing, so a press only closes the home screen's dialog.
 */
package com.gardera.MySafety;

import android.content.DialogInterface;

class HomeNoOpClickListener implements DialogInterface.OnClickListener {

	final HomeFragment fragment;
	HomeNoOpClickListener(HomeFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		//EMPTY ON PURPOSE...
	}
	
}
