/*
 * Shows the local login layout, keeps the email and password fields, and passes the login button's
 * clicks to LocalLoginClickListener, which receives this activity.
 */
package com.gardera.MySafety;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

public class LocalLoginActivity extends Activity {

	EditText emailField;
	EditText passwordField;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_local_login);
		this.emailField = (EditText)findViewById(R.id.emailLogin);
		this.passwordField = (EditText)findViewById(R.id.senhaLogin);

		Button btnLogin = (Button)findViewById(R.id.login);
		
		btnLogin.setOnClickListener(new LocalLoginClickListener(this));
	}
}
