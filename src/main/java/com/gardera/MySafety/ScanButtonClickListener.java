/*
 * Starts ScanActivity from MyCRBFragment to search for a key, filtered to device types 1 and 3.
 * The BLE info of the CRB device already linked to the fragment is excluded from the results. The
 * result returns to the fragment's onActivityResult with request code 1.
 */
package com.gardera.MySafety;

import android.content.Intent;
import android.view.View;

class ScanButtonClickListener implements View.OnClickListener {

	final MyCRBFragment fragment;
	ScanButtonClickListener(MyCRBFragment myCRBFragment) {
		this.fragment = myCRBFragment;
	}
	
	@Override
	public void onClick(View v) {
		// When isBluetooth40On() returns zero or less, the click does nothing.
		if(fragment.bluetoothService.isBluetooth40On() > 0){
			Intent scanIntent = new Intent(
					fragment.getActivity(),
					ScanActivity.class);
			scanIntent.putExtra(ScanActivity.FILTER_DEVTYPE_ATTR,
					new int[] {1, 3});
			scanIntent.putExtra(
					ScanActivity.SCAN_TITLE_ATTR,
					fragment.getString(R.string.safety_key_search));
			if(fragment.crbDevice != null &&
					!fragment.crbDevice.hasEmptyBleInfo()){
				scanIntent.putExtra(ScanActivity.ALREADY_ADDED_BLES_ATTR, 
						new String[] {fragment.crbDevice
						.getBleInfo()});
			}
			
			fragment.startActivityForResult(
					scanIntent, 1);
		}
		
	}

}
