/*
 * Opens the sign-up screen CadastroActivity from the login screen and finishes LoginActivity, so
 * going back does not return to it.
 */
package com.gardera.MySafety;

import android.content.Intent;
import android.view.View;

//lidando com o clique do botão de registro
class OpenSignupClickListener implements View.OnClickListener {
	final LoginActivity activity;
	OpenSignupClickListener(LoginActivity parent){
		this.activity = parent;
	}
	@Override
	public void onClick(View v) {
		Intent intent = new Intent(activity, CadastroActivity.class);
		activity.startActivity(intent);
		activity.finish();
	}
}
