/*
 * Reject button of the access-request dialog. Instead of sending the rejection at once, it opens a
 * second dialog with a free-text field. It passes that field, the request JSON and the list
 * position to RejectCommentListener, which sends the update when OK is pressed. Leaving this
 * dialog without OK sends nothing.
 */
package com.gardera.MySafety;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import org.json.JSONObject;

//lida com o fato da negação do acesso ter sido escolhida
class RejectAccessListener implements DialogInterface.OnClickListener {
	final AccessRequestClickListener parentListener;
	private final JSONObject requestJson;
	private final int index;
	RejectAccessListener(AccessRequestClickListener parent, final JSONObject request, final int position) {
		this.parentListener = parent;
		this.requestJson = request;
		this.index = position;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(parentListener.
				parentListener.fragment.getActivity());
		dialogBuilder.setTitle(R.string.dialog_t_comment);
		final EditText comment = new EditText(parentListener.
				parentListener.fragment.getActivity());
		dialogBuilder.setView(comment);
		dialogBuilder.setPositiveButton(R.string.btn_ok, new RejectCommentListener(this,
				comment, this.requestJson, this.index));
		dialogBuilder.create().show();
	}

}
