/*
 * Handles the login button on LoginActivity. It normalises the e-mail and ignores the click when
 * either field is empty. When the saved "cadastrando" preference is set for the same e-mail, it
 * resumes the sign-up in CadastroActivity. Otherwise it adds the e-mail and the MD5 password hash
 * to the supplied credentials object, posts them to Constants.LOGIN and sends the reply to the
 * activity's signupCallback.
 */
package com.gardera.MySafety;

import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.gardera.ineltec.conn.WebServicesClient;
import com.gardera.ineltec.utils.Constants;
import com.gardera.ineltec.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

//lidando com o clique do botão de login
class LoginButtonClickListener implements View.OnClickListener {
	private final JSONObject credentials;
	final LoginActivity activity;
	LoginButtonClickListener(LoginActivity parent, final JSONObject newCredentials){
		this.activity = parent;
		credentials = newCredentials;
	}
	@Override
	public void onClick(View v) {
		try {
			// Writing the trimmed, lower-cased e-mail back into the field means later readers of
			// emailField, such as AuthResultCallback and ConfirmPhoneChangeListener, use the same
			// value sent here.
			activity.emailField
					.setText(activity.emailField.getText().toString().trim()
							.toLowerCase());
			String email = activity.emailField.getText().toString().trim()
					.toLowerCase();
			String senha = activity.passwordField.getText().toString();
			if (email.length() != 0 && senha.length() != 0) {
				if (activity.preferences.getBoolean("cadastrando", false)
						&& email.equalsIgnoreCase(activity.savedEmail)) {
					Intent intent = new Intent(activity, CadastroActivity.class);
					activity.startActivity(intent);
					activity.finish();
				} else {
					// The shared credentials object is changed in place, so repeated clicks
					// overwrite the same keys instead of adding new ones.
					credentials.put("email", email);
					credentials.put("password", Utils.MD5_Hash(senha));
					WebServicesClient conn = new WebServicesClient(activity,true, Constants.LOGIN, R.string.login);
					conn.setOnComplete(activity.signupCallback);
					conn.setPassword(Utils.MD5_Hash(senha));
					conn.setEmail(email);
					conn.execute(credentials.toString());
				}
			}
		} catch (JSONException e) {
			Log.e("MySafety_WS", "Erro no processo de login", e);
		}
	}
}
