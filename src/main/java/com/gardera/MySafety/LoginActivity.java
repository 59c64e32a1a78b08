/*
 * Shows the login screen, prefilling email and password from the private MySafetyLogin
 * preferences, and wires the new-user button, the forgot link and the login button to listener
 * classes that are given this activity. Failed server replies come back through onErrorEvent. It
 * maps a JSON error code to a localized message, shows it in a dialog and logs the raw reply.
 */
package com.gardera.MySafety;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.gardera.ineltec.conn.CompleteAsyncTaskCallBack;
import com.gardera.ineltec.utils.Constants;

import org.json.JSONObject;

public class LoginActivity extends Activity {

	EditText emailField;
	EditText passwordField;

	String savedEmail;
	String savedPassword;

	SharedPreferences preferences;

	JSONObject response = null;

	CompleteAsyncTaskCallBack loginCallback = new LoginResultCallback(this);
	CompleteAsyncTaskCallBack signupCallback = new AuthResultCallback(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		emailField = (EditText) findViewById(R.id.emailLogin);
		passwordField = (EditText) findViewById(R.id.senhaLogin);

		preferences = getApplicationContext().getSharedPreferences(
                "MySafetyLogin", Context.MODE_PRIVATE);

		// Empty string is the default, so a missing key and a stored empty value both leave the
		// fields untouched below.
		savedEmail = preferences.getString("email", "");
		savedPassword = preferences.getString("senha", "");

		if (savedEmail.length() != 0) {
			emailField.setText(savedEmail);
			// The password is only restored when an email was saved too.
			if (savedPassword.length() != 0) {
				passwordField.setText(savedPassword);
			}

		}

		Button newUserButton = (Button) findViewById(R.id.novoUser);

		newUserButton.setOnClickListener(new OpenSignupClickListener(this));

		TextView forgot = (TextView) findViewById(R.id.forgot);

		// The string resource is parsed as HTML, and LinkMovementMethod makes any link it contains
		// tappable.
		forgot.setText(Html.fromHtml(getString(R.string.forgot)));

		forgot.setMovementMethod(LinkMovementMethod.getInstance());

		JSONObject loginParams = new JSONObject();

		Button loginButton = (Button) findViewById(R.id.login);

		// The listener receives this JSONObject, which is still empty at this point.
		loginButton.setOnClickListener(new LoginButtonClickListener(this, loginParams));

	}

	protected void onErrorEvent(String result, Exception e) {

		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setNeutralButton(R.string.btn_fechar, null);
		alert.setTitle(R.string.dialog_t_error);

		try {
			Constants.ErrorCodes errorCode = Constants.ErrorCodes.Unknown;

			// A reply that isn't JSON throws here and ends in the generic server-error message of
			// the catch.
			JSONObject error_response = new JSONObject(result);

			if (error_response.has("error")) {
				// valueOf throws for a code with no matching constant, which also lands in the
				// catch. A reply without an error key keeps Unknown and reaches the default
				// message. Example: {"error":"INVALID_USER_OR_PASSWORD"} selects
				// dialog_m_userpwd_incorrect.
				errorCode = Constants.ErrorCodes.valueOf(error_response.getString("error"));
			}

			switch (errorCode) {
			case CONSTRAINT_ERROR:
				alert.setMessage(R.string.err_existing_user);
				break;
			// No break: this case falls through and shares the license-server message.
			case ERROR_FROM_INELTEC_WEB_SERVICE:

			case INVALID_RESPONSE_FROM_INELTEC_SERVICE:
				alert.setMessage(R.string.err_license_server_out);
				break;
			case ConnectivityError:
				alert.setMessage(R.string.err_connectivity_issues);
				break;
			case InvalidWebResponseError:
				alert.setMessage(R.string.err_invalid_server_response);
				break;
			case INVALID_USER_OR_PASSWORD:
				alert.setMessage(R.string.dialog_m_userpwd_incorrect);
				break;
			default:
				alert.setMessage(R.string.err_contactando_servidor);
				break;
			}
		}

		catch (Exception e1) {
			alert.setMessage(R.string.err_server_error);
		}

		alert.show();

		Log.e("MySafety_WS", "Erro do servidor:" + result);

	}

}
