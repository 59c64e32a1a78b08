/*
 * Robolectric tests that drive the app's gate control end to end, from login through the engine
 * held by BluetoothService to BleGate objects that record what reaches them (opened list,
 * whitelist, pending records, connection). The Host rule supplies the application, a server
 * holding licences, gates and user documents, login, drawer navigation and a way to run queued
 * work until a condition holds. Each test registers a licence with start, which returns only once
 * the engine knows the gate, then acts through the gates list, the home trigger or the test
 * screen. The helpers chain: gates builds the list, open long-clicks a row, and press clicks a
 * dialog button and waits out the progress dialog, so asserts after them see a finished exchange.
 */
package com.gardera.MySafety;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import GalnoRa.GalnoRa;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.gardera.ineltec.db.DBFacade;
import com.gardera.ineltec.services.BluetoothService;
import com.gardera.ineltec.utils.Utils;
import com.gardera.ineltec.vo.Device;
import com.gardera.ineltec.vo.Event;
import com.gardera.ineltec.vo.GateType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.BleGate;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GateTest.PlainOrderedBroadcasts.class)
public class GateTest {
	/**
	 * start(MANAGER) gives the user the first code the gate is built with, and start(USER) the
	 * second; codes one character off either are refused (see aGateRefusesACodeThatIsNotItsOwn).
	 * FOB is the key address presented to a gate, and GATE2 is the address for a second gate.
	 */
	static final String GATE = "C0:FF:EE:00:00:01", MANAGER = "0123456789ABCDEF0123", USER = "A1B2C3D4E5F6", FOB = "F0:0B:00:00:00:07", GATE2 = "C0:FF:EE:00:00:02";
	/**
	 * JUnit builds a new test instance, and so a new Host, for every test, so server data, the app
	 * and its services never carry over between tests.
	 */
	@Rule
	public final Host host = new Host();
	/**
	 * Id returned by host.user; every licence and every owner field in the JSON documents below
	 * points at it.
	 */
	long user;
	/**
	 * Built in setUp before anyone logs in; tests that need a second gate build it themselves
	 * before the refresh or login that must find it.
	 */
	BleGate gate;

	@Before
	public void setUp() throws Exception {
		user = host.user("Ana Souza", "ana@example.com", "segredo");
		gate = new BleGate(GATE, MANAGER, USER, 50);
	}

	/** The user holds a licence with this code for the gate, and logs in. */
	ParentActivity start(String code) throws Exception {
		// The expiry is one year ahead: 86400000 ms per day times 365 is 31,536,000,000, which
		// overflows an int, hence the long literal.
		host.server.addLicense(user, "GATE_CONTROL", 51, System.currentTimeMillis() + 86400000L * 365, GATE, code);
		host.server.addGate(GATE, "Portaria", user);
		ParentActivity main = host.login("ana@example.com", "segredo");
		// Blocks until the service has built its engine and that engine holds the gate, so callers
		// can read meusBLEs without a null check.
		until(() -> engine() != null && engine().meusBLEs.containsKey(GATE));
		return main;
	}

	BluetoothService service() {
		return host.service(BluetoothService.class, null);
	}

	/**
	 * Null before the service has set up its engine, and stays null when the device lacks
	 * Bluetooth LE (see withoutBluetoothLeTheEngineSaysSoAndStops).
	 */
	GalnoRa engine() {
		return service().galnoRa;
	}

	/**
	 * All waiting in these tests goes through host.runUntil, so the same rule decides when a
	 * condition counts as never reached.
	 */
	void until(BooleanSupplier done) {
		host.runUntil(done);
	}

	List<String> events() {
		return host.events();
	}

	/** The gates list (drawer, "manage gates"), once it shows the engine's gates. */
	ListView gates(ParentActivity main) {
		// Drawer item 2 is expected to open AccessibleGatesActivity; the list is read from that
		// activity.
		ListView list = host.drawer(main, 2, AccessibleGatesActivity.class).findViewById(R.id.listAccesGates);
		// Waiting for the row count to equal the engine's gate count keeps tests from indexing
		// rows before the adapter has caught up with a refresh.
		until(() -> list.getCount() == engine().meusBLEs.size());
		return list;
	}

	/** Opens a row's gate with a button of the open dialog. */
	void open(ListView list, int row, int button) {
		// The long click passes row as both position and id, with no child view; it must bring up
		// the open dialog that press then reads.
		list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
		press(button);
	}

	/** Presses a button of the open dialog and waits for the progress dialog to end. */
	void press(int button) {
		// The button is looked up in whichever dialog is latest, so this must run while the open
		// dialog is still the newest one.
		press(ShadowDialog.getLatestDialog().findViewById(button));
	}

	void press(View button) {
		Dialog open = ShadowDialog.getLatestDialog();
		button.performClick();
		// A click that never shows another dialog leaves this waiting, so every button passed here
		// must start an exchange with a progress dialog.
		until(() -> ShadowDialog.getLatestDialog() != open);
		// The dialog that replaced the open one is taken as the progress dialog; the wait ends
		// once it is dismissed, so the exchange has finished.
		Dialog progress = ShadowDialog.getLatestDialog();
		until(() -> !progress.isShowing());
	}

	/** The gate's screen (a row of the gates list), its test tab. */
	TestesListaFragment testScreen(ListView list) {
		// Always clicks row 0, whatever gate the caller meant.
		list.getOnItemClickListener().onItemClick(list, null, 0, 0);
		// The cast relies on the first fragment of the started GateViewActivity being the test
		// tab.
		return (TestesListaFragment) host.follow((Activity) list.getContext(), GateViewActivity.class).fragments.get(0);
	}

	/**
	 * Formats b[from] up to, not including, b[to] as two-digit upper-case hex joined by single
	 * spaces. %X on a byte adds 256 to negatives, so (byte) 0xAA prints "AA", not "FFFFFFAA", and
	 * {0x18, 0x0B} prints "18 0B".
	 */
	static String hex(byte[] b, int from, int to) {
		StringBuilder s = new StringBuilder();
		for (int n = from; n < to; n++)
			s.append(String.format(n > from ? " %02X" : "%02X", b[n]));
		return s.toString();
	}

	void switchBluetooth(BluetoothAdapter adapter, boolean on) {
		// Turning on moves the adapter from STATE_OFF to STATE_ON, turning off the reverse; both
		// ends go into the broadcast extras.
		int from = on ? BluetoothAdapter.STATE_OFF : BluetoothAdapter.STATE_ON, to = on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF;
		// The shadow's state and enabled flag are set before the broadcast so that receivers
		// querying the adapter see the new state.
		shadowOf(adapter).setState(to);
		shadowOf(adapter).setEnabled(on);
		host.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, from)
				.putExtra(BluetoothAdapter.EXTRA_STATE, to));
		// Runs the queued work so the receivers have acted before the caller asserts on
		// notifications and events.
		host.idle(0);
	}

	@Test
	public void theEngineStartsWithTheApp() throws Exception {
		start(MANAGER);
		// The service's engine must be the same instance as GalnoRa.all, not a second one.
		assertTrue(GalnoRa.all == engine());
		assertNotNull(engine().meusBLEs.get(GATE).listaBranca);
		NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(host.app.getString(R.string.ble_service_status_running),
				shadowOf(nm).getNotification(287161).extras.getString("android.text"));
		for (String action : new String[] { GalnoRa.ACTION_STATUS_CONEXAO_PORTAO, GalnoRa.ACTION_MYCRBDISCONNECTION,
				"com.gardera.MySafety.services.AppExit", "ACTION_SERVICE_REFRESH", BluetoothAdapter.ACTION_STATE_CHANGED,
				"com.gardera.MySafety.SyncProgress", GalnoRa.ACTION_CRB_KEEP_ALIVE })
			assertTrue(action, shadowOf(host.app).hasReceiverForIntent(new Intent(action)));
		List<String> alarms = new ArrayList<>();
		// Collects the action of each scheduled alarm's PendingIntent; the keep-alive action must
		// be among them after login.
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE))
				.getScheduledAlarms())
			alarms.add(shadowOf(a.operation).getSavedIntent().getAction());
		assertTrue(alarms.toString(), alarms.contains(GalnoRa.ACTION_CRB_KEEP_ALIVE));
	}

	@Test
	public void aChosenGateOpensFromTheGatesList() throws Exception {
		open(gates(start(MANAGER)), 0, R.id.btnMain);

		// btnMain is recorded as 1 and btnWalk as 2 in the gate's opened list, as the later tests
		// also expect.
		assertEquals(Arrays.asList(1), gate.opened);
		// The progress dialog is still the latest one, meaning no error alert was shown after it.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog); // no error after it
		assertTrue(events().toString(), events().contains("Gate_Activation_Accepted"));
	}

	@Test
	public void aStatusReadTheGateFailsIsMadeAgain() throws Exception {
		ListView list = gates(start(MANAGER));
		// Makes the gate fail its next status read once; the open still succeeding shows the read
		// is retried.
		gate.failReads = 1;
		open(list, 0, R.id.btnMain);

		assertEquals(Arrays.asList(1), gate.opened);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog); // no error after it
		assertTrue(events().toString(), events().contains("Gate_Activation_Accepted"));
	}

	@Test
	public void theHomeButtonOpensAnyGateInRange() throws Exception {
		ParentActivity main = start(MANAGER);
		main.findViewById(R.id.gateTrigger).performClick();
		// The home trigger builds its dialog asynchronously, so the test waits for the btnWalk
		// view before pressing it.
		until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.btnWalk) != null);
		press(R.id.btnWalk);

		assertEquals(Arrays.asList(2), gate.opened);
	}

	@Test
	public void anyGateIsSoughtAfterTheLastGateUsedWasRemoved() throws Exception {
		ParentActivity main = start(MANAGER);
		open(gates(main), 0, R.id.btnMain);
		Device removed = new Device();
		removed.setBleInfo(GATE);
		// Removes the gate last used from the service while the BleGate itself still answers; the
		// home trigger must then search and report no reply rather than open it again.
		service().removeGate(removed);
		main.findViewById(R.id.gateTrigger).performClick();
		until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.btnWalk) != null);
		press(R.id.btnWalk);

		assertEquals(host.app.getString(R.string.err_open_gate_no_reply), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// Still only the first open: the search after the removal never reached the gate.
		assertEquals(Arrays.asList(1), gate.opened);
	}

	@Test
	public void syncWritesTheWhitelistAndTakesTheEvents() throws Exception {
		// The pending list-creation flag is set before login, and logging in is expected to clear
		// it.
		new Utils(host.app).setPendingListCreation();
		ListView list = gates(start(MANAGER));
		assertFalse(new Utils(host.app).isPendingListCreation());
		// A key presented before the sync leaves a refused record, which the sync must collect.
		gate.fob(FOB);
		open(list, 0, R.id.btnSync);

		assertTrue(gate.opened.isEmpty());
		// The sync writes the engine's listaBranca to the gate byte for byte, and leaves no record
		// uncollected.
		assertArrayEquals(engine().meusBLEs.get(GATE).listaBranca, gate.whitelist());
		assertEquals(0, gate.pending());
		assertTrue(events().toString(), events().containsAll(Arrays.asList("Gate_RefusedAccess", "Gate_Update_Authorizations")));
	}

	@Test
	public void theTestScreenShowsTheGatesReadings() throws Exception {
		ListView list = gates(start(MANAGER));
		gate.fob(FOB);
		TestesListaFragment tests = testScreen(list);
		((CheckBox) tests.rootView.findViewById(R.id.checkHorario)).setChecked(true);
		((CheckBox) tests.rootView.findViewById(R.id.checkPonteiros)).setChecked(true);
		// The gate reads these back without leading zeros; only the first five characters of the
		// time are compared, so seconds may follow.
		tests.dateField.setText("01.02.27");
		tests.timeField.setText("10:30");
		tests.startStorageField.setText("800");
		tests.endStorageField.setText("810");
		press(tests.rootView.findViewById(R.id.gateTrigger));
		assertEquals("1.2.27 10:30", tests.dateField.getText() + " " + tests.timeField.getText().subSequence(0, 5));

		((CheckBox) tests.rootView.findViewById(R.id.checkHorario)).setChecked(false);
		((CheckBox) tests.rootView.findViewById(R.id.checkPonteiros)).setChecked(false);
		((CheckBox) tests.rootView.findViewById(R.id.checkDescarga)).setChecked(true);
		press(tests.rootView.findViewById(R.id.gateTrigger));
		// After the discharge test, both fields show 810, the end bound entered earlier.
		assertEquals("810 810", tests.startStorageField.getText() + " " + tests.endStorageField.getText());
		assertTrue(events().contains("Gate_RefusedAccess"));
	}

	@Test
	public void aTestWithABadStorageBoundIsNotSent() throws Exception {
		TestesListaFragment tests = testScreen(gates(start(MANAGER)));
		((CheckBox) tests.rootView.findViewById(R.id.checkPonteiros)).setChecked(true);
		// "80G" is not a number, so the test must be refused locally with a toast.
		tests.startStorageField.setText("80G");
		tests.endStorageField.setText("810");
		Dialog before = ShadowDialog.getLatestDialog();
		tests.rootView.findViewById(R.id.gateTrigger).performClick();
		// Gives any dialog a chance to appear before checking that none did.
		host.idle(500);
		assertNotNull(ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowDialog.getLatestDialog() == before); // no progress dialog: nothing went to the gate
	}

	@Test
	public void aDataSyncSetsTheGatesUpAgain() throws Exception {
		ParentActivity main = start(MANAGER);
		host.server.addLicense(user, "GATE_CONTROL", 51, System.currentTimeMillis() + 86400000L * 365, GATE2, MANAGER);
		host.server.addGate(GATE2, "Garagem", user);
		shadowOf(main).clickMenuItem(R.id.refresh);
		// The wait is the assertion: the refresh must add GATE2 to the engine with a whitelist.
		until(() -> engine().meusBLEs.containsKey(GATE2) && engine().meusBLEs.get(GATE2).listaBranca != null);
	}

	@Test
	public void bluetoothOffAndOn() throws Exception {
		ListView list = gates(start(MANAGER));
		BluetoothAdapter adapter = ((BluetoothManager) host.app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		switchBluetooth(adapter, false);
		// These are literal strings, not resources, so a change of wording in the app breaks this
		// test.
		assertEquals("Bluetooth desligado, sem acesso a portões", shadowOf(nm).getNotification(287161).extras.getString("android.text"));
		assertEquals("Bluetooth Desligado", shadowOf(nm).getNotification(8).extras.getString("android.title"));
		switchBluetooth(adapter, true);
		assertEquals(host.app.getString(R.string.ble_service_status_running),
				shadowOf(nm).getNotification(287161).extras.getString("android.text"));
		// Turning Bluetooth back on must cancel notification 8, not just update it.
		assertEquals(null, shadowOf(nm).getNotification(8));
		assertTrue(events().containsAll(Arrays.asList("CRB_Bluetooth_Off", "CRB_Bluetooth_On")));
		open(list, 0, R.id.btnMain);
		assertEquals(Arrays.asList(1), gate.opened);
	}

	@Test
	public void withoutBluetoothLeTheEngineSaysSoAndStops() throws Exception {
		// The feature is removed before login, so the service is started on a device without
		// Bluetooth LE.
		shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		host.login("ana@example.com", "segredo");
		assertEquals(null, engine());
		assertTrue(shadowOf(service()).isStoppedBySelf());
		NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(host.app.getString(R.string.ble_service_err_bt_not_supported),
				shadowOf(nm).getNotification(287161).extras.getString("android.text"));
	}

	@Test
	public void aUsersCodeOpensWithoutManagingTheGate() throws Exception {
		// Snapshot taken before login; a user code must neither rewrite the whitelist nor collect
		// the gate's one pending record.
		byte[] installed = gate.whitelist();
		open(gates(start(USER)), 0, R.id.btnWalk);

		assertEquals(Arrays.asList(2), gate.opened);
		assertArrayEquals(installed, gate.whitelist());
		assertEquals(1, gate.pending());
		assertTrue(events().contains("Gate_Activation_Accepted"));
	}

	@Test
	public void aGateRefusesACodeThatIsNotItsOwn() throws Exception {
		// Both gates use the same codes, but the user's codes differ from them by one character,
		// so each row fails with its own error and nothing opens.
		BleGate garage = new BleGate(GATE2, MANAGER, USER, 50);
		host.server.addLicense(user, "GATE_CONTROL", 51, System.currentTimeMillis() + 86400000L * 365, GATE2, "A1B2C3D4E5F7");
		host.server.addGate(GATE2, "Garagem", user);
		ListView list = gates(start("0123456789ABCDEF0124"));
		open(list, 1, R.id.btnMain);
		assertEquals(host.app.getString(R.string.err_invalid_master_code), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		open(list, 0, R.id.btnMain);
		assertEquals(host.app.getString(R.string.err_invalid_access_code), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		assertTrue(gate.opened.isEmpty() && garage.opened.isEmpty());
		assertFalse(events().contains("Gate_Activation_Accepted"));
	}

	@Test
	public void theWhitelistCarriesTheGatesKeysWithTheirProfilesAndTheRecordsComeBack() throws Exception {
		ParentActivity main = start(MANAGER);
		// GregorianCalendar months count from zero, so months 9 and 1 here, and 5 below, are the
		// tenth, second and sixth months, matching the comments on the whitelist bytes.
		new Utils(host.app).saveDLST(new GregorianCalendar(2000, 9, 15).getTimeInMillis(), new GregorianCalendar(2000, 1, 18).getTimeInMillis());
		JSONObject doc = host.server.userDocument(user);
		String owner = "idUser:" + user + ",counter:0,deleted:0,createdDate:0";
		doc.getJSONArray("holidays").put(new JSONObject("{id:71,description:'Natal',day:25,month:12," + owner + "}"));
		// The days mask 0x80 | 0x02 is 130, written to the gate as the byte 82 checked below.
		doc.getJSONArray("accessSchedules").put(new JSONObject("{id:72,name:'Manhã',removedDate:0,startTime:'0800',endTime:'1230',days:"
				+ (0x80 | 0x02) + "," + owner + "}"));
		doc.getJSONArray("accessProfiles").put(new JSONObject("{id:73,name:'Diarista',gateType:1,expireDate:"
				+ new GregorianCalendar(2030, 5, 30, 12, 0).getTimeInMillis() + "," + owner
				+ ",profileAccessSchedules:[{idAccessProfile:73,idAccessSchedule:72,deleted:0}]}"));
		doc.getJSONArray("devices").put(new JSONObject("{id:74,deviceType:1,name:'Chave da diarista',bleInfo:'" + FOB + "'," + owner
				+ ",gateDevices:[{idGate:" + doc.getJSONArray("gates").getJSONObject(0).getLong("id") + ",idDeviceUser:" + user
				+ ",idDevice:74,idAccessProfile:73,accessCode:'',descriptionAuth:'',descriptionManager:'',createdDate:0,counter:0,deleted:0}]}"));
		assertTrue(new Utils(host.app).persistUserData(doc));
		shadowOf(main).clickMenuItem(R.id.refresh);
		// Waits for the longer list the new key and profile produce; the byte checks below run to
		// offset 75.
		until(() -> engine().meusBLEs.get(GATE).listaBranca.length == 75);
		ListView list = gates(main);
		open(list, 0, R.id.btnSync);

		byte[] l = gate.whitelist();
		assertEquals("02 01 01 01 00 43 00 4B 00 AA 55 0C", hex(l, 4, 16)); // counts, where the keys start, size
		assertEquals("66 55 44 33 22 11 15 10 18 02", hex(l, 32, 42)); // the phone, daylight saving 15/10 to 18/02
		assertEquals("18 0B", hex(l, 48, 50)); // 25/12
		assertEquals("1D 05 EE 07 00 FF FF FF FF FF FF FF", hex(l, 50, 62)); // valid to 30/06/2030, time range 0
		assertEquals("00 08 1E 0C 82", hex(l, 62, 67)); // 08:00 to 12:30, holidays and Mondays
		assertEquals("07 00 00 00 0B F0 01 00", hex(l, 67, 75)); // the key, car gate, profile 0

		// One key is on the whitelist and one is not, so the sync must bring back one accepted and
		// one refused record.
		gate.fob(FOB);
		gate.fob("F0:0B:00:00:00:08");
		open(list, 0, R.id.btnSync);
		assertEquals(Arrays.asList(1), gate.opened);
		List<String> records = new ArrayList<>();
		// Keeps only events for this gate, as "type arg2", so that records from other sources do
		// not count.
		for (Object e : new DBFacade(host.app).listEvents())
			if (((Event) e).getArg1().equals(GATE)) records.add(((Event) e).getEventType() + " " + ((Event) e).getArg2());
		assertTrue(records.toString(), records.containsAll(Arrays.asList("Gate_Activation " + FOB, "Gate_RefusedAccess F0:0B:00:00:00:08")));
	}

	@Test
	public void aGateStillConnectedTakesTheNextCommand() throws Exception {
		ListView list = gates(start(MANAGER));
		open(list, 0, R.id.btnSync);
		TestesListaFragment tests = testScreen(list);
		// With no test ticked, the screen keeps the connection open, reading the gate.
		tests.rootView.findViewById(R.id.gateTrigger).performClick(); // no test ticked: it keeps reading the gate
		until(() -> tests.endStorageField.getText().toString().equals("800")); // it has read the gate
		// A return of 0 means the command was taken over the connection already open.
		assertEquals(0, service().acionarGate(tests.gate, GateType.Pedestrian));
		until(() -> events().contains("Gate_Activation_Accepted"));
		assertEquals(Arrays.asList(2), gate.opened);
	}

	@Test
	public void aManagedGateWithoutAListIsLetGoAfterItsSync() throws Exception {
		BleGate garage = new BleGate(GATE2, MANAGER, USER, 50);
		ParentActivity main = start(MANAGER);
		host.server.addLicense(user, "GATE_CONTROL", 51, System.currentTimeMillis() + 86400000L * 365, GATE2, MANAGER);
		long garageId = host.server.addGate(GATE2, "Garagem", user);
		// a key on the garage with a profile that has no time range yet: no list can be made for it
		JSONObject doc = host.server.userDocument(user);
		String owner = "idUser:" + user + ",counter:0,deleted:0,createdDate:0";
		doc.getJSONArray("accessProfiles").put(new JSONObject("{id:73,name:'Diarista',gateType:1,expireDate:"
				+ new GregorianCalendar(2030, 5, 30, 12, 0).getTimeInMillis() + "," + owner + ",profileAccessSchedules:[]}"));
		doc.getJSONArray("devices").put(new JSONObject("{id:74,deviceType:1,name:'Chave da diarista',bleInfo:'" + FOB + "'," + owner
				+ ",gateDevices:[{idGate:" + garageId + ",idDeviceUser:" + user
				+ ",idDevice:74,idAccessProfile:73,accessCode:'',descriptionAuth:'',descriptionManager:'',createdDate:0,counter:0,deleted:0}]}"));
		assertTrue(new Utils(host.app).persistUserData(doc));
		shadowOf(main).clickMenuItem(R.id.refresh);
		until(() -> engine().meusBLEs.containsKey(GATE2));
		assertEquals(null, engine().meusBLEs.get(GATE2).listaBranca);
		ListView list = gates(main);
		// Row 0 is the garage here, as the asserts on garage show; a sync of a gate without a list
		// must end without an error.
		open(list, 0, R.id.btnSync);

		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog); // no error after it
		// Without a list to write, the sync must still disconnect from the gate.
		assertFalse(garage.connected());
		open(list, 0, R.id.btnMain);
		assertEquals(Arrays.asList(1), garage.opened);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertFalse(garage.connected());
	}

	/**
	 * Robolectric 4.18 gives an ordered broadcast its pending result when it queues it, so a second
	 * one queued for the same receiver makes the first finish it twice ("Broadcast already
	 * finished"). The app's receivers use neither the order nor the result, so these go out plain.
	 */
	@Implements(className = ShadowContextImpl.CLASS_NAME)
	public static class PlainOrderedBroadcasts extends ShadowContextImpl {
		/**
		 * Only the two-argument overload is replaced; other sendOrderedBroadcast overloads still
		 * go through ShadowContextImpl.
		 */
		@Implementation
		protected void sendOrderedBroadcast(Intent intent, String permission) {
			sendBroadcast(intent, permission);
		}
	}
}
