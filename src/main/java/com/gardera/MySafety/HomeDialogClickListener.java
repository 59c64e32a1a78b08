/*
 * Handles a choice in the home fragment's option dialog. Item 0 opens ProfileFragmentActivity and
 * items 1 and 2 open web pages in a browser. Every choice, including the last item, then dismisses
 * the dialog.
 */
package com.gardera.MySafety;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class HomeDialogClickListener implements DialogInterface.OnClickListener {

	final HomeFragment fragment;
	HomeDialogClickListener(HomeFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch(which) {
		case 0:
			// Sets the static ProfileFragmentActivity.inicio to 1 before launching;
			// NoLicenceDialogListener opens the same screen without setting it.
			ProfileFragmentActivity.inicio = 1;	
			fragment.startActivity(new Intent(fragment.getActivity(), ProfileFragmentActivity.class));
			break;
		case 1:
			fragment.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://vendor.example/my-safety/")));

			break;
		case 2:
			fragment.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://vendor.example/como-utilizar/")));
			break;
		}
		fragment.dialog.dismiss();
	}
	
}
