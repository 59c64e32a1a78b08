/*
 * Handles a choice in the no-key dialog built by KeyButtonClickListener. Item 0 opens
 * ProfileFragmentActivity and items 1 and 2 open web pages. The Voltar item at position 3 only
 * closes the dialog.
 */
package com.gardera.MySafety;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class NoLicenceDialogListener implements DialogInterface.OnClickListener {
	final KeyButtonClickListener parentListener;
	
	NoLicenceDialogListener(KeyButtonClickListener parent) {
		this.parentListener = parent;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch(which) {
		case 0:
			parentListener.fragment.startActivity(new Intent(parentListener
					.fragment.getActivity(),
					ProfileFragmentActivity.class));
			
			break;
		case 1:
			parentListener.fragment
					.startActivity(new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("http://vendor.example/my_safety/")));

			break;
		case 2:
			parentListener.fragment.startActivity(new Intent(
					Intent.ACTION_VIEW, Uri
							.parse("http://vendor.example/como-utilizar/")));
			break;
		}
		// The dialog is reached through the fragment field that KeyButtonClickListener set when
		// showing it.
		parentListener.fragment.dialog.dismiss();
	}
}
