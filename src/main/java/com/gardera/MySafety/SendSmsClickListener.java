/*
 * Sends the command SMS from the phone-number dialog. An empty number shows a toast and leaves the
 * dialog open. Otherwise a JSON object holding the current time under "d" and the delete flag
 * under "a" is Base64-encoded and texted to the number, and then the dialog is dismissed.
 */
package com.gardera.MySafety;

import android.app.AlertDialog;
import android.telephony.SmsManager;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

class SendSmsClickListener implements View.OnClickListener {
	final SmsDialogShowListener smsShowListener;
	private final EditText phoneField;
	private final boolean deleteMode;
	private final AlertDialog dialog;

	SendSmsClickListener(SmsDialogShowListener smsShowListener, EditText phoneField, boolean deleteMode, AlertDialog dialog) {
		this.smsShowListener = smsShowListener;
		this.phoneField = phoneField;
		this.deleteMode = deleteMode;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		String number = phoneField.getText().toString();
		// Only an empty string is rejected; a number made only of spaces is still handed to
		// SmsManager.
		if ((number == null) || (number.isEmpty()) || (number.length() <= 0)) {
            Toast toast = Toast.makeText(smsShowListener.smsFragment.getActivity().getApplicationContext(),
                    R.string.invalid_number, Toast.LENGTH_SHORT);
            toast.show();
		} else {
			try {
				JSONObject obj = new JSONObject();
				obj.put("d", System.currentTimeMillis());
				obj.put("a", deleteMode);
				
				// getBytes uses the platform default charset, and Base64.DEFAULT adds a line break
				// at the end, which becomes part of the message text.
				String encodedStr = Base64.encodeToString(obj.toString().getBytes(), Base64.DEFAULT);
				SmsManager smsManager = SmsManager.getDefault();
				smsManager.sendTextMessage(number, null, encodedStr, null, null);
				
				dialog.dismiss();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

}
