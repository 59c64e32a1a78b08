/*
 * OK button of the rejection comment dialog. It copies the typed comment into the fragment's
 * unusedText field. It then asks the fragment, reached through three parent links, to send a
 * REJECTED update with the request id, the list position and that comment, using -1 where
 * AcceptAccessListener passes a profile id.
 */
package com.gardera.MySafety;

import android.content.DialogInterface;
import android.widget.EditText;

import org.json.JSONException;
import org.json.JSONObject;

class RejectCommentListener implements DialogInterface.OnClickListener {

	final RejectAccessListener parentListener;
	private final EditText commentInput;
	private final JSONObject requestJson;
	private final int index;
	RejectCommentListener(RejectAccessListener parent,
			final EditText commentInput, final JSONObject request, final int position) {
		this.parentListener = parent;
		this.commentInput = commentInput;
		this.requestJson = request;
		this.index = position;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		parentListener.parentListener.parentListener.fragment.unusedText = 
				commentInput.getText().toString();
		try {
			parentListener.parentListener.parentListener.fragment.sendRequestUpdate(
					ManagePendingAuthorizationRequestFragment.AuthorizationState.REJECTED, requestJson.getInt("id"),index,
					-1,parentListener.parentListener.parentListener.fragment.unusedText);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
