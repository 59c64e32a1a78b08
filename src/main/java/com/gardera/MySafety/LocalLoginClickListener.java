/*
 * Checks the typed credentials against the locally stored user on LocalLoginActivity, with no
 * network call. The user is loaded by the id kept in Utils. The e-mail must match exactly and the
 * MD5 hash of the typed password must equal the stored password. On success the activity returns
 * RESULT_OK to its caller and finishes; otherwise an incorrect-credentials dialog is shown.
 */
package com.gardera.MySafety;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.Toast;

import com.gardera.ineltec.db.DBFacade;
import com.gardera.ineltec.utils.Utils;
import com.gardera.ineltec.vo.User;

//lidando com o clique do botão de login
class LocalLoginClickListener implements View.OnClickListener {
	
	final LocalLoginActivity activity;
	LocalLoginClickListener(LocalLoginActivity parent) {
		this.activity = parent;
	}
	@Override
	public void onClick(View v) {
		DBFacade db = null;
		try {
			db = new DBFacade(activity.getApplicationContext());
			User user = db.getUser(new Utils(activity.getApplicationContext()).getUserId());
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.dialg_t_login);
			builder.setMessage(R.string.dialog_m_userpwd_incorrect);
			builder.setNeutralButton(R.string.btn_ok, null);
			//email incorreto
			if (!user.getEmail().equals(activity.emailField.getText().toString())) {
				builder.create().show();
			//senha incorreta
			} else if (!user.getPassword().equals(Utils.MD5_Hash(activity.passwordField.getText().toString()))) {
				Toast.makeText(activity.getApplicationContext(), R.string.dialog_m_userpwd_incorrect, Toast.LENGTH_LONG).show();
				builder.create().show();
			//login correto
			} else {
				// retorna o resultado true para a activity chamadora, indicando que o login foi realizado com sucesso
				activity.setResult(Activity.RESULT_OK);
				activity.finish();
			}
		} finally {
			if(db != null) {
				db.close();
			}
		}
	}
}
