/*
 * Starts LockPatternActivity in create-pattern mode for a result; AppConfigActivity receives the
 * outcome in onActivityResult under request code Constants.REQ_CREATE_PATTERN.
 */
package com.gardera.MySafety;

import android.content.Intent;
import android.view.View;

import com.haibison.android.lockpattern.LockPatternActivity;
import com.gardera.ineltec.utils.Constants;

class LockPatternClickListener implements View.OnClickListener {
	final AppConfigActivity appConfigActivity;

	LockPatternClickListener(AppConfigActivity appConfigActivity) {
		this.appConfigActivity = appConfigActivity;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(LockPatternActivity.ACTION_CREATE_PATTERN, null, appConfigActivity, LockPatternActivity.class);
		appConfigActivity.startActivityForResult(intent, Constants.REQ_CREATE_PATTERN);
	}
}
