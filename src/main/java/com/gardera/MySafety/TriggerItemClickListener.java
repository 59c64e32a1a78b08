/*
 * Handles a tap on a panic trigger by asking the user to confirm its removal. The tapped trigger
 * is read from the fragment's adapter and handed to RemoveTriggerConfirmListener for Yes. No goes
 * to RemoveTriggerCancelListener, which does nothing.
 */
package com.gardera.MySafety;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

import com.gardera.ineltec.vo.PanicTrigger;

class TriggerItemClickListener implements AdapterView.OnItemClickListener {
	final PanicMeusProtetoresFragment protetoresFragment;

	TriggerItemClickListener(PanicMeusProtetoresFragment fragment) {
		protetoresFragment = fragment;
	}
	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(
				protetoresFragment.getActivity());
		alertDialog.setTitle(R.string.remove_trigger);
		alertDialog.setMessage(R.string.dialog_m_remove_trigger);
		// The trigger is captured at tap time, so Yes removes the tapped item even if the
		// adapter's positions change before the user answers.
		final PanicTrigger trigger = (PanicTrigger) protetoresFragment.panicConfigsAdapter.getItem(position);
		
		// Setting Positive "Yes" Button
		alertDialog.setPositiveButton(R.string.yes, new RemoveTriggerConfirmListener(this, trigger));
		// Setting Negative "NO" Button
		alertDialog.setNegativeButton(R.string.no, new RemoveTriggerCancelListener(this));
		// Showing Alert Message
		alertDialog.create().show();
	}
	
}
