/*
 * Starts the expiry date update when the expiry field is touched, acting only when the touch is
 * released.
 */
package com.gardera.MySafety;

import android.view.MotionEvent;
import android.view.View;

class ExpireDateTouchListener implements View.OnTouchListener {
	final ProfileManagerDetailsFragment detailsFragment;

	ExpireDateTouchListener(ProfileManagerDetailsFragment fragment) {
		detailsFragment = fragment;
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean consumed;
		// Intercept the touch event only when the touch is released
		if (event.getAction() == MotionEvent.ACTION_UP) {
			detailsFragment.updateExpireDate();
			// Returning true consumes ACTION_UP so the view's own handling does not also run;
			// every other action passes through.
			consumed = true;
		} else {
			consumed = false;
		}
		return consumed;
	}
}
