/*
 * Handles the server reply after an access request was accepted or rejected. On success it removes
 * the request at the stored position, refreshes and rebuilds the adapter, and reloads requests. An
 * "error" key or an unparsable reply instead shows a generic connectivity error dialog.
 */
package com.gardera.MySafety;

import android.app.AlertDialog;

import com.gardera.ineltec.conn.CompleteAsyncTaskCallBack;

import org.json.JSONException;
import org.json.JSONObject;

class AuthorizationCallback implements CompleteAsyncTaskCallBack {
	final ManagePendingAuthorizationRequestFragment fragment;
	private final int position;
	AuthorizationCallback(ManagePendingAuthorizationRequestFragment parent, final int position) {
		fragment = parent;
		this.position = position;
	}
	@Override
	public void resultCallback(String result) {
		try {
			JSONObject json = new JSONObject(result);
			if(json.has("error")){
				onErrorCallback(result, null);
			} else {
				// The position is the index captured when the request dialog was opened, so this
				// assumes the list has not changed since then.
				fragment.requests.remove(position);
				fragment.adapter.notifyDataSetChanged();
				fragment.setupAdapter();
				fragment.reloadRequests();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			onErrorCallback(result, e);
		}
	}

	@Override
	public void onErrorCallback(String error, Exception e) {
		AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
		builder.setTitle(R.string.dialog_t_error);
		builder.setMessage(R.string.err_connectivity_issues);
		builder.setNeutralButton(R.string.btn_ok, null);
		builder.create().show();
	}
	@Override
	public void onDismisDialog(boolean isCancelled) {
	}
}
