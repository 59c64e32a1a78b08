/*
 * Runs sign-up in steps. validateAndSave checks the fields and stores them with the cadastrando
 * flag; when online, registerUser starts VerifyStatusTask on a new thread, and confirmRegistration
 * later starts CreateUserTask. The server's answer comes back through resultCallback, which builds
 * the local user and starts SyncUI, or through onErrorCallback, which shows a dialog.
 * callbackState gates resultCallback, and progressDialog is shared by both background steps.
 */
package com.gardera.MySafety;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.gardera.ineltec.conn.CompleteAsyncTaskCallBack;
import com.gardera.ineltec.utils.Constants;
import com.gardera.ineltec.utils.Utils;
import com.gardera.ineltec.vo.User;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cadastro de novo usuário: valida os campos, consulta a situação do e-mail na loja
 * (VerifyStatusTask) e, quando liberado, cria o usuário no servidor MySafety e faz a primeira
 * sincronização. Os campos ficam salvos em "MySafetyLogin" até o cadastro terminar.
 */
public class CadastroActivity extends Activity implements CompleteAsyncTaskCallBack {

	EditText nameField;
	EditText cpfField;
	EditText emailField;
	EditText passwordField;
	EditText confirmField;

	SharedPreferences.Editor prefsEditor;
	ProgressDialog progressDialog;
	User user = new User();
	/**
	 * Only the value 1 lets resultCallback act. Both callbacks reset it to 0, so a repeated or
	 * late answer is ignored.
	 */
	int callbackState = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cadastro);
		setTitle(R.string.title_activity_cadastro);

		nameField = (EditText) findViewById(R.id.nome);
		cpfField = (EditText) findViewById(R.id.cpf);
		emailField = (EditText) findViewById(R.id.email);
		passwordField = (EditText) findViewById(R.id.senha);
		confirmField = (EditText) findViewById(R.id.corfimaSenha);
		// The same listener types go on all five fields, so focus changes and keyboard actions
		// behave alike in each.
		for (EditText field : new EditText[] { nameField, cpfField, emailField, passwordField, confirmField }) {
			field.setOnFocusChangeListener(new CadastroFocusListener(this));
			field.setOnEditorActionListener(new CadastroEditorActionListener(this));
		}
		((Button) findViewById(R.id.validar)).setOnClickListener(new CadastroClickListener(this));

		SharedPreferences prefs = getSharedPreferences("MySafetyLogin", Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		// Um cadastro não terminado volta com os dados já digitados
		if (prefs.getBoolean("cadastrando", false)) {
			nameField.setText(prefs.getString("nome", ""));
			cpfField.setText(prefs.getString("cpf", ""));
			emailField.setText(prefs.getString("email", ""));
			passwordField.setText(prefs.getString("senha", ""));
			// The confirmation field is refilled from the saved password, so a resumed sign-up
			// passes the equality check without retyping.
			confirmField.setText(prefs.getString("senha", ""));
		}

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.connecting));
		// Not cancelable, so the back key cannot hide it while a background task runs.
		progressDialog.setCancelable(false);
	}

	void validateAndSave() {
		Utils utils = new Utils(this);
		String email = emailField.getText().toString().trim().toLowerCase();
		emailField.setText(email);
		String senha = passwordField.getText().toString();

		// No error is set here for name or CPF; the Utils checks receive the fields themselves.
		// Checks stop at the first failure, so each click shows at most one field error.
		if (!utils.isValidName(nameField) || !utils.isValidCPF(cpfField))
			return;
		if (!utils.isValidEmail(email)) {
			emailField.setError(getString(R.string.invalid_email));
			return;
		}
		// Three characters is the shortest password accepted: "se" is refused and "seg" passes.
		if (senha.length() < 3) {
			passwordField.setError(getString(R.string.password_must_contain_min_3_chars));
			return;
		}
		if (!senha.equals(confirmField.getText().toString())) {
			confirmField.setError(getString(R.string.pass_and_confirm_pass_different));
			return;
		}

		user.setName(nameField.getText().toString().trim());
		user.setCpf(cpfField.getText().toString().trim());
		user.setEmail(email);
		prefsEditor.putString("nome", user.getName());
		prefsEditor.putString("cpf", user.getCpf());
		prefsEditor.putString("email", email);
		prefsEditor.putString("senha", senha);
		// Saved before the connection check, so a failed or abandoned attempt restores these
		// values in onCreate. The password is kept as typed.
		prefsEditor.putBoolean("cadastrando", true);
		prefsEditor.apply();

		hideSoftKeyboard();
		if (!utils.hasInternetConnection()) {
			AlertDialog.Builder dialogo = new AlertDialog.Builder(this);
			dialogo.setTitle(R.string.form_validation_title);
			dialogo.setMessage(R.string.no_internet_connection);
			dialogo.setPositiveButton(R.string.btn_ok, new CadastroRetryListener(this));
			dialogo.setNegativeButton(R.string.btn_cancelar, new CadastroNoOpListener(this));
			dialogo.create().show();
			return;
		}
		progressDialog.show();
		registerUser();
	}

	void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
	}

	void registerUser() {
		// Runs off the UI thread, while the dialog shown by validateAndSave stays up.
		new Thread(new VerifyStatusTask(this)).start();
	}

	void confirmRegistration(boolean openLink) {
		progressDialog.show();
		new Thread(new CreateUserTask(this, openLink)).start();
	}

	/**
	 * Resposta do /createUser: cria os dados iniciais do usuário no aparelho e faz a primeira
	 * sincronização.
	 */
	@Override
	public void resultCallback(String result) {
		if (callbackState != 1)
			return;
		callbackState = 0;
		// A reply without a numeric id goes to onErrorCallback with the raw text, which then picks
		// its message by the error codes that text contains.
		try {
			user.setId(new JSONObject(result).getLong("id"));
		} catch (JSONException e) {
			onErrorCallback(result, e);
			return;
		}
		Utils utils = new Utils(getApplicationContext());
		// The local user data and the alarm are created before SyncUI starts, so both exist when
		// the first sync begins.
		utils.createInitialUserData(user);
		utils.registerAlarm();
		new SyncUI(this, new CadastroSyncCallback(this)).execute();
	}

	@Override
	public void onErrorCallback(String error, Exception e) {
		callbackState = 0;
		AlertDialog.Builder dialogo = new AlertDialog.Builder(this);
		dialogo.setTitle(R.string.dialog_t_error);
		// Matched by substring. A reply containing CONSTRAINT_ERROR offers the login screen;
		// ConnectivityError and anything else get a single OK button.
		if (error.contains(Constants.ErrorCodes.CONSTRAINT_ERROR.name())) {
			dialogo.setMessage(R.string.err_user_already_exist_on_server);
			dialogo.setPositiveButton(R.string.btn_ok, new CadastroLoginRedirectListener(this));
			dialogo.setNegativeButton(R.string.btn_cancelar, new CadastroDismissListener(this));
		} else {
			if (error.contains(Constants.ErrorCodes.ConnectivityError.name()))
				dialogo.setMessage(R.string.err_connectivity_issues);
			else
				dialogo.setMessage(R.string.err_server_error);
			dialogo.setPositiveButton(R.string.btn_ok, new CadastroDismissListener(this));
		}
		dialogo.create().show();
	}

	@Override
	public void onDismisDialog(boolean userCancel) {
	}
}
