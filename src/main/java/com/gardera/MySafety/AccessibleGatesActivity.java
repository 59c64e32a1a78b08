/*
 * Shows the gate management screen by placing an access gates fragment in the content frame; the
 * home button finishes the activity.
 */
package com.gardera.MySafety;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;

public class AccessibleGatesActivity extends FragmentActivity {

	private AccessGatesFragment gatesFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.gate);
		this.setResult(Activity.RESULT_OK);
		this.setTitle(R.string.manage_gates);
		gatesFragment = new AccessGatesFragment();
		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		// Uses replace rather than add, so the frame holds only this fragment even when onCreate
		// runs again.
		fragmentTransaction.replace(R.id.content_frame, gatesFragment);
		fragmentTransaction.commit();
		this.getActionBar().setDisplayHomeAsUpEnabled(true);
		this.getActionBar().setHomeButtonEnabled(true);

	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}
}
