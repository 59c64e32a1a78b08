/*
 * Robolectric tests that pair a simulated Bluetooth key through the app's screens and then drive
 * it. The BleKey object records the commands the app writes to it and answers presses, signal
 * changes and range changes. Every test goes through pair(): log in, open the profile screen,
 * scan, pick the key, hand the result back, and wait until GalnoRa.myKey reads "Conectado". Time
 * moves two ways: Host.runUntil and Host.idle for wall-clock work, and idleFor on the main looper
 * to jump the phone's clock past delays. The tests then check the key's command log, the app's
 * database, notifications, toasts and started components.
 */
package com.gardera.MySafety;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import GalnoRa.GalnoRa;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.gardera.ineltec.db.DBFacade;
import com.gardera.ineltec.utils.Utils;
import com.gardera.ineltec.vo.PanicTrigger;
import com.gardera.ineltec.vo.User;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.BleGate;
import standin.BleKey;

/**
 * The ordered-broadcast shadow defined in GateTest is installed for every test here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GateTest.PlainOrderedBroadcasts.class)
public class KeyFobTest {
	/**
	 * BleKey gets both addresses, but the tests expect KEY, not ADVERTISER, in the database and on
	 * My CRB, so KEY is the address the app keeps.
	 */
	static final String ADVERTISER = "7A:11:22:33:44:01", KEY = "D4:E5:F6:00:11:22";
	/**
	 * As a rule, Host gives each test a fresh server, cleared GalnoRa statics and a running
	 * BluetoothService before setUp runs.
	 */
	@Rule
	public final Host host = new Host();
	/**
	 * Server id of the only user; the device lookups below use it.
	 */
	long user;
	BleKey key;
	/**
	 * Kept once logged in, so pair() does not log in a second time.
	 */
	ParentActivity main;
	/**
	 * A controller rather than the activity, so tests can pause, stop, restart or destroy the
	 * profile screen.
	 */
	ActivityController<ProfileFragmentActivity> profile;
	MyCRBFragment myCrb;

	@Before
	public void setUp() throws Exception {
		// The email and password match the login in pair().
		user = host.user("Ana Souza", "ana@example.com", "segredo");
		key = new BleKey(ADVERTISER, KEY);
	}

	/** From the app's start: My profile, My CRB, scan, choose the key. */
	void pair() throws Exception {
		if (main == null)
			main = host.login("ana@example.com", "segredo");
		((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 0, 0);
		// Drawer row 0 opens the profile screen; its intent is read directly instead of through
		// Host.follow so the controller is kept.
		profile = Robolectric.buildActivity(ProfileFragmentActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		// The profile screen's first fragment is taken as MyCRBFragment.
		myCrb = (MyCRBFragment) profile.get().fragments.get(0);
		// The scan button needs the bound BluetoothService, which arrives asynchronously.
		host.runUntil(() -> myCrb.bluetoothService != null);
		myCrb.rootView.findViewById(R.id.buttonScan).performClick();
		Intent scanning = shadowOf(profile.get()).getNextStartedActivity();
		ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, scanning).setup().get();
		// The profile screen goes to the background while the scan screen is on top, and is
		// restarted only after the result is delivered.
		profile.pause().stop();
		ListView found = scan.findViewById(R.id.list_scanned_items);
		// Waits until the scan lists at least one device.
		host.runUntil(() -> found.getCount() > 0);
		found.performItemClick(null, 0, 0);
		// Picking a row asks for confirmation, and the positive button sets the scan screen's
		// result.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.idle(0);
		// The intent passed is the one the profile started, so the result reaches the request it
		// belongs to.
		shadowOf(profile.get()).receiveResult(scanning, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
		profile.restart().resume();
		// Pairing counts as done only when the key's state reads "Conectado".
		host.runUntil(() -> GalnoRa.myKey != null && GalnoRa.myKey.state.equals("Conectado"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // it enables the key's notifications
	}

	String shown() {
		// Battery and RSSI line of My CRB, for example "Bat: 55%    Rssi: -60".
		return ((TextView) myCrb.rootView.findViewById(R.id.crb_Bat)).getText().toString();
	}

	/** The service's keep-alive alarm goes off. */
	void keepAlive() {
		AlarmManager alarms = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
		// Fires every scheduled alarm whose saved intent has the keep-alive action; if none is
		// scheduled, nothing happens.
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms())
			if (GalnoRa.ACTION_CRB_KEEP_ALIVE.equals(shadowOf(a.operation).getSavedIntent().getAction()))
				shadowOf(alarms).fireAlarm(a);
		// Runs what the fired alarm's PendingIntent started.
		host.idle(0);
	}

	String notification(int id) {
		Notification n = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
		// Null when no notification with that id is posted.
		return n == null ? null : n.extras.getString(Notification.EXTRA_TEXT);
	}

	/** The key ignores its gate buttons for 4 s after it connects. */
	void settle() {
		// 4100 ms of wall time is 100 ms past the key's 4 s; runUntil moves the looper clock too
		// meanwhile.
		long t = System.currentTimeMillis() + 4100;
		host.runUntil(() -> System.currentTimeMillis() > t);
	}

	@Test
	public void theKeyIsPairedFromMyCrb() throws Exception {
		pair();
		assertTrue(key.connected());
		// The device stored for the user carries KEY as its BLE info.
		assertEquals(KEY, new DBFacade(host.app).getDevice(2L, user).getBleInfo());
		assertEquals(KEY, ((TextView) myCrb.rootView.findViewById(R.id.crb_address)).getText().toString());
	}

	@Test
	public void myCrbShowsTheKeysBatteryAndSignal() throws Exception {
		pair();
		// A press makes the key report its state; the first line shows battery 55 with -60, the
		// signal before signal() is called.
		key.battery = 55;
		key.press(0);
		host.runUntil(() -> shown().equals("Bat: 55%    Rssi: -60"));
		key.signal(-70);
		// The looper clock moves 13 s before the alarm fires, and only after that keep-alive does
		// -70 show.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
		keepAlive();
		host.runUntil(() -> shown().equals("Bat: 55%    Rssi: -70"));
	}

	@Test
	public void theKeyIsRenamedAndItsAlertTypeChosen() throws Exception {
		pair();
		// The rename comes from the profile screen's menu and opens a dialog with the name field.
		shadowOf(profile.get()).clickMenuItem(R.id.action_change_name);
		host.idle(0);
		AlertDialog names = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) names.findViewById(R.id.edt_dev_name)).setText("Chave da Ana");
		names.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.runUntil(() -> "Chave da Ana".equals(new DBFacade(host.app).getDevice(2L, user).getName()));
		// The app also writes the new name to the key itself, with the prefix "Key-".
		assertEquals("Key-Chave da Ana", key.name);

		Spinner alert = myCrb.rootView.findViewById(R.id.spinner1);
		// Each alert choice makes the app write a different command to the key; choice 1 is also
		// stored on the user as CRBSignal.Phone.
		alert.setSelection(2);
		host.runUntil(() -> key.commands.contains("0502000A"));
		alert.setSelection(1);
		host.runUntil(() -> key.commands.contains("05000000"));
		assertEquals(User.CRBSignal.Phone, new DBFacade(host.app).getUser(user).getAlertType());
	}

	@Test
	public void theKeysButtonsRaiseAPanicOpenGatesAndRingThePhone() throws Exception {
		// Licences run one year from now: 86,400,000 ms a day times 365.
		host.server.associatePanicLicense(host.server.addLicense(user, "PANIC", 1, System.currentTimeMillis() + 86400000L * 365, "", ""),
				"ana@example.com");
		host.server.addLicense(user, "GATE_CONTROL", 51, System.currentTimeMillis() + 86400000L * 365, GateTest.GATE, GateTest.MANAGER);
		host.server.addGate(GateTest.GATE, "Portaria", user);
		// The gate simulation whose opened list records which outputs the app triggered.
		BleGate gate = new BleGate(GateTest.GATE, GateTest.MANAGER, null, 50);
		pair();
		PanicTrigger mother = new PanicTrigger(user);
		mother.setName("Mãe");
		mother.setParam("mae@example.com");
		// One panic contact is stored for the user in the app's database before any button is
		// pressed.
		new DBFacade(host.app).persistPanicTrigger(mother, false);
		// Presses inside the key's first 4 s after connecting would be ignored.
		settle();

		key.press(2);
		// Button 2 opens output 1 and the app answers the key with a command; button 3 opens
		// output 2, giving opened = [1, 2].
		host.runUntil(() -> gate.opened.size() == 1 && key.commands.contains("03112101"));
		key.press(3);
		host.runUntil(() -> gate.opened.size() == 2);
		assertEquals(Arrays.asList(1, 2), gate.opened);
		key.press(4);
		host.runUntil(() -> key.commands.contains("03111101"));
		// Button 4 starts FindCellPhoneActivity.
		assertEquals(FindCellPhoneActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
		key.press(1);
		// Only the main looper runs here: Host.idle would pass the started service through
		// runServices and empty the queue that the last assertion reads.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(new Utils(host.app).isOnPanic());
		// The panic service start carries KEY in its "sKey" extra.
		assertEquals(KEY, shadowOf(host.app).getNextStartedService().getStringExtra("sKey"));
	}

	/** Slides the home screen's panic slider to the end. */
	void slide() {
		// The panic switch opens a dialog holding the slider, and progress 100 is its end.
		main.findViewById(R.id.switchPanic).performClick();
		((SeekBar) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.seekBar)).setProgress(100);
		host.idle(0);
	}

	@Test
	public void thePanicSliderSignalsOnTheKey() throws Exception {
		host.server.associatePanicLicense(host.server.addLicense(user, "PANIC", 1, System.currentTimeMillis() + 86400000L * 365, "", ""),
				"ana@example.com");
		pair();
		PanicTrigger mother = new PanicTrigger(user);
		mother.setName("Mãe");
		mother.setParam("mae@example.com");
		new DBFacade(host.app).persistPanicTrigger(mother, false);
		((Spinner) myCrb.rootView.findViewById(R.id.spinner1)).setSelection(2); // it beeps when the link is lost
		// Alert choice 2 must reach the key before the profile screen is destroyed.
		host.runUntil(() -> key.commands.contains("0502000A"));
		profile.pause().stop().destroy();

		slide();
		// Turning the panic on writes its command to the key.
		host.runUntil(() -> key.commands.contains("05000100"));
		slide(); // off: the link-loss beep comes back
		// Two copies of the link-loss command: one from the spinner, one when the panic ends.
		host.runUntil(() -> Collections.frequency(key.commands, "0502000A") == 2);
	}

	@Test
	public void theAppRunsOnWhenTheKeyIsRemovedRightAfterItConnects() throws Exception {
		pair();
		key.inRange(false); // a moment out of range: the app connects to it again directly
		key.inRange(true);
		host.runUntil(() -> GalnoRa.myKey.state.equals("Conectado"));
		// Clearing the key from the menu, confirmed, brings GalnoRa.myKey back to null.
		shadowOf(profile.get()).clickMenuItem(R.id.action_clear_crb);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.runUntil(() -> GalnoRa.myKey == null);
		// 11 s of looper time runs any work the app had delayed, and the home screen must survive
		// it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertFalse(main.isFinishing());
	}

	@Test
	public void findMyKeyFromTheHomeScreen() throws Exception {
		pair();
		profile.pause().stop().destroy();
		View findMe = main.findViewById(R.id.switchFindMe);
		findMe.performClick();
		// The first click writes the find-me command; the second must leave "00000000" as the last
		// command.
		host.runUntil(() -> key.commands.contains("03121110"));
		findMe.performClick();
		host.runUntil(() -> key.commands.get(key.commands.size() - 1).equals("00000000"));
	}

	@Test
	public void aCommandTheKeyFailsToTakeIsSentAgain() throws Exception {
		pair();
		profile.pause().stop().destroy();
		// The key rejects the next write, yet the command must still arrive in its log, so the app
		// has to write it a second time.
		key.failWrites = 1;
		main.findViewById(R.id.switchFindMe).performClick();
		host.runUntil(() -> key.commands.contains("03121110"));
	}

	@Test
	public void theLinkToTheKeyIsWatched() throws Exception {
		pair();
		// 13 s of looper time passes before the weak signal and the keep-alive.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
		key.signal(-115);
		keepAlive();
		// Notification 8 tracks the link: "Perdendo" after a reading of -115, together with a
		// command to the key.
		host.runUntil(() -> key.commands.contains("0411290A") && "Perdendo".equals(notification(8)));

		key.inRange(false);
		// 21 s out of range moves notification 8 to "Perdida", and a CRB_Disconnect event is
		// stored.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
		host.runUntil(() -> "Perdida".equals(notification(8)) && host.events().contains("CRB_Disconnect"));
		key.signal(-60);
		key.inRange(true);
		// Back in range with a good signal, the keep-alive reconnects, posts "Reconectado" and
		// stores CRB_Connect.
		keepAlive();
		host.runUntil(() -> "Reconectado".equals(notification(8)) && host.events().contains("CRB_Connect"));
		assertTrue(key.connected());
	}

	@Test
	public void findMyKeyNeedsAKeyThatIsConnected() throws Exception {
		main = host.login("ana@example.com", "segredo");
		// With no key paired yet, the find-me click only shows the dialog titled with
		// dialog_t_no_mycrb.
		host.runUntil(() -> GalnoRa.all != null);
		main.findViewById(R.id.switchFindMe).performClick();
		assertEquals(host.app.getString(R.string.dialog_t_no_mycrb), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		pair();
		profile.pause().stop().destroy();
		key.inRange(false);
		host.runUntil(() -> !GalnoRa.myKey.state.equals("Conectado"));
		main.findViewById(R.id.switchFindMe).performClick();
		assertEquals(host.app.getString(R.string.err_crb_not_connected), ShadowToast.getTextOfLatestToast());
		// The empty log shows that neither pairing nor the refused find-me wrote anything to
		// key.commands.
		assertTrue(key.commands.isEmpty());
	}

	@Test
	public void withoutAPanicLicenceTheKeyRaisesNoPanic() throws Exception {
		pair();
		profile.pause().stop().destroy();
		key.press(1);
		// Without a panic licence, button 1 only shows the no-licence toast.
		host.runUntil(() -> host.app.getString(R.string.toast_no_panic_license).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(new Utils(host.app).isOnPanic());
	}

	@Test
	public void aLowBatteryWarnsOnceADay() throws Exception {
		pair();
		// Battery 20 is reported twice by the two presses.
		key.battery = 20;
		key.press(0);
		key.press(0);
		host.runUntil(() -> "Bateria fraca".equals(notification(12312321)));
		host.idle(100);
		// The extra 100 ms gives a second event time to appear; exactly one CRB_Battery must be
		// stored.
		assertEquals(1, Collections.frequency(host.events(), "CRB_Battery"));
	}
}
