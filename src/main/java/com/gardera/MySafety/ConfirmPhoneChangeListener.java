/*
 * Confirm button of the phone-change dialog that LoginResultCallback shows when the registered
 * phone's IMEI differs from this one. It posts this phone's IMEI, Bluetooth info, Android release
 * and model, with the user id from the login reply, to Constants.CHANGE_PHONE using the typed
 * credentials. The reply goes back to the activity's loginCallback, so login is evaluated again.
 */
package com.gardera.MySafety;

import android.content.DialogInterface;
import android.os.Build;
import android.util.Log;

import com.gardera.ineltec.conn.WebServicesClient;
import com.gardera.ineltec.utils.Constants;
import com.gardera.ineltec.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

class ConfirmPhoneChangeListener implements DialogInterface.OnClickListener {
	final LoginResultCallback parentCallback;
	ConfirmPhoneChangeListener(LoginResultCallback parent) {
		this.parentCallback = parent;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// fazendo a troca do celular no WS
		try {
			WebServicesClient conn = new WebServicesClient(
					parentCallback.activity, true, Constants.CHANGE_PHONE,
					R.string.loading_user_data);
			conn.setPassword(Utils.MD5_Hash(parentCallback.activity.passwordField
					.getText().toString()));
			conn.setEmail(parentCallback.activity.emailField.getText().toString());
			conn.setOnComplete(parentCallback.activity.loginCallback);
			JSONObject obj = new JSONObject();

			// Relies on activity.response having been set by LoginResultCallback before the dialog
			// was shown; a missing "id" ends in the catch below.
			obj.put("userId", parentCallback.activity.response.getLong("id"));
			obj.put("newPhoneImei",Utils.imeiGetter(parentCallback.activity.getApplicationContext()));
			obj.put("newPhoneBleInfo", Utils.btGetter());
			obj.put("newAndroidVersion", Build.VERSION.RELEASE);
			obj.put("newPhoneModel", Utils.getDeviceName());			
			conn.execute(obj.toString());
			Utils utils = new Utils(parentCallback.activity.getApplicationContext());
			utils.registerAlarm();
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e("MySafety_WS", "Erro trocando celular", e);
			parentCallback.onErrorCallback("Json error", e);
		}
	}
}
