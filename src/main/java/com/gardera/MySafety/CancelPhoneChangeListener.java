/*
 * Cancel button of the phone-change dialog raised by LoginResultCallback; declining to move the
 * account to this phone simply closes the login activity.
 */
package com.gardera.MySafety;

import android.content.DialogInterface;

class CancelPhoneChangeListener implements DialogInterface.OnClickListener {
	final LoginResultCallback parentCallback;
	CancelPhoneChangeListener(LoginResultCallback parent) {
		this.parentCallback = parent;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		parentCallback.activity.finish();
		
	}
}
