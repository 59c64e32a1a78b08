package com.gardera.MySafety;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.gardera.ineltec.db.DBFacade;
import com.gardera.ineltec.services.BluetoothService;
import com.gardera.ineltec.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	Host host;

	@Before
	public void setUp() throws Exception {
		host = new Host();
	}

	static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	LoginActivity typeLogin(String email, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.emailLogin)).setText(email);
		((EditText) login.findViewById(R.id.senhaLogin)).setText(password);
		login.findViewById(R.id.login).performClick();
		return login;
	}

	@Test
	public void loginStoresTheUserAndOpensTheMainScreen() throws Exception {
		long id = host.user("Ana Souza", "ana@example.com", "segredo");
		ParentActivity main = host.login("ana@example.com", "segredo");

		assertEquals(id, new Utils(main).getUserId());
		assertEquals("Ana Souza", new DBFacade(main).getUser(id).getName());
		assertTrue(main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof HomeFragment);
		assertNotNull(host.service(BluetoothService.class, null).galnoRa);
	}

	@Test
	public void theStartWithAUserOpensTheMainScreenWithItsDrawer() throws Exception {
		host.user("Ana Souza", "ana@example.com", "segredo");
		host.login("ana@example.com", "segredo");

		ParentActivity main = Robolectric.buildActivity(ParentActivity.class).setup().get();
		assertEquals(BluetoothService.class.getName(), shadowOf(host.app).peekNextStartedService().getComponent().getClassName());
		host.idle(0);
		assertFalse(main.isFinishing());
		assertTrue(main.findViewById(R.id.left_drawer).getParent() == main.findViewById(R.id.drawer_layout));
		assertTrue(main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof HomeFragment);
	}

	@Test
	public void aWrongPasswordShowsTheAppsMessage() throws Exception {
		host.user("Ana Souza", "ana@example.com", "segredo");
		LoginActivity login = typeLogin("ana@example.com", "errada");
		assertEquals(login.getString(R.string.dialog_m_userpwd_incorrect), message(host.dialog()));
		assertFalse(login.isFinishing());
		assertEquals(-1, new Utils(login).getUserId());
	}

	@Test
	public void continueMovesTheAccountToThisPhone() throws Exception {
		long id = host.server.addUser("Ana Souza", "ana@example.com", "52998224725", Utils.MD5_Hash("segredo"), "111111111111111");
		LoginActivity login = typeLogin("ana@example.com", "segredo");
		AlertDialog dialog = host.dialog();
		assertEquals(login.getString(R.string.dialog_m_change_phone), message(dialog));

		host.press(dialog, DialogInterface.BUTTON_POSITIVE);
		host.idleUntil(login::isFinishing);
		host.follow(login, ParentActivity.class);
		assertEquals(id, new Utils(login).getUserId());
		assertTrue(host.server.userDocument(id).toString().contains(Host.IMEI));
	}

	@Test
	public void cancelLeavesTheAccountOnTheOtherPhone() throws Exception {
		long id = host.server.addUser("Ana Souza", "ana@example.com", "52998224725", Utils.MD5_Hash("segredo"), "111111111111111");
		LoginActivity login = typeLogin("ana@example.com", "segredo");
		host.press(host.dialog(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(login.isFinishing());
		assertNull(shadowOf(login).getNextStartedActivity());
		assertEquals(-1, new Utils(login).getUserId());
		assertFalse(host.server.userDocument(id).toString().contains(Host.IMEI));
	}

	CadastroActivity signUpScreen() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.novoUser).performClick();
		return host.follow(login, CadastroActivity.class);
	}

	static void fill(CadastroActivity signUp, String name, String cpf, String email, String password, String confirmation) {
		signUp.nameField.setText(name);
		signUp.cpfField.setText(cpf);
		signUp.emailField.setText(email);
		signUp.passwordField.setText(password);
		signUp.confirmField.setText(confirmation);
		signUp.findViewById(R.id.validar).performClick();
	}

	@Test
	public void signUpWithAConfirmedEmailCreatesTheUserAndOpensTheMainScreen() throws Exception {
		host.server.addVendorAccount("bia@example.com", true);
		CadastroActivity signUp = signUpScreen();
		fill(signUp, "Bia Lima", "52998224725", "Bia@Example.com ", "segredo", "segredo");
		host.idleUntil(signUp::isFinishing);

		ParentActivity main = host.follow(signUp, ParentActivity.class);
		assertTrue(main.getIntent().getBooleanExtra("JUSTLOGGEDIN", false));
		long id = host.server.userId("bia@example.com");
		assertEquals(id, new Utils(main).getUserId());
		assertEquals(Utils.MD5_Hash("segredo"), new DBFacade(main).getUser(id).getPassword());
		assertTrue(host.server.userDocument(id).has("myPhone"));
	}

	@Test
	public void aNewSignUpCreatesTheVendorAccountAndResumesFromTheLoginScreen() throws Exception {
		CadastroActivity signUp = signUpScreen();
		fill(signUp, "Bia Lima", "52998224725", "bia@example.com", "segredo", "segredo");
		host.idleUntil(signUp::isFinishing);
		Intent link = shadowOf(signUp).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		// The user opens the link of the e-mail that confirms the account.
		new java.net.URL(link.getData().toString()).openStream().close();

		LoginActivity login = typeLogin("bia@example.com", "segredo");
		CadastroActivity resumed = host.follow(login, CadastroActivity.class);
		assertEquals("Bia Lima", resumed.nameField.getText().toString());
		resumed.findViewById(R.id.validar).performClick();
		host.idleUntil(resumed::isFinishing);
		host.follow(resumed, ParentActivity.class);
		assertEquals(host.server.userId("bia@example.com"), new Utils(login).getUserId());
	}

	@Test
	public void signUpAnswersEachAccountStateAndChecksItsFields() throws Exception {
		CadastroActivity signUp = signUpScreen();
		fill(signUp, "Bi", "52998224725", "bia@example.com", "segredo", "segredo");
		assertNotNull(signUp.nameField.getError());
		fill(signUp, "Bia Lima", "12345678900", "bia@example.com", "segredo", "segredo");
		assertNotNull(signUp.cpfField.getError());
		fill(signUp, "Bia Lima", "52998224725", "bia@", "segredo", "segredo");
		assertNotNull(signUp.emailField.getError());
		fill(signUp, "Bia Lima", "52998224725", "bia@example.com", "se", "se");
		assertNotNull(signUp.passwordField.getError());
		fill(signUp, "Bia Lima", "52998224725", "bia@example.com", "segredo", "outra");
		assertNotNull(signUp.confirmField.getError());
		assertFalse(signUp.progressDialog.isShowing());

		host.server.addVendorAccount("bia@example.com", false);
		fill(signUp, "Bia Lima", "52998224725", "bia@example.com", "segredo", "segredo");
		assertEquals("Acesse seu email e click no link de confirmação", message(host.dialog()));
		host.press(host.dialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(signUp.isFinishing());

		host.user("Bia Lima", "bia@example.com", "segredo");
		CadastroActivity again = signUpScreen();
		fill(again, "Bia Lima", "52998224725", "bia@example.com", "segredo", "segredo");
		assertEquals("Cadastro existente\nFaça Login", message(host.dialog()));
		host.press(host.dialog(), DialogInterface.BUTTON_POSITIVE);
		host.follow(again, LoginActivity.class);
	}
}
