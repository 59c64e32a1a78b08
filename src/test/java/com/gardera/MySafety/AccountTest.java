/*
 * Robolectric tests that drive the real login, sign-up, lock, sync, profile, settings and drawer
 * screens. Each test builds its state through the Host rule: host.server holds remote users,
 * licences and vendor accounts, and host.user and host.login set up a logged-in phone.
 * host.dialog, host.press, host.follow and host.idleUntil read dialogs, press their buttons, pick
 * up started activities and wait for background work. Tests then compare the phone's DBFacade and
 * Utils state with host.server.userDocument.
 */
package com.gardera.MySafety;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gardera.ineltec.db.DBFacade;
import com.gardera.ineltec.services.BluetoothService;
import com.gardera.ineltec.utils.Utils;
import com.gardera.ineltec.vo.Holiday;
import com.gardera.ineltec.vo.User;
import com.haibison.android.lockpattern.LockPatternActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * JUnit makes a new test instance for each test, so each test gets a fresh Host and server
	 * data does not carry over between tests.
	 */
	@Rule
	public final Host host = new Host();

	/**
	 * Reads a shown AlertDialog's message through its Robolectric shadow, for comparison with
	 * string resources.
	 */
	static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	/**
	 * Besides the stored id and the local user row, a login must leave HomeFragment in
	 * content_frame and a non-null galnoRa in BluetoothService.
	 */
	@Test
	public void loginStoresTheUserAndOpensTheMainScreen() throws Exception {
		long id = host.user("Ana Souza", "ana@example.com", "segredo");
		ParentActivity main = host.login("ana@example.com", "segredo");

		assertEquals(id, new Utils(main).getUserId());
		assertEquals("Ana Souza", new DBFacade(main).getUser(id).getName());
		assertTrue(main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof HomeFragment);
		assertNotNull(host.service(BluetoothService.class, null).galnoRa);
	}

	/**
	 * A later ParentActivity start with a stored user must start BluetoothService. After idle(0)
	 * runs the queued tasks, it must show the drawer inside drawer_layout without finishing.
	 */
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

	/**
	 * A wrong password keeps the login screen open and stores no user, which getUserId reports as
	 * -1.
	 */
	@Test
	public void aWrongPasswordShowsTheAppsMessage() throws Exception {
		host.user("Ana Souza", "ana@example.com", "segredo");
		LoginActivity login = host.typeLogin("ana@example.com", "errada");
		assertEquals(login.getString(R.string.dialog_m_userpwd_incorrect), message(host.dialog()));
		assertFalse(login.isFinishing());
		assertEquals(-1, new Utils(login).getUserId());
	}

	/**
	 * The server account is tied to an IMEI other than Host.IMEI, so login asks to change phone.
	 * The positive button must move the account, which shows as Host.IMEI in the server's user
	 * document.
	 */
	@Test
	public void continueMovesTheAccountToThisPhone() throws Exception {
		long id = host.server.addUser("Ana Souza", "ana@example.com", "52998224725", Utils.MD5_Hash("segredo"), "111111111111111");
		LoginActivity login = host.typeLogin("ana@example.com", "segredo");
		AlertDialog dialog = host.dialog();
		assertEquals(login.getString(R.string.dialog_m_change_phone), message(dialog));

		host.press(dialog, DialogInterface.BUTTON_POSITIVE);
		host.idleUntil(login::isFinishing);
		host.follow(login, ParentActivity.class);
		assertEquals(id, new Utils(login).getUserId());
		assertTrue(host.server.userDocument(id).toString().contains(Host.IMEI));
	}

	/**
	 * The negative button closes the login screen without starting anything, and leaves both the
	 * phone and the server account unchanged.
	 */
	@Test
	public void cancelLeavesTheAccountOnTheOtherPhone() throws Exception {
		long id = host.server.addUser("Ana Souza", "ana@example.com", "52998224725", Utils.MD5_Hash("segredo"), "111111111111111");
		LoginActivity login = host.typeLogin("ana@example.com", "segredo");
		host.press(host.dialog(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(login.isFinishing());
		assertNull(shadowOf(login).getNextStartedActivity());
		assertEquals(-1, new Utils(login).getUserId());
		assertFalse(host.server.userDocument(id).toString().contains(Host.IMEI));
	}

	/**
	 * Reaches sign-up the way a user does, through the login screen's novoUser button.
	 */
	CadastroActivity signUpScreen() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.novoUser).performClick();
		return host.follow(login, CadastroActivity.class);
	}

	/**
	 * Sets all five fields and presses validar, so each call runs validateAndSave once with
	 * exactly these values.
	 */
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

	/**
	 * Without a vendor account, sign-up ends by opening an ACTION_VIEW link. After that link is
	 * fetched, logging in brings back CadastroActivity with the saved fields, and validar then
	 * completes the sign-up.
	 */
	@Test
	public void aNewSignUpCreatesTheVendorAccountAndResumesFromTheLoginScreen() throws Exception {
		CadastroActivity signUp = signUpScreen();
		fill(signUp, "Bia Lima", "52998224725", "bia@example.com", "segredo", "segredo");
		host.idleUntil(signUp::isFinishing);
		Intent link = shadowOf(signUp).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		// The user opens the link of the e-mail that confirms the account.
		new java.net.URL(link.getData().toString()).openStream().close();

		LoginActivity login = host.typeLogin("bia@example.com", "segredo");
		CadastroActivity resumed = host.follow(login, CadastroActivity.class);
		assertEquals("Bia Lima", resumed.nameField.getText().toString());
		resumed.findViewById(R.id.validar).performClick();
		host.idleUntil(resumed::isFinishing);
		host.follow(resumed, ParentActivity.class);
		assertEquals(host.server.userId("bia@example.com"), new Utils(login).getUserId());
	}

	/**
	 * Each bad field on its own must set that field's error without showing the progress dialog.
	 * Then an unconfirmed vendor account gets the confirmation-link message and closes sign-up. An
	 * e-mail already registered gets the existing-account message, whose OK leads to
	 * LoginActivity.
	 */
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

	/** Touches the lock screen's buttons by their texts. */
	static void touch(Activity screen, String... texts) {
		for (String text : texts)
			touch(screen.getWindow().getDecorView(), text);
	}

	/**
	 * Searches depth-first from the given view. The first Button whose text matches is clicked,
	 * and returning true stops the search; with no match nothing is clicked and false comes back.
	 */
	static boolean touch(View view, String text) {
		if (view instanceof Button && ((Button) view).getText().toString().equals(text))
			return view.performClick();
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (touch(((ViewGroup) view).getChildAt(i), text))
					return true;
		return false;
	}

	/**
	 * The pattern 1-2-3-6 is drawn and confirmed at login, and is stored as 1236. On the next
	 * start a three-point pattern leaves the lock open and the right one lets ParentActivity go
	 * on. On the third start, Cancelar finishes ParentActivity.
	 */
	@Test
	public void aGestureLockIsCreatedAtLoginAndAskedAtEachStart() throws Exception {
		host.user("Ana Souza", "ana@example.com", "segredo");
		new Utils(host.app).setMethodBlockApp("METHOD_BLOCK_GESTUAL");
		ParentActivity main = host.login("ana@example.com", "segredo");
		LockPatternActivity create = host.follow(main, LockPatternActivity.class);
		touch(create, "1", "2", "3", "6", "Continuar", "1", "2", "3", "6", "Confirmar");
		host.returnResult(main, create);
		assertEquals("1236", String.valueOf(new Utils(main).getGesturePassword()));

		ParentActivity again = Robolectric.buildActivity(ParentActivity.class).setup().get();
		LockPatternActivity compare = host.follow(again, LockPatternActivity.class);
		touch(compare, "1", "2", "3", "Continuar");
		assertFalse(compare.isFinishing());
		touch(compare, "1", "2", "3", "6", "Continuar");
		host.returnResult(again, compare);
		assertFalse(again.isFinishing());

		ParentActivity third = Robolectric.buildActivity(ParentActivity.class).setup().get();
		LockPatternActivity cancelled = host.follow(third, LockPatternActivity.class);
		touch(cancelled, "Cancelar");
		host.returnResult(third, cancelled);
		assertTrue(third.isFinishing());
	}

	/**
	 * With METHOD_BLOCK_LOGIN set after login, the next start opens LocalLoginActivity. A wrong
	 * password shows the incorrect-password dialog and keeps the lock open; the right one returns
	 * to ParentActivity.
	 */
	@Test
	public void theLoginLockChecksEmailAndPassword() throws Exception {
		host.user("Ana Souza", "ana@example.com", "segredo");
		host.login("ana@example.com", "segredo");
		new Utils(host.app).setMethodBlockApp("METHOD_BLOCK_LOGIN");

		ParentActivity main = Robolectric.buildActivity(ParentActivity.class).setup().get();
		LocalLoginActivity lock = host.follow(main, LocalLoginActivity.class);
		((EditText) lock.findViewById(R.id.emailLogin)).setText("ana@example.com");
		((EditText) lock.findViewById(R.id.senhaLogin)).setText("errada");
		lock.findViewById(R.id.login).performClick();
		assertEquals(lock.getString(R.string.dialog_m_userpwd_incorrect), message(host.dialog()));
		assertFalse(lock.isFinishing());

		((EditText) lock.findViewById(R.id.senhaLogin)).setText("segredo");
		lock.findViewById(R.id.login).performClick();
		host.returnResult(main, lock);
		assertFalse(main.isFinishing());
	}

	/**
	 * Computed in long: 365*24*3600*1000 is 31,536,000,000, more than an int holds, so the L keeps
	 * the product from wrapping.
	 */
	static final long NEXT_YEAR = System.currentTimeMillis() + 365L * 24 * 3600 * 1000;

	/** A holiday made on the phone, to be sent up by the next sync. */
	static void holiday(Activity screen, long userId, String description) {
		Holiday holiday = new Holiday(userId);
		holiday.setDescription(description);
		// Day 21 of month 4; the tests only look for the description on the server, not for the
		// date.
		holiday.setDay((short) 21);
		holiday.setMonth((short) 4);
		new DBFacade(screen).persistHoliday(holiday, false);
	}

	/**
	 * The refresh item must both send the phone's holiday to the server and bring the new PANIC
	 * licence down to DBFacade.
	 */
	@Test
	public void theRefreshMenuSyncsBothWays() throws Exception {
		long id = host.user("Ana Souza", "ana@example.com", "segredo");
		ParentActivity main = host.login("ana@example.com", "segredo");
		holiday(main, id, "Tiradentes");
		host.server.addLicense(id, "PANIC", 1, NEXT_YEAR, "", null);

		shadowOf(main).clickMenuItem(R.id.refresh);
		host.idleUntil(() -> new DBFacade(main).listLicense().size() == 1);
		assertTrue(host.server.userDocument(id).getJSONArray("holidays").toString().contains("Tiradentes"));
	}

	@Test
	public void theSyncAlarmSyncsAndWiFiOnlyWaitsForWiFi() throws Exception {
		long id = host.user("Ana Souza", "ana@example.com", "segredo");
		ParentActivity main = host.login("ana@example.com", "segredo");
		holiday(main, id, "Tiradentes");
		// The sync alarm is taken to be the scheduled alarm whose saved intent names a component.
		// If none matches, alarm stays null and send() fails the test.
		PendingIntent alarm = null;
		for (ScheduledAlarm scheduled : shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
			if (shadowOf(scheduled.operation).getSavedIntent().getComponent() != null)
				alarm = scheduled.operation;

		// With wifi-only on and no Wi-Fi network, the alarm must leave the holiday off the server
		// after 1.5 s of idling.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("SYNC_ONLY_WIFI", true).commit();
		alarm.send();
		host.idle(1500);
		assertFalse(host.server.userDocument(id).getJSONArray("holidays").toString().contains("Tiradentes"));

		ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected Wi-Fi network plus the CONNECTIVITY_ACTION broadcast must then start the
		// sync that was held back.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		host.idleUntil(() -> {
			try {
				return host.server.userDocument(id).getJSONArray("holidays").toString().contains("Tiradentes");
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		});
	}

	/** The account moves to the phone with that IMEI, as that phone's login does. */
	static void movePhone(long userId, String imei) throws Exception {
		HttpURLConnection phone = (HttpURLConnection) new URL("http://127.0.0.1:8080/mysafety/rest/updatePhone").openConnection();
		// The Basic credentials pair the e-mail with the MD5 hash of the password, the same hash
		// the tests store in host.server.
		phone.setRequestProperty("Authorization", "Basic "
				+ Base64.getEncoder().encodeToString(("ana@example.com:" + Utils.MD5_Hash("segredo")).getBytes()));
		phone.setDoOutput(true);
		phone.getOutputStream().write(new JSONObject().put("userId", userId).put("newPhoneImei", imei).toString().getBytes());
		// Any status other than 200 fails the test at once, before the phone syncs.
		assertEquals(200, phone.getResponseCode());
	}

	/**
	 * Moving the account to another IMEI makes the next sync show the changed-IMEI dialog, which
	 * is closed with its neutral button. After moving back, a local password hash that no longer
	 * matches the server makes the sync show the changed-password dialog, whose positive button
	 * logs out to LoginActivity.
	 */
	@Test
	public void aSyncRefusedForTheImeiOrThePasswordIsShownAsTheCodeShowsIt() throws Exception {
		long id = host.user("Ana Souza", "ana@example.com", "segredo");
		ParentActivity main = host.login("ana@example.com", "segredo");
		movePhone(id, "111111111111111");
		shadowOf(main).clickMenuItem(R.id.refresh);
		assertEquals(main.getString(R.string.dialog_m_sync_changed_imei), message(host.dialog()));
		host.press(host.dialog(), DialogInterface.BUTTON_NEUTRAL);

		movePhone(id, Host.IMEI);
		User user = new DBFacade(main).getUser(id);
		user.setPassword(Utils.MD5_Hash("trocada"));
		new DBFacade(main).persistUser(user, true);
		shadowOf(main).clickMenuItem(R.id.refresh);
		assertEquals(main.getString(R.string.dialog_m_sync_changed_pwd), message(host.dialog()));
		host.press(host.dialog(), DialogInterface.BUTTON_POSITIVE);
		host.follow(main, LoginActivity.class);
		assertEquals(-1, new Utils(main).getUserId());
	}

	/**
	 * Drawer row 0 opens the profile, and the navigation index selects the tab. idle(0) lets the
	 * tab's fragment attach before the test reads it.
	 */
	ProfileFragmentActivity profileTab(ParentActivity main, int tab) {
		ProfileFragmentActivity profile = host.drawer(main, 0, ProfileFragmentActivity.class);
		profile.getActionBar().setSelectedNavigationItem(tab);
		host.idle(0);
		return profile;
	}

	/** Changes the password from "segredo" to "novinha" in the profile's dialog. */
	static void changePassword(ProfileFragmentActivity profile) {
		shadowOf(profile).clickMenuItem(R.id.action_edit_pass);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edt_old_pass_dialog)).setText("segredo");
		((EditText) dialog.findViewById(R.id.edt_pass_dialog)).setText("novinha");
		((EditText) dialog.findViewById(R.id.edt_pass_dialog_confirm)).setText("novinha");
		// The dialog is the latest one Robolectric recorded, so no other dialog may open between
		// the menu click and these lookups.
		dialog.findViewById(R.id.btn_ok).performClick();
	}

	/**
	 * Polls the server document until it holds the new hash. The extra 500 ms gives the phone time
	 * to store the hash before the local password is checked.
	 */
	@Test
	public void aNewPasswordIsKeptOnThePhoneOnceTheServerTakesIt() throws Exception {
		long id = host.user("Ana Souza", "ana@example.com", "segredo");
		ProfileFragmentActivity profile = profileTab(host.login("ana@example.com", "segredo"), 2);
		changePassword(profile);
		host.idleUntil(() -> {
			try {
				return Utils.MD5_Hash("novinha").equals(host.server.userDocument(id).getString("password"));
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		});
		host.idle(500);
		assertEquals(Utils.MD5_Hash("novinha"), new DBFacade(profile).getUser(id).getPassword());
	}

	@Test
	public void aCpfKeptWithDotsAndDashIsRefusedWhenTheProfileIsSaved() throws Exception {
		// The server keeps the cpf as it was given, here with its dots and dash.
		host.server.addUser("Ana Souza", "ana@example.com", "529.982.247-25", Utils.MD5_Hash("segredo"), Host.IMEI);
		// Editing and then saving at once, with no field changed, must still fail on the CPF
		// received from the server.
		ProfileFragmentActivity profile = profileTab(host.login("ana@example.com", "segredo"), 2);
		shadowOf(profile).clickMenuItem(R.id.action_edit_user);
		shadowOf(profile).clickMenuItem(R.id.action_save_edit);
		assertEquals(profile.getString(R.string.invalid_cpf), String.valueOf(((EditText) profile.findViewById(R.id.edtCPF)).getError()));
	}

	/**
	 * With no active network, changing the password must leave the old hash on the phone. After
	 * the network is restored, a refresh must still upload a new holiday.
	 */
	@Test
	public void aSyncWithoutAConnectionEndsAtOnceAndKeepsTheOldPassword() throws Exception {
		long id = host.user("Ana Souza", "ana@example.com", "segredo");
		ParentActivity main = host.login("ana@example.com", "segredo");
		ProfileFragmentActivity profile = profileTab(main, 2);
		ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		changePassword(profile);
		host.idleUntil(() -> Utils.MD5_Hash("segredo").equals(new DBFacade(profile).getUser(id).getPassword()));

		// online again, the next sync does not wait behind that one
		shadowOf(connectivity).setActiveNetworkInfo(online);
		holiday(main, id, "Tiradentes");
		shadowOf(main).clickMenuItem(R.id.refresh);
		host.idleUntil(() -> {
			try {
				return host.server.userDocument(id).getJSONArray("holidays").toString().contains("Tiradentes");
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		});
	}

	/**
	 * Shared by both logout tests. The confirmed logout must finish the profile and clear the
	 * stored id and user row, and a ParentActivity created afterwards must go straight to
	 * LoginActivity.
	 */
	void logOut(ParentActivity main) {
		ProfileFragmentActivity profile = profileTab(main, 2);
		shadowOf(profile).clickMenuItem(R.id.action_logout);
		host.press(host.dialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(profile.isFinishing());
		assertEquals(-1, new Utils(main).getUserId());
		assertNull(new DBFacade(main).getUser(0));
		// Built with create() only, so just onCreate runs and the redirect it starts can be read.
		Activity next = Robolectric.buildActivity(ParentActivity.class).create().get();
		assertEquals(LoginActivity.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void logOutClearsTheUserAndTheNextStartAsksForLogin() throws Exception {
		host.user("Ana Souza", "ana@example.com", "segredo");
		logOut(host.login("ana@example.com", "segredo"));
	}

	/**
	 * With Bluetooth LE reported missing, login leaves galnoRa null, and logout must still run
	 * through.
	 */
	@Test
	public void logOutWorksWhenTheBluetoothEngineNeverStarted() throws Exception {
		host.user("Ana Souza", "ana@example.com", "segredo");
		shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		ParentActivity main = host.login("ana@example.com", "segredo");
		assertNull(host.service(BluetoothService.class, null).galnoRa);
		logOut(main);
	}

	/**
	 * Walks the settings screen. The three lock radio buttons set NOT_BLOCKED, METHOD_BLOCK_LOGIN
	 * or METHOD_BLOCK_GESTUAL, the gesture one only after a pattern is created. The wifi-only
	 * switch sets SYNC_ONLY_WIFI. Picking 15 October as the summer-time start stores it, shows it
	 * and marks the list creation as pending.
	 */
	@Test
	public void settingsKeepTheLockMethodWiFiOnlyAndTheSummerTimeDates() throws Exception {
		host.user("Ana Souza", "ana@example.com", "segredo");
		ParentActivity main = host.login("ana@example.com", "segredo");
		AppConfigActivity settings = host.drawer(main, 6, AppConfigActivity.class);
		Utils utils = new Utils(settings);
		assertEquals(View.GONE, settings.findViewById(R.id.newGesturePwd).getVisibility()); // "Nenhum" at first

		settings.findViewById(R.id.radio_login).performClick();
		assertEquals("METHOD_BLOCK_LOGIN", utils.getMethodBlock());
		settings.findViewById(R.id.radio_gesture).performClick();
		assertEquals(View.VISIBLE, settings.findViewById(R.id.newGesturePwd).getVisibility());
		LockPatternActivity create = host.follow(settings, LockPatternActivity.class);
		touch(create, "7", "8", "9", "6", "Continuar", "7", "8", "9", "6", "Confirmar");
		host.returnResult(settings, create);
		assertEquals("METHOD_BLOCK_GESTUAL", utils.getMethodBlock());
		settings.findViewById(R.id.radio_neither).performClick();
		assertEquals("NOT_BLOCKED", utils.getMethodBlock());

		settings.findViewById(R.id.sync_only_wifi).performClick();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("SYNC_ONLY_WIFI", false));

		settings.findViewById(R.id.dlst_begin_txt).performClick();
		AlertDialog dates = host.dialog();
		((DatePicker) dates.findViewById(R.id.date)).updateDate(2000, Calendar.OCTOBER, 15);
		host.press(dates, DialogInterface.BUTTON_POSITIVE);
		Calendar begin = Calendar.getInstance();
		begin.setTimeInMillis(PreferenceManager.getDefaultSharedPreferences(settings).getLong("SHARED_PREFS_INITIAL_DLST", 0));
		assertEquals(15, begin.get(Calendar.DAY_OF_MONTH));
		assertEquals(Calendar.OCTOBER, begin.get(Calendar.MONTH));
		assertTrue(((EditText) settings.findViewById(R.id.dlst_begin_txt)).getText().toString().startsWith("15"));
		assertTrue(utils.isPendingListCreation());

		// Drawer row 7 must show the version line and a non-empty info text.
		AppInfoActivity info = host.drawer(main, 7, AppInfoActivity.class);
		assertEquals("Version: 1  Name: 1.0", ((TextView) info.findViewById(R.id.google_version)).getText().toString());
		assertTrue(((TextView) info.findViewById(R.id.infos)).getText().length() > 0);
	}

	/**
	 * With a PANIC licence associated to the e-mail and a GATE_CONTROL licence created with 20,
	 * each of the eight drawer rows must open its screen.
	 */
	@Test
	public void theDrawerOpensEachScreenTheLicencesAllow() throws Exception {
		long id = host.user("Ana Souza", "ana@example.com", "segredo");
		host.server.associatePanicLicense(host.server.addLicense(id, "PANIC", 1, NEXT_YEAR, "", null), "ana@example.com");
		host.server.addLicense(id, "GATE_CONTROL", 20, NEXT_YEAR, "00:11:22:33:44:55", "0123456789ABCDEF0123");
		ParentActivity main = host.login("ana@example.com", "segredo");

		host.drawer(main, 0, ProfileFragmentActivity.class);
		host.drawer(main, 1, PanicConfigActivity.class);
		host.drawer(main, 2, AccessibleGatesActivity.class);
		host.drawer(main, 3, AccessSchedulesActivity.class);
		host.drawer(main, 4, AccessProfileManagerFragment.class);
		host.drawer(main, 5, HolidayFragment.class);
		host.drawer(main, 6, AppConfigActivity.class);
		host.drawer(main, 7, AppInfoActivity.class);
	}

	/**
	 * A GATE_CONTROL licence created with 2 leaves rows 1, 3 and 4 closed, each showing the
	 * err_no_license toast and starting nothing. Row 5 still opens holidays.
	 */
	@Test
	public void withABasicGateLicenceOnlyHolidaysOpenAndTheOtherRowsSaySo() throws Exception {
		long id = host.user("Ana Souza", "ana@example.com", "segredo");
		host.server.addLicense(id, "GATE_CONTROL", 2, NEXT_YEAR, "00:11:22:33:44:55", "0123456789ABCDEF0123");
		ParentActivity main = host.login("ana@example.com", "segredo");
		ListView drawer = (ListView) main.findViewById(R.id.left_drawer);

		for (int row : new int[] { 1, 3, 4 }) {
			drawer.performItemClick(null, row, row);
			assertNull(shadowOf(main).getNextStartedActivity());
			assertEquals(main.getString(R.string.err_no_license), ShadowToast.getTextOfLatestToast());
		}
		host.drawer(main, 5, HolidayFragment.class);
	}

	/**
	 * Two PANIC licences must give two rows in the licences list on profile tab 1, and the list
	 * must be shown.
	 */
	@Test
	public void myProductsListsTheUsersLicences() throws Exception {
		long id = host.user("Ana Souza", "ana@example.com", "segredo");
		host.server.addLicense(id, "PANIC", 1, NEXT_YEAR, "", null);
		host.server.addLicense(id, "PANIC", 1, NEXT_YEAR, "", null);
		ProfileFragmentActivity profile = profileTab(host.login("ana@example.com", "segredo"), 1);
		ListView licences = (ListView) profile.findViewById(R.id.listLicenses);
		assertEquals(2, licences.getAdapter().getCount());
		assertTrue(licences.isShown());
	}
}
