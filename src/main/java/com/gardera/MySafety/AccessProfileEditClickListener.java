/*
 * Handles clicks in AccessProfileManagerFragment's profile list: it rebuilds an AccessProfile from
 * the clicked row of the fragment's adapter and starts AccessProfileFragment with that profile's
 * id.
 */
package com.gardera.MySafety;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;

import com.gardera.ineltec.vo.AccessProfile;

class AccessProfileEditClickListener implements AdapterView.OnItemClickListener {
	final AccessProfileManagerFragment accessProfileManagerFragment;

	AccessProfileEditClickListener(AccessProfileManagerFragment accessProfileManagerFragment) {
		this.accessProfileManagerFragment = accessProfileManagerFragment;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The cast assumes the adapter's getItem returns a Cursor already moved to the clicked
		// position.
		Cursor c = (Cursor) accessProfileManagerFragment.adapter.getItem(position);
		AccessProfile oldProfile = new AccessProfile(c);

		// The fragment is used as the Intent's Context, so this type must be a Context.
		Intent it = new Intent(accessProfileManagerFragment, AccessProfileFragment.class);
		// Only the clicked profile's id is passed, under the key "access".
		it.putExtra("access", oldProfile.getId());
		accessProfileManagerFragment.startActivity(it);
	}
}
