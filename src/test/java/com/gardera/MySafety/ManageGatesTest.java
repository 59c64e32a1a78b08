/*
 * Robolectric tests of the gate screens, run against the local server both through the app and
 * through direct HTTP calls. call() speaks to the server as a user's phone would and seeds state:
 * activation codes, access requests and their answers, and whole user documents with holidays,
 * schedules and profiles. setUp leaves three users and two gates, one managed by ana and one by
 * caio, who has already admitted ana. Screens are opened from the login through the drawer;
 * gateView keeps the gate screen's controller so tests can pause, resume or recreate it. Results
 * are checked in list views, the app's database, toasts, the pending-list flag and the server's
 * user documents.
 */
package com.gardera.MySafety;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gardera.ineltec.db.DBFacade;
import com.gardera.ineltec.utils.Utils;
import com.gardera.ineltec.vo.AccessProfile;
import com.gardera.ineltec.vo.AccessSchedules;
import com.gardera.ineltec.vo.Gate;
import com.gardera.ineltec.vo.GateType;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.MySafetyServer;

/**
 * Managing gates (issue 7): each job from the app's start with a logged-in user, against the
 * stand-in server, then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ManageGatesTest {
	/**
	 * Each address is also the BLE address of its gate's licence, so licence and gate match.
	 */
	static final String GATE_BLE = "AA:BB:CC:DD:EE:01", OTHER_BLE = "AA:BB:CC:DD:EE:02";
	/**
	 * 365L keeps the product in long: 31,536,000,000 ms, beyond the range of int.
	 */
	static final long YEAR = 365L * 24 * 3600 * 1000;
	@Rule
	public final Host host = new Host();
	/**
	 * Server ids returned by addUser and addGate.
	 */
	long ana, bia, caio, gate, otherGate;

	@Before
	public void setUp() throws Exception {
		// Ana manages the gate "Portaria"; Caio manages "Garagem" and has let Ana in; Bia has no gate.
		ana = user("Ana Souza", "ana", "11144477735");
		// Each user gets its own document number.
		bia = user("Bia Lima", "bia", "52998224725");
		caio = user("Caio Reis", "caio", "39053344705");
		// Licence for 20 elements; under that count the gate screen has five tabs and offers only
		// the two fixed profiles.
		host.server.addLicense(ana, "GATE_CONTROL", 20, System.currentTimeMillis() + YEAR, GATE_BLE, "1234");
		gate = host.server.addGate(GATE_BLE, "Portaria", ana);
		host.server.addLicense(caio, "GATE_CONTROL", 20, System.currentTimeMillis() + YEAR, OTHER_BLE, "5678");
		otherGate = host.server.addGate(OTHER_BLE, "Garagem", caio);
		// After this ana's list holds Garagem at row 0 and her own Portaria at row 1.
		grant("ana", "caio", otherGate);
	}

	/** The user asks for access to the manager's gate, and the manager lets him in. */
	void grant(String login, String manager, long gateId) throws Exception {
		// The manager's code is created first; the request returns an id, which the manager's
		// answer must name.
		long request = call(login, "/rest/requestGateAccess",
				new JSONObject().put("activationCode", code(manager, gateId))).getLong("id");
		// Accepted with profile id 1 and an empty comment.
		call(manager, "/rest/updateRequest", new JSONObject().put("id", request).put("state", "ACCEPTED")
				.put("idProfile", 1).put("comment", ""));
	}

	long user(String name, String login, String cpf) throws Exception {
		// Every user shares the password "segredo", stored as its MD5, and the phone's IMEI.
		return host.server.addUser(name, login + "@example.com", cpf, Utils.MD5_Hash("segredo"), Host.IMEI);
	}

	/** A call to the server as the user's phone makes it. */
	JSONObject call(String login, String path, JSONObject body) throws Exception {
		// Every path sits under /mysafety on the server's host and port.
		HttpURLConnection c = (HttpURLConnection) new URL("http://" + MySafetyServer.HOST + ":" + MySafetyServer.PORT
				+ "/mysafety" + path).openConnection();
		c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder()
				.encodeToString((login + "@example.com:" + Utils.MD5_Hash("segredo")).getBytes(StandardCharsets.UTF_8)));
		// With a body, setDoOutput makes HttpURLConnection send a POST; without one it sends a
		// GET.
		if (body != null) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
		}
		// getInputStream throws for an error status, so a refused call ends the test with an
		// IOException.
		return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	int code(String manager, long gateId) throws Exception {
		// The server returns the code as a number; tests format it with Utils.convertTo4Digits
		// before typing it.
		return call(manager, "/rest/createGateActivationCode", new JSONObject().put("idGate", gateId)).getInt("activationCode");
	}

	/**
	 * Set by drawer() so a test can reach the home screen later.
	 */
	ParentActivity main;

	<T extends Activity> T drawer(String login, int position, Class<T> expected) throws Exception {
		// Logs in anew on every call.
		main = host.login(login + "@example.com", "segredo");
		return host.drawer(main, position, expected);
	}

	/** A tap on a list's row, as the list hands it to its listener. */
	static void tap(ListView list, int position) {
		// The adapter's item id is passed too, so a listener that reads the id gets what a real
		// tap gives.
		list.performItemClick(null, position, list.getAdapter().getItemId(position));
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Opens the activity the given one started last, keeping its controller. */
	<T extends Activity> ActivityController<T> open(Activity from, Class<T> expected) {
		Intent next = shadowOf(from).getNextStartedActivity();
		// There is no null check here, unlike Host.follow, so a missing start fails with an
		// exception.
		assertEquals(expected.getName(), next.getComponent().getClassName());
		ActivityController<T> c = Robolectric.buildActivity(expected, next).setup();
		host.idle(0);
		return c;
	}

	AlertDialog dialog() {
		// No waiting, unlike Host.dialog: the dialog must already exist, and the latest one is
		// cast to AlertDialog.
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	void click(AlertDialog d, int button) {
		d.getButton(button).performClick();
		// One idle pass runs what the click set off.
		host.idle(0);
	}

	@Test
	public void gatesListOpensManagedGatesAndEditsOwnDescription() throws Exception {
		// Drawer row 2 is the gates list.
		AccessibleGatesActivity gates = drawer("ana", 2, AccessibleGatesActivity.class);
		ListView list = gates.findViewById(R.id.listAccesGates);
		// Two rows: Garagem first, Portaria second.
		assertEquals(2, list.getCount());
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Portaria", text(row, R.id.gate_name));
		assertEquals("Ana Souza", text(row, R.id.gate_desc)); // the manager's own description

		// A long press on a row opens the trigger dialog.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		assertEquals("Acionar portão", shadowOf(dialog()).getTitle());
		dialog().dismiss();

		// Garagem is Caio's: its description is Ana's own, edited in place.
		tap(list, 0);
		AlertDialog edit = dialog();
		((EditText) edit.findViewById(R.id.tvDesc)).setText("  Garagem do prédio ");
		// The spaces around the typed text are trimmed on save, as the next check shows.
		click(edit, AlertDialog.BUTTON_POSITIVE);
		assertEquals("Garagem do prédio", text(list.getAdapter().getView(0, null, list), R.id.gate_desc));

		tap(list, 1);
		GateViewActivity view = host.follow(gates, GateViewActivity.class);
		// A managed gate under a licence for 20 opens its five-tab screen.
		assertEquals(5, view.getActionBar().getTabCount());
		assertEquals("Portaria", ((EditText) view.findViewById(R.id.tvName)).getText().toString());
	}

	@Test
	public void addGateWithTheManagersCode() throws Exception {
		// The code is made as ana for Portaria and typed as four digits.
		String code = Utils.convertTo4Digits(code("ana", gate));
		main = host.login("bia@example.com", "segredo");
		// With no gate, the home screen's gate button offers a list; item 0 opens the gates list,
		// which shows the request dialog.
		main.findViewById(R.id.gateTrigger).performClick();
		host.idle(0);
		shadowOf(dialog()).clickOnItem(0); // "Solicitar acesso"
		AccessibleGatesActivity gates = host.follow(main, AccessibleGatesActivity.class);
		// The request dialog's view is the EditText itself.
		AlertDialog ask = dialog();
		((EditText) shadowOf(ask).getView()).setText(code);
		click(ask, AlertDialog.BUTTON_POSITIVE);
		// The toast comes after the server answers, so the test waits for it.
		host.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Solicitação enviada", ShadowToast.getTextOfLatestToast());

		// Reset so the wait below sees only the second request's toast.
		ShadowToast.reset();
		// A second request with the same code, from the menu, is refused as a duplicate.
		shadowOf(gates).clickMenuItem(R.id.request_access);
		((EditText) shadowOf(dialog()).getView()).setText(code);
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		host.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Já existe uma solicitação para este portão", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Set by gateView for tests that pause or recreate the gate screen.
	 */
	ActivityController<GateViewActivity> gateController;

	/** Ana's gate screen for Portaria, on the given tab. */
	GateViewActivity gateView(int tab) throws Exception {
		// Row 1 of ana's list is Portaria.
		return gateView(drawer("ana", 2, AccessibleGatesActivity.class), 1, tab);
	}

	GateViewActivity gateView(AccessibleGatesActivity gates, int row, int tab) {
		tap(gates.findViewById(R.id.listAccesGates), row);
		gateController = open(gates, GateViewActivity.class);
		GateViewActivity view = gateController.get();
		// Tabs under a count of 20 are 0 details, 1 keys, 2 phones, 3 holidays, 4 requests; with
		// the tests tab first they all shift by one.
		view.getActionBar().selectTab(view.getActionBar().getTabAt(tab));
		host.idle(0);
		return view;
	}

	boolean pendingList() {
		// Tests clear this flag before a change and expect it set after changes to keys, profiles,
		// holidays or schedules.
		return new Utils(host.app).isPendingListCreation();
	}

	@Test
	public void managerMakesAnActivationCode() throws Exception {
		GateViewActivity view = gateView(0);
		TextView shown = view.findViewById(R.id.tvCodAtiv);
		// Until a code exists, the field reads "Código não gerado".
		assertEquals("Código não gerado", shown.getText().toString());
		view.findViewById(R.id.btnCode).performClick();
		host.idleUntil(() -> !shown.getText().toString().equals("Código não gerado"));
		// Portaria is the first gate in ana's server document, which carries the code and its
		// expiry.
		JSONObject served = host.server.userDocument(ana).getJSONArray("gates").getJSONObject(0);
		assertEquals(Utils.convertTo4Digits(served.getInt("activationCode")), shown.getText().toString());
		// The expiry the app stored locally must equal the server's.
		assertEquals(served.getLong("activationCodeExpireDate"), (long) new DBFacade(host.app).getGate(GATE_BLE).getActivationCodeExpireDate());
	}

	@Test
	public void theGateScreenOutlivesARotation() throws Exception {
		gateView(0);
		gateController.recreate(); // the phone turns
		host.idle(0);
		GateViewActivity again = gateController.get();
		// Tabs and the name field come back after the recreate.
		assertEquals(5, again.getActionBar().getTabCount());
		assertEquals("Portaria", ((EditText) again.findViewById(R.id.tvName)).getText().toString());
	}

	@Test
	public void pendingRequestsAreAcceptedOrRejected() throws Exception {
		int code = code("ana", gate);
		// Both users request the same code, so two rows wait.
		call("bia", "/rest/requestGateAccess", new JSONObject().put("activationCode", code));
		call("caio", "/rest/requestGateAccess", new JSONObject().put("activationCode", code));
		GateViewActivity view = gateView(4);
		ListView list = view.findViewById(R.id.pendingRequests);
		// The list fills after a server call, so its adapter can still be null at first.
		host.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

		// Rows follow the order of the requests, so row 1 is caio's.
		list.getAdapter().getView(1, null, list).performClick(); // Caio's
		assertEquals("Caio Reis solicita acesso a este portão", shadowOf(dialog()).getMessage().toString());
		// Rejecting asks for a comment first; the row goes only once the comment is sent.
		click(dialog(), AlertDialog.BUTTON_NEGATIVE);
		AlertDialog comment = dialog();
		((EditText) shadowOf(comment).getView()).setText("Não mora aqui");
		click(comment, AlertDialog.BUTTON_POSITIVE);
		host.idleUntil(() -> list.getAdapter().getCount() == 1);
		assertEquals("Bia Lima", text(list.getAdapter().getView(0, null, list), R.id.tvName));

		list.getAdapter().getView(0, null, list).performClick();
		// Accepting needs only the confirmation.
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		host.idleUntil(() -> list.getAdapter().getCount() == 0);
		// After acceptance, Portaria is the first gate in bia's document, while rejected caio
		// still has one gate.
		assertEquals("Portaria", host.server.userDocument(bia).getJSONArray("gates").getJSONObject(0).getString("name"));
		assertEquals(1, host.server.userDocument(caio).getJSONArray("gates").length()); // Garagem only
	}

	@Test
	public void anEditedGateKeepsNoRemovalDateAndNoActivationCode() throws Exception {
		GateViewActivity view = gateView(0);
		((EditText) view.findViewById(R.id.tvName)).setText("Portaria Norte");
		// Pausing the screen writes the edited name to the database.
		gateController.pause();
		// Counts rows for GATE_BLE where removal date, code and code expiry are all null.
		Cursor row = new DBFacade(host.app).getReadableDatabase().query("Gate", null, "ble_info = ? AND removed_date IS NULL"
				+ " AND current_activation_code IS NULL AND activation_code_expire_date IS NULL", new String[] { GATE_BLE }, null, null, null);
		assertEquals(1, row.getCount());
		row.close();
	}

	@Test
	public void gateDetailsEditNameAndOpen() throws Exception {
		GateViewActivity view = gateView(0);
		EditText name = view.findViewById(R.id.tvName), description = view.findViewById(R.id.tvDesc);
		assertEquals("Portaria", name.getText().toString());
		// The spaces around the name are trimmed when stored.
		name.setText(" Portaria Norte ");
		description.setText("Entrada da rua A");
		// Pausing is what saves the fields here.
		gateController.pause();
		Gate stored = new DBFacade(host.app).getGate(GATE_BLE);
		assertEquals("Portaria Norte", stored.getName());
		assertEquals("Entrada da rua A", stored.getDescription());

		view.findViewById(R.id.gateTrigger).performClick();
		assertEquals("Acionar portão", shadowOf(dialog()).getTitle());
	}

	@Test
	public void authorisedKeysAndPhones() throws Exception {
		// bia is granted Portaria, so the phones tab has a second row.
		grant("bia", "ana", gate);
		GateViewActivity view = gateView(1);
		ListView crbs = view.findViewById(R.id.listAuthCrbs);
		// The keys tab starts empty.
		assertEquals(0, crbs.getCount());
		shadowOf(view).clickMenuItem(R.id.action_associate);
		Intent scan = shadowOf(view).getNextStartedActivity();
		assertEquals(ScanActivity.class.getName(), scan.getComponent().getClassName());
		// The scan is started with its title in SCAN_TITLE_ATTR.
		assertEquals("Procurando sKeys", scan.getStringExtra("SCAN_TITLE_ATTR"));
		// The key stand-in is written elsewhere: the result is handed back as ScanActivity's
		// BleDeviceConfirmListener returns it for the key the user picked.
		new Utils(host.app).clearPendingListCreation();
		// Name, address and type 1 come back under the scan screen's extras keys.
		shadowOf(view).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("DEVICE_NAME_ATTR", "sKEY Rua")
				.putExtra("DEVICE_ADDRESS_ATTR", "C0:FF:EE:00:00:01").putExtra("DEVICE_TYPE_ATTR", 1));
		host.idle(0);
		assertEquals(1, crbs.getCount());
		assertEquals("sKEY Rua", text(crbs.getAdapter().getView(0, null, crbs), R.id.gate_name));
		assertTrue(pendingList());

		tap(crbs, 0);
		ActivityController<GateDeviceViewActivity> device = open(view, GateDeviceViewActivity.class);
		TextView profile = device.get().findViewById(R.id.tvNameProfile);
		// A newly added key gets "Liberado Geral".
		assertEquals("Liberado Geral", profile.getText().toString());
		assertEquals("C0:FF:EE:00:00:01", ((EditText) device.get().findViewById(R.id.edt_dev_addres)).getText().toString());
		new Utils(host.app).clearPendingListCreation();
		profile.performClick();
		ListView profiles = shadowOf(dialog()).getView().findViewById(R.id.listProfilesOrTime);
		// Under a licence for 20 the picker holds the two fixed profiles, and row 1 is
		// "Bloqueado".
		assertEquals(2, profiles.getCount());
		tap(profiles, 1);
		assertEquals("Bloqueado", profile.getText().toString());
		assertTrue(pendingList());

		shadowOf(device.get()).clickMenuItem(R.id.action_delete);
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		// Deleting, once confirmed, closes the device screen.
		assertTrue(device.get().isFinishing());
		gateController.pause().resume(); // back on the gate's screen
		assertEquals(0, crbs.getCount());

		view.getActionBar().selectTab(view.getActionBar().getTabAt(2));
		host.idle(0);
		ListView phones = view.findViewById(R.id.listAuthPhones);
		// Row 0 is the manager's own phone, kept in the list but hidden.
		assertEquals(View.GONE, phones.getAdapter().getView(0, null, phones).getVisibility()); // Ana's own
		assertEquals("Bia Lima", text(phones.getAdapter().getView(1, null, phones), R.id.gate_name));
		tap(phones, 1);
		GateDeviceViewActivity phone = open(view, GateDeviceViewActivity.class).get();
		assertEquals("Bia Lima", phone.getTitle().toString());
		assertEquals((short) 3, phone.device.getType());
	}

	/** Fills the holiday dialog and saves it. */
	void saveHoliday(String description, int month, int day) {
		host.idle(0); // the dialog's show listener sets the save button
		// The month is passed 1-based and given to DatePicker 0-based, in the fixed year 2030;
		// saveHoliday("Padroeira", 10, 12) sets 12 October, shown as "12/10 - Padroeira".
		AlertDialog d = dialog();
		((DatePicker) d.findViewById(R.id.holidayDate)).updateDate(2030, month - 1, day);
		((EditText) d.findViewById(R.id.holidayDescrptEditText)).setText(description);
		click(d, AlertDialog.BUTTON_POSITIVE);
	}

	/** Adds, edits and deletes a holiday through a list's menu and rows. */
	void addEditDeleteHoliday(Activity screen, ListView list) {
		// Shared by the gate's holiday tab and the general holidays screen, which use the same
		// ids.
		new Utils(host.app).clearPendingListCreation();
		shadowOf(screen).clickMenuItem(R.id.action_add_holiday);
		saveHoliday("Aniversário da cidade", 1, 25);
		assertEquals(1, list.getCount());
		assertTrue(pendingList());

		tap(list, 0);
		// In the row dialog the neutral button edits and the positive button removes.
		click(dialog(), AlertDialog.BUTTON_NEUTRAL); // Editar
		saveHoliday("Padroeira", 10, 12);
		// Editing replaces the row rather than adding one.
		assertEquals(1, list.getCount());
		assertEquals("12/10 - Padroeira", text(list.getAdapter().getView(0, null, list), R.id.holiday_date));

		new Utils(host.app).clearPendingListCreation();
		tap(list, 0);
		click(dialog(), AlertDialog.BUTTON_POSITIVE); // Remover
		assertEquals(0, list.getCount());
		assertTrue(pendingList());
	}

	@Test
	public void gateHolidays() throws Exception {
		GateViewActivity view = gateView(3);
		addEditDeleteHoliday(view, view.findViewById(R.id.dayoffList));
	}

	@Test
	public void holidays() throws Exception {
		// Drawer row 5 opens the holidays screen.
		HolidayFragment screen = drawer("ana", 5, HolidayFragment.class);
		addEditDeleteHoliday(screen, screen.findViewById(R.id.dayoffList));
	}

	@Test
	public void aOneOffHolidayFromTheServerStaysOneOff() throws Exception {
		// Ana's holiday of 25 January 2031 only, as her phone uploaded it before.
		call("ana", "/rest/saveUser", new JSONObject().put("id", ana)
				.put("myPhone", new JSONObject().put("id", 1).put("imei", Host.IMEI))
				.put("holidays", new JSONArray().put(new JSONObject().put("id", 10).put("idUser", ana)
						.put("description", "Ponte").put("day", 25).put("month", 1).put("year", 2031)
						.put("recurrent", false).put("counter", 1).put("deleted", 0))));
		// The document uploaded above carries myPhone with the same IMEI, which ties it to this
		// phone, and one holiday marked not recurrent.
		HolidayFragment screen = drawer("ana", 5, HolidayFragment.class);
		tap(screen.findViewById(R.id.dayoffList), 0);
		click(dialog(), AlertDialog.BUTTON_NEUTRAL); // Editar
		host.idle(0);
		// The edit dialog must show that holiday as one-off.
		assertFalse(((CompoundButton) dialog().findViewById(R.id.recurrent)).isChecked());
	}

	/**
	 * 86,400,000 ms.
	 */
	static final long DAY = 24L * 3600 * 1000;

	/** Ana's schedules and profiles, as her phone uploaded them before: Diaristas uses Comercial, Antigos (expired) Noturno. */
	void seedSchedules() throws Exception {
		// Day masks use bit 0 for Sunday through bit 6 for Saturday and bit 7 for holidays: 0x3E
		// is bits 1 to 5, Monday to Friday, and 0x42 is bits 1 and 6, Monday and Saturday.
		long now = System.currentTimeMillis();
		// Diaristas expires a year from now and uses schedule 10; Antigos expired a day ago and
		// uses schedule 11.
		call("ana", "/rest/saveUser", new JSONObject().put("id", ana)
				.put("myPhone", new JSONObject().put("id", 1).put("imei", Host.IMEI))
				.put("accessSchedules", new JSONArray().put(schedule(10, "Comercial", "0800", "1800", 0x3E))
						.put(schedule(11, "Noturno", "2200", "0600", 0x42)))
				.put("accessProfiles", new JSONArray().put(profile(10, "Diaristas", now + YEAR, 10))
						.put(profile(11, "Antigos", now - DAY, 11))));
	}

	JSONObject schedule(long id, String name, String start, String end, int days) throws Exception {
		// Times are four-digit HHmm strings, the form the app stores, for example "2200".
		return new JSONObject().put("id", id).put("idUser", ana).put("name", name).put("startTime", start)
				.put("endTime", end).put("days", days).put("createdDate", 1).put("removedDate", 0).put("counter", 1)
				.put("deleted", 0);
	}

	JSONObject profile(long id, String name, long expire, long schedule) throws Exception {
		// Each profile links to one schedule through a row naming both ids.
		return new JSONObject().put("id", id).put("idUser", ana).put("name", name).put("gateType", 3)
				.put("createdDate", 1).put("expireDate", expire).put("counter", 1).put("deleted", 0)
				.put("profileAccessSchedules", new JSONArray().put(new JSONObject().put("idAccessProfile", id)
						.put("idAccessSchedule", schedule).put("deleted", 0)));
	}

	void touch(View v) {
		// One ACTION_UP at (0, 0) is sent as a touch event rather than a click, then one idle pass
		// lets the field's picker show.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		host.idle(0);
	}

	void time(Activity screen, int field, int hour, int minute) {
		touch(screen.findViewById(field));
		// The field's picker is the latest dialog.
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(hour, minute);
		// The positive button writes the chosen time into the field.
		click(picker, AlertDialog.BUTTON_POSITIVE);
	}

	void check(Activity screen, int toggle, boolean on) {
		((CompoundButton) screen.findViewById(toggle)).setChecked(on);
	}

	AccessSchedules stored(String name) {
		// Null when no schedule has that name, which is how deletion is checked.
		return new DBFacade(host.app).getAccessScheduleByName(name);
	}

	@Test
	public void schedules() throws Exception {
		seedSchedules();
		AccessSchedulesActivity screen = drawer("ana", 3, AccessSchedulesActivity.class);
		// The two seeded schedules.
		assertEquals(2, ((ListView) screen.findViewById(R.id.listProfilesOrTime)).getCount());
		new Utils(host.app).clearPendingListCreation();
		shadowOf(screen).clickMenuItem(R.id.action_add);
		host.idle(0);
		((EditText) screen.findViewById(R.id.etName)).setText("Plantão");
		// 22:00 to 06:30 with Saturday (0x40) and holiday (0x80) gives the 0xC0 checked below.
		time(screen, R.id.etInicial, 22, 0);
		time(screen, R.id.etFinal, 6, 30);
		check(screen, R.id.toggleSaturday, true);
		check(screen, R.id.toggleHoliday, true);
		shadowOf(screen).clickMenuItem(R.id.action_save);
		host.idle(0);
		AccessSchedules created = stored("Plantão");
		// Stored times drop the colon.
		assertEquals("2200", created.getStartTime());
		assertEquals("0630", created.getEndTime());
		assertEquals(0xC0, created.getDays());
		assertTrue(pendingList());

		ListView list = screen.findViewById(R.id.listProfilesOrTime);
		// The new schedule is row 2, after the two seeded ones.
		assertEquals(3, list.getCount());
		tap(list, 2);
		click(dialog(), AlertDialog.BUTTON_NEUTRAL); // Editar
		// The edit form shows the stored "2200" as "22:00".
		assertEquals("22:00", ((EditText) screen.findViewById(R.id.etInicial)).getText().toString());
		check(screen, R.id.toggleHoliday, false);
		check(screen, R.id.toggleMonday, true);
		shadowOf(screen).clickMenuItem(R.id.action_save);
		host.idle(0);
		// Monday on and holiday off: 0x02 | 0x40 = 0x42.
		assertEquals(0x42, stored("Plantão").getDays());

		list = screen.findViewById(R.id.listProfilesOrTime);
		tap(list, 0); // Comercial, used by Diaristas
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		// A schedule used by a profile cannot be removed; the toast names it and the list keeps
		// three rows.
		assertEquals("O horário Comercial está associado a um perfil", ShadowToast.getTextOfLatestToast());
		assertEquals(3, list.getCount());
		tap(list, 2);
		click(dialog(), AlertDialog.BUTTON_POSITIVE); // Remover
		assertEquals(2, list.getCount());
		// Removal deletes the schedule from the database.
		assertNull(stored("Plantão"));
	}

	@Test
	public void aScheduleBeingEditedOutlivesARotation() throws Exception {
		main = host.login("ana@example.com", "segredo");
		((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 3, 3);
		// The screen is opened directly, not through drawer(), so its controller is kept for the
		// recreate.
		ActivityController<AccessSchedulesActivity> controller = open(main, AccessSchedulesActivity.class);
		shadowOf(controller.get()).clickMenuItem(R.id.action_add);
		host.idle(0);
		touch(controller.get().findViewById(R.id.etInicial));
		controller.recreate(); // the phone turns while the time picker is open
		host.idle(0);
		AccessSchedulesActivity screen = controller.get();
		// After the recreate the container holds exactly one fragment, not a second copy.
		assertEquals(1, ((ViewGroup) screen.findViewById(R.id.fragment_container)).getChildCount());
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(22, 0);
		click(picker, AlertDialog.BUTTON_POSITIVE);
		// The picker's time lands in the recreated screen's field.
		assertEquals("22:00", ((EditText) screen.findViewById(R.id.etInicial)).getText().toString());
	}

	AccessProfile storedProfile(String name) {
		return new DBFacade(host.app).getAccessProfileByName(name);
	}

	/** Picks a schedule on the profile's schedules tab. */
	void associate(AccessProfileFragment screen, int row) {
		// action_new opens a dialog listing the schedules the profile can take.
		shadowOf(screen).clickMenuItem(R.id.action_new);
		ListView available = shadowOf(dialog()).getView().findViewById(R.id.listProfilesOrTime);
		tap(available, row);
		host.idle(0);
	}

	@Test
	public void accessProfiles() throws Exception {
		seedSchedules();
		AccessProfileManagerFragment manager = drawer("ana", 4, AccessProfileManagerFragment.class);
		ListView list = manager.findViewById(R.id.listProfiles);
		// Four profiles: the two fixed ones and the two seeded, with Diaristas at row 2.
		assertEquals(4, list.getCount());
		shadowOf(manager).clickMenuItem(R.id.action_add);
		AccessProfileFragment screen = host.follow(manager, AccessProfileFragment.class);
		((EditText) screen.findViewById(R.id.accessProfileName)).setText("Visitantes");
		check(screen, R.id.checkBoxPedestrian, true);
		touch(screen.findViewById(R.id.accessProfileExpireDate));
		((DatePicker) dialog().findViewById(R.id.holidayDate)).updateDate(2031, 5, 30);
		// Calendar months are 0-based, so 5 in updateDate is June and the expiry is 30 June 2031.
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		screen.getActionBar().selectTab(screen.getActionBar().getTabAt(1));
		host.idle(0);
		// Row 1 of the picker is Noturno here.
		associate(screen, 1); // Noturno
		new Utils(host.app).clearPendingListCreation();
		shadowOf(screen).clickMenuItem(R.id.action_save);
		// The save toast shows straight away, without idling.
		assertEquals("Salvo com sucesso", ShadowToast.getTextOfLatestToast());
		AccessProfile created = storedProfile("Visitantes");
		// With pedestrian checked alone, the gate type is Pedestrian.
		assertEquals(GateType.Pedestrian, created.getGateType());
		Calendar expiry = Calendar.getInstance();
		expiry.setTimeInMillis(created.getExpireDate());
		assertEquals(2031, expiry.get(Calendar.YEAR));
		assertEquals(5, expiry.get(Calendar.MONTH));
		assertEquals(30, expiry.get(Calendar.DAY_OF_MONTH));
		assertEquals("Noturno", ((AccessSchedules) new DBFacade(host.app).getAccessProfilesSchedules(created.getId(), true).get(0)).getName());
		assertTrue(pendingList());

		tap(list, 2); // Diaristas, with Comercial
		screen = host.follow(manager, AccessProfileFragment.class);
		((EditText) screen.findViewById(R.id.accessProfileName)).setText("Diaristas e obras");
		check(screen, R.id.checkBoxAutomobile, false);
		screen.getActionBar().selectTab(screen.getActionBar().getTabAt(1));
		host.idle(0);
		ListView associated = screen.findViewById(R.id.listProfilesOrTime);
		tap(associated, 0);
		// The only schedule of a profile cannot be removed.
		assertEquals("O horário está em uso e não pode ser removido", shadowOf(dialog()).getMessage().toString());
		// With Comercial already on the profile, Noturno is the only row offered.
		associate(screen, 0); // Noturno, the only one left to pick
		tap(associated, 0); // Comercial
		// Once a second schedule is on the profile, Comercial can be removed.
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		shadowOf(screen).clickMenuItem(R.id.action_save);
		AccessProfile edited = storedProfile("Diaristas e obras");
		// Unchecking automobile leaves the type Pedestrian.
		assertEquals(GateType.Pedestrian, edited.getGateType());
		List<?> schedules = new DBFacade(host.app).getAccessProfilesSchedules(edited.getId(), true);
		assertEquals(1, schedules.size());
		assertEquals("Noturno", ((AccessSchedules) schedules.get(0)).getName());

		shadowOf(screen).clickMenuItem(R.id.action_delete);
		// Deleting closes the screen and removes the stored profile.
		assertTrue(screen.isFinishing());
		assertNull(storedProfile("Diaristas e obras"));
	}

	@Test
	public void aSchedulePickedTwiceLeavesThePickerUsable() throws Exception {
		seedSchedules();
		AccessProfileManagerFragment manager = drawer("ana", 4, AccessProfileManagerFragment.class);
		shadowOf(manager).clickMenuItem(R.id.action_add);
		AccessProfileFragment screen = host.follow(manager, AccessProfileFragment.class);
		screen.getActionBar().selectTab(screen.getActionBar().getTabAt(1));
		host.idle(0);
		associate(screen, 1); // Noturno
		shadowOf(screen).clickMenuItem(R.id.action_new);
		ListView available = shadowOf(dialog()).getView().findViewById(R.id.listProfilesOrTime);
		tap(available, 1); // Noturno again: not saved yet, so still offered
		// The second pick of Noturno is refused with a toast.
		assertEquals(host.app.getString(R.string.schedule_already_associated), ShadowToast.getTextOfLatestToast());
		tap(available, 0); // Comercial, in the same picker
		// The same picker still takes the next choice, leaving two schedules.
		assertEquals(2, ((ListView) screen.findViewById(R.id.listProfilesOrTime)).getCount());
	}

	// ---- the rules the jobs rest on ----

	/** A third gate of Ana's, Fundos, first in her list, under a licence for one element. */
	long smallGate() throws Exception {
		// A count of 1 is odd, so the tests tab is added; Fundos sorts first, moving Garagem and
		// Portaria to rows 1 and 2.
		host.server.addLicense(ana, "GATE_CONTROL", 1, System.currentTimeMillis() + YEAR, "AA:BB:CC:DD:EE:03", "9012");
		return host.server.addGate("AA:BB:CC:DD:EE:03", "Fundos", ana);
	}

	void scanned(GateViewActivity view, String address) {
		shadowOf(view).clickMenuItem(R.id.action_associate);
		// Hands a scanned key to the screen without running ScanActivity.
		shadowOf(view).receiveResult(shadowOf(view).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
				.putExtra("DEVICE_NAME_ATTR", "sKEY").putExtra("DEVICE_ADDRESS_ATTR", address).putExtra("DEVICE_TYPE_ATTR", 1));
		host.idle(0);
	}

	@Test
	public void licenceCountsLimitTheGate() throws Exception {
		// bia's request waits on Fundos.
		int code = code("ana", smallGate());
		call("bia", "/rest/requestGateAccess", new JSONObject().put("activationCode", code));
		// An odd count adds the tests tab before the others.
		GateViewActivity view = gateView(drawer("ana", 2, AccessibleGatesActivity.class), 0, 2);
		// Six tabs, so tab 2 is keys and tab 5 is requests.
		assertEquals(6, view.getActionBar().getTabCount());
		assertEquals("Testes", view.getActionBar().getTabAt(0).getText());
		// Keys: refused once they outnumber the count.
		scanned(view, "C0:FF:EE:00:00:01");
		scanned(view, "C0:FF:EE:00:00:02");
		// Two keys are taken under a count of 1.
		assertEquals(2, ((ListView) view.findViewById(R.id.listAuthCrbs)).getCount());
		// The third attempt starts no scan and shows the "Licenças" dialog.
		shadowOf(view).clickMenuItem(R.id.action_associate);
		assertNull(shadowOf(view).getNextStartedActivity());
		assertEquals("Licenças", shadowOf(dialog()).getTitle());
		// Requests: no more than half the count of elements on the gate.
		view.getActionBar().selectTab(view.getActionBar().getTabAt(5));
		ListView requests = view.findViewById(R.id.pendingRequests);
		// The list fills after a server call.
		host.idleUntil(() -> requests.getAdapter() != null && requests.getAdapter().getCount() == 1);
		requests.getAdapter().getView(0, null, requests).performClick();
		// Opening the request shows the licence-limit dialog.
		assertEquals("Limite da licença atingido", shadowOf(dialog()).getTitle());
	}

	@Test
	public void expiredProfilesAreNotOffered() throws Exception {
		seedSchedules();
		// bia is granted both gates, so she has a row on the phones tab of each.
		grant("bia", "ana", smallGate());
		grant("bia", "ana", gate);
		// In this list Fundos is row 0 and Portaria row 2; Portaria's phones tab is tab 2.
		AccessibleGatesActivity gates = drawer("ana", 2, AccessibleGatesActivity.class);
		// Under a licence for 20 only the two fixed profiles are offered; under other counts the
		// profiles with schedules too, while they have not expired.
		assertEquals(Arrays.asList("Liberado Geral", "Bloqueado"), offered(gateView(gates, 2, 2)));
		// Fundos' phones tab is tab 3 because of the tests tab; Antigos is left out since it has
		// expired.
		assertEquals(Arrays.asList("Liberado Geral", "Bloqueado", "Diaristas"), offered(gateView(gates, 0, 3)));
	}

	/** The profiles offered for Bia's phone on the gate's phones tab. */
	List<String> offered(GateViewActivity view) {
		// Row 1 is bia's phone; row 0 is the manager's own.
		tap(view.findViewById(R.id.listAuthPhones), 1);
		open(view, GateDeviceViewActivity.class).get().findViewById(R.id.tvNameProfile).performClick();
		ListView profiles = shadowOf(dialog()).getView().findViewById(R.id.listProfilesOrTime);
		List<String> names = new ArrayList<>();
		// Collects the tvName text of every row in the profile picker.
		for (int i = 0; i < profiles.getCount(); i++)
			names.add(text(profiles.getAdapter().getView(i, null, profiles), R.id.tvName));
		return names;
	}

	@Test
	public void scheduleDaysAreOneBitEach() throws Exception {
		seedSchedules();
		AccessSchedulesActivity screen = drawer("ana", 3, AccessSchedulesActivity.class);
		ListView list = screen.findViewById(R.id.listProfilesOrTime);
		// Noturno came from the server with days 0x42: Monday and Saturday.
		View row = list.getAdapter().getView(1, null, list);
		// Label and toggle ids run Sunday first, so position i of the string is bit i of the mask.
		int[] days = { R.id.tvDiasSunday, R.id.tvDiasMonday, R.id.tvDiasTuesday, R.id.tvDiasWednesday,
				R.id.tvDiasThursday, R.id.tvDiasFriday, R.id.tvDiasSaturday, R.id.tvDiasHoliday };
		StringBuilder shown = new StringBuilder();
		// A set day's label is drawn white, so 0x42 reads "01000010".
		for (int day : days)
			shown.append(((TextView) row.findViewById(day)).getCurrentTextColor() == Color.WHITE ? '1' : '0');
		assertEquals("01000010", shown.toString());
		tap(list, 1);
		click(dialog(), AlertDialog.BUTTON_NEUTRAL);
		int[] toggles = { R.id.toggleSunday, R.id.toggleMonday, R.id.toggleTuesday, R.id.toggleWednesday,
				R.id.toggleThursday, R.id.toggleFriday, R.id.toggleSaturday, R.id.toggleHoliday };
		shown.setLength(0);
		for (int toggle : toggles)
			shown.append(((CompoundButton) screen.findViewById(toggle)).isChecked() ? '1' : '0');
		// The edit form's toggles show the same pattern.
		assertEquals("01000010", shown.toString());
		// The holiday is the top bit, and the mask stays positive.
		check(screen, R.id.toggleHoliday, true);
		shadowOf(screen).clickMenuItem(R.id.action_save);
		// 0x42 | 0x80 = 0xC2.
		assertEquals(0xC2, stored("Noturno").getDays());
	}
}
