package com.gardera.MySafety;

import android.content.DialogInterface;

class EmptyDialogClickListener implements DialogInterface.OnClickListener {

	final HomeFragment fragment;
	EmptyDialogClickListener(HomeFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		//EMPTY ON PURPOSE...
	}
	
}
