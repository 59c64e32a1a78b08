/*
 * Handles the accept button of the access-request dialog. It reads the access profile stored under
 * Constants.NAME_PROFILE_ALL_ALLOWED. It then asks the fragment, reached through
 * AccessRequestClickListener and PendingRequestsAdapter, to send an ACCEPTED update with the
 * request id, the list position, that profile's id and an empty comment.
 */
package com.gardera.MySafety;

import android.content.DialogInterface;

import com.gardera.ineltec.db.DBFacade;
import com.gardera.ineltec.utils.Constants;
import com.gardera.ineltec.vo.AccessProfile;

import org.json.JSONException;
import org.json.JSONObject;

class AcceptAccessListener implements DialogInterface.OnClickListener {
	final AccessRequestClickListener parentListener;
	private final JSONObject requestJson;
	private final int index;
	AcceptAccessListener(AccessRequestClickListener parent, final JSONObject request, final int position) {
		this.parentListener  = parent;
		this.requestJson = request;
		this.index = position;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		DBFacade db = null;
		try {
			db = new DBFacade(parentListener.parentListener.fragment.getActivity());
			AccessProfile prof = db.getAccessProfileByName(Constants.NAME_PROFILE_ALL_ALLOWED);
			parentListener.parentListener.fragment.sendRequestUpdate(
					ManagePendingAuthorizationRequestFragment.AuthorizationState.ACCEPTED, requestJson.getInt("id"),
					index, prof.getId(), "");
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			if(db != null) {
				db.close();
			}
		}
	}
}
