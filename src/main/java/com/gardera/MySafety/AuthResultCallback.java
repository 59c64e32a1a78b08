/*
 * Receives the server reply to a login attempt from LoginActivity. A reply with an "error" key
 * shows an incorrect user or password dialog. Otherwise the returned "id" is appended to
 * Constants.GET_USER, and a second web request sent with the typed e-mail and the MD5 hash of the
 * typed password fetches the user's data for the activity's loginCallback.
 */
package com.gardera.MySafety;

import android.app.AlertDialog;
import android.util.Log;

import com.gardera.ineltec.conn.CompleteAsyncTaskCallBack;
import com.gardera.ineltec.conn.WebServicesClient;
import com.gardera.ineltec.utils.Constants;
import com.gardera.ineltec.utils.Utils;

import org.json.JSONObject;

//lidando com o resultado da autenticação do usuário
class AuthResultCallback implements CompleteAsyncTaskCallBack {
	final LoginActivity activity;
	AuthResultCallback(LoginActivity parent){
		activity = parent;
	}
	@Override
	public void resultCallback(String result) {
		try {
			JSONObject res = new JSONObject(result);
			if (res.has("error")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setNeutralButton(R.string.btn_fechar, null);
				builder.setTitle(R.string.dialog_t_error);
				builder.setMessage(R.string.incorrect_user_pass);
				builder.show();
			} else {
				WebServicesClient conn = new WebServicesClient(
						activity, false, Constants.GET_USER + res.getLong("id"),
						R.string.loading_user_data);
				conn.setPassword(Utils.MD5_Hash(activity.passwordField
						.getText().toString()));
				conn.setEmail(activity.emailField.getText().toString());
				conn.setOnComplete(activity.loginCallback);
				conn.execute();
			}

		} catch (Exception e) {
			Log.e("MySafety_WS", "Erro na autenticação", e);
			onErrorCallback(result, e);
		}
	}
	@Override
	public void onErrorCallback(String error, Exception e) {
		activity.onErrorEvent(error, e);
	}
	@Override
	public void onDismisDialog(boolean isCancelled) {
	}
}
