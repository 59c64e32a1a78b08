/*
 * Turns the server reply to a panic license association into dialogs and a list refresh. A reply
 * with an "error" key goes through onErrorCallback. Status "ok" starts a SyncUI run whose
 * SyncRefreshCallback refreshes the license list. Any other reply, or one that cannot be parsed,
 * shows the generic server error. onErrorCallback maps the error code to a specific message and
 * shows the dialog in every path, even when parsing fails.
 */
package com.gardera.MySafety;

import android.app.AlertDialog;
import android.util.Log;

import com.gardera.ineltec.conn.CompleteAsyncTaskCallBack;
import com.gardera.ineltec.utils.Constants;

import org.json.JSONException;
import org.json.JSONObject;

class AssociateLicenseCallback implements CompleteAsyncTaskCallBack {
	final PanicLicenseItemClickListener panel;

	AssociateLicenseCallback(PanicLicenseItemClickListener panel) {
		this.panel = panel;
	}

	@Override
	public void resultCallback(String result) {
		AlertDialog.Builder errDialog = new AlertDialog.Builder(panel.activity);
		errDialog.setTitle(R.string.err_associating_panic_license);
		errDialog.setNeutralButton(R.string.btn_ok, null);

		JSONObject jobj;
		try {
			jobj = new JSONObject(result);
			if (jobj.has("error")) {
				// The whole JSON text is passed so onErrorCallback can parse it again and choose
				// the message from the error code.
				onErrorCallback(jobj.toString(), null);
			} else if (jobj.getString("status").equals("ok")) {
				new SyncUI(panel.activity, new SyncRefreshCallback(this)).execute();
			} else {
				errDialog.setMessage(R.string.err_server_error);
				errDialog.create().show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			errDialog.setMessage(R.string.err_server_error);
			AlertDialog err = errDialog.create();
			err.show();
		}
	}

	@Override
	public void onErrorCallback(String errorMessage, Exception ex) {
		AlertDialog.Builder errDialog = new AlertDialog.Builder(panel.activity);
		errDialog.setTitle(R.string.err_associating_panic_license);
		try {
			JSONObject jobj = new JSONObject(errorMessage);
			errDialog.setNeutralButton(R.string.btn_ok, null);
			if (jobj.has("error")) {
				// valueOf throws IllegalArgumentException for a code that matches no enum
				// constant, and the broad catch turns it into the generic server error.
				String errorCode = "" + jobj.getString("error").trim();
				switch (Constants.ErrorCodes.valueOf(errorCode)) {
				case NO_AVAILABLE_PANIC_LICENSES:
					errDialog.setMessage(R.string.err_associating_license_no_license_available);
					break;
				case USER_NOT_FOUND:
					errDialog.setMessage(R.string.err_associating_license_no_user_found);
					break;
				case USER_ALREADY_HAS_LICENSE:
					errDialog.setMessage(R.string.err_associating_license_user_already_has_license);
					break;
				default:
					errDialog.setMessage(R.string.err_server_error);
					break;
				}
			}
		} catch (Exception ex2) {
			errDialog.setMessage(R.string.err_server_error);
			Log.e("MySafety_WS", "Error on Server");
		} finally {
			AlertDialog err = errDialog.create();
			err.show();
		}
	}

	@Override
	public void onDismisDialog(boolean response) {
	}

}
