/*
 * Exercises the panic feature end to end in Robolectric. A fake contacts provider, a GreenMail
 * server and the host's web server stand in for the outside world, and PhoneSms.sent collects
 * outgoing texts. Helpers log Ana in, store protectors, slide the home panic control, fire the
 * panic alarm, feed GPS fixes and build incoming coded SMS PDUs. Tests then check the texts,
 * mails, stored events and uploaded events. Each test starts with no sent texts and no mail
 * session, and tearDown waits for the app's worker threads.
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
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.provider.Telephony;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import GalnoRa.GalnoRa;

import com.gardera.db.tools.TrackingCursor;
import com.gardera.ineltec.conn.WebServicesClientThread;
import com.gardera.ineltec.db.DBFacade;
import com.gardera.ineltec.services.PanicService;
import com.gardera.ineltec.utils.Utils;
import com.gardera.ineltec.vo.Event;
import com.gardera.ineltec.vo.PanicActivator;
import com.gardera.ineltec.vo.PanicTrigger;
import com.gardera.ineltec.vo.PanicTriggerType;
import com.icegreen.greenmail.util.GreenMail;

import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PanicTest {
	static final String EMAIL = "ana@example.com";

	/** The phone's contacts, as the contacts picker and provider give them. */
	public static class Contacts extends ContentProvider {
		/**
		 * Each row holds id, name, phone and e-mail. Bia has only a phone and Caio only an e-mail,
		 * so picking 1 adds an SMS protector and picking 2 an e-mail one.
		 */
		static final Object[][] PEOPLE = { { 1L, "Bia", "(11) 98765-4321", null }, { 2L, "Caio", null, "caio@example.com" } };

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Paths starting with /contacts are contact lookups by the id at the end of the URI.
			// Any other path is a data query for the contact id in args[0], giving the phone when
			// the path ends in "phones" and the e-mail otherwise. Example: a phones query for "2"
			// returns nothing, because Caio's phone is null.
			String path = uri.getPath();
			MatrixCursor rows = new MatrixCursor(path.startsWith("/contacts")
					? new String[] { "_id", "display_name", "has_phone_number" } : new String[] { "contact_id", "data1" });
			for (Object[] p : PEOPLE)
				if (path.startsWith("/contacts") && p[0].equals(ContentUris.parseId(uri)))
					rows.addRow(new Object[] { p[0], p[1], p[2] == null ? "0" : "1" });
				else if (!path.startsWith("/contacts") && p[0].toString().equals(args[0]) && p[path.endsWith("phones") ? 2 : 3] != null)
					rows.addRow(new Object[] { p[0], p[path.endsWith("phones") ? 2 : 3] });
			// Unmatched queries return an empty cursor with the right columns, never null.
			return rows;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	static final long DAY = 24L * 60 * 60 * 1000;
	@Rule
	public final Host host = new Host();
	GreenMail mail;
	long userId;

	@Before
	public void setUp() throws Exception {
		// The sent list outlives each test, so it is emptied first or earlier texts would count.
		PhoneSms.sent.clear();
		mail = host.mailServer();
		// javax.mail sits outside Robolectric's sandbox and keeps its default session for the whole
		// JVM: each test is a fresh start of the app, so it starts without one.
		Field session = javax.mail.Session.class.getDeclaredField("defaultSession");
		session.setAccessible(true);
		session.set(null, null);
		userId = host.user("Ana Souza", EMAIL, "segredo");
		// Registered under the contacts authority so that the app's picker results and lookups
		// reach the fake provider.
		Robolectric.buildContentProvider(Contacts.class).create("com.android.contacts");
	}

	@After
	public void tearDown() throws Exception {
		// The app's uploads still under way end here, so their answers reach no later test.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getClass().getName().startsWith(PanicService.class.getName()))
				t.join(30000);
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof WebServicesClientThread)
				t.join(30000);
	}

	/** A live panic licence of the user, bound to the given e-mail. */
	long panicLicense(String email, long expires) throws Exception {
		// Quantity 1, expiring at the given time; the association makes the licence usable by
		// whoever logs in with that e-mail.
		long id = host.server.addLicense(userId, "PANIC", 1, expires, null, null);
		host.server.associatePanicLicense(id, email);
		return id;
	}

	/** A protector stored as the "Meus protetores" tab stores it: an SMS one is also an activator. */
	static void protector(Context ctx, String name, String param, long user) {
		DBFacade db = new DBFacade(ctx);
		PanicTrigger t = new PanicTrigger(user);
		// A parameter without "@" is taken as a phone number.
		boolean sms = !param.contains("@");
		t.setType(sms ? PanicTriggerType.SMS : PanicTriggerType.EMAIL);
		t.setParam(param);
		t.setName(name);
		db.persistPanicTrigger(t, false);
		if (sms) {
			String digits = param.replaceAll("[^0-9]", "");
			// The activator keeps only the last nine digits, so "+55 11 98765-4321" gives digits
			// 5511987654321 and the stored number 987654321. A number with fewer than nine digits
			// would make substring throw.
			db.persistPanicActivator(new PanicActivator(digits.substring(digits.length() - 9), name, user), false);
		}
		db.close();
	}

	ParentActivity loginWithProtectors() throws Exception {
		ParentActivity main = host.login(EMAIL, "segredo");
		protector(main, "Bia", "+55 11 98765-4321", userId);
		protector(main, "Caio", "caio@example.com", userId);
		return main;
	}

	/** Slides the home screen's panic slider to the end, or presses the dialog's test button. */
	void slide(ParentActivity main, boolean test) {
		// The click opens the slider dialog. The neutral button starts a test panic; moving the
		// seek bar to 100 starts a real one.
		main.findViewById(R.id.switchPanic).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (test)
			dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		else
			((SeekBar) dialog.findViewById(R.id.seekBar)).setProgress(100);
		host.idle(0);
	}

	boolean onPanic() {
		return new Utils(host.app).isOnPanic();
	}

	PanicService panicService() {
		return host.service(PanicService.class, new Intent(host.app, PanicService.class));
	}

	/** Fires the panic's repeating alarm, as the system does every 65 s. */
	void tick() throws Exception {
		// Only alarms whose saved intent has the panic tick action are fired, so any other alarm
		// the app set is left alone.
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
			if ("ACTION_PANIC_TICK".equals(shadowOf(alarm.operation).getSavedIntent().getAction()))
				alarm.operation.send();
		host.idle(0);
	}

	String uploaded() throws Exception {
		// Space-separated event types as the server holds them, in the server's order, with a
		// trailing space. This is what the event-order assertion compares against.
		JSONArray events = host.server.events(userId);
		StringBuilder types = new StringBuilder();
		for (int i = 0; i < events.length(); i++)
			types.append(events.getJSONObject(i).getString("type")).append(' ');
		return types.toString();
	}

	PanicConfigActivity openPanicConfig(ParentActivity main) {
		return host.drawer(main, 1, PanicConfigActivity.class);
	}

	/** Picks a contact in the contacts app that the menu item opens. */
	void pickContact(PanicConfigActivity config, int menuItem, long contact) {
		// The menu item must start an ACTION_PICK activity. The picked contact comes back as a
		// contacts URI ending in the fake provider's id.
		shadowOf(config).clickMenuItem(menuItem);
		Intent pick = shadowOf(config).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(config).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact)));
		host.idle(0);
	}

	/** A coded panic SMS, {"d":date,"a":activate} in Base64, arriving from the number. */
	void receiveSms(String from, long date, boolean activate) throws Exception {
		// Example: {"d":…,"a":true} is Base64-encoded. Base64.DEFAULT appends a newline, which is
		// packed as one more character.
		String text = Base64.encodeToString(new JSONObject().put("d", date).put("a", activate).toString().getBytes(), Base64.DEFAULT);
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		// The sender's digits without "+". An odd count gets an F pad so that the pairs come out
		// whole: "+5511987654321" has 13 digits and becomes "5511987654321F".
		String digits = from.substring(1) + (from.length() % 2 == 0 ? "F" : "");
		// The third byte is the digit count, from.length() - 1, which is 13 for the example.
		pdu.write(new byte[] { 0, 4, (byte) (from.length() - 1), (byte) 0x91 });
		for (int i = 0; i < digits.length(); i += 2)
			pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
		// The last byte written here is the message length in characters, not in bytes.
		pdu.write(new byte[] { 0, 0, 0x62, 0x21, 0x61, 0x10, 0, 0, 0, (byte) text.length() });
		int acc = 0, bits = 0; // GSM 7-bit packing; Base64's characters keep their codes
		for (char c : text.toCharArray()) {
			// Each character adds 7 bits at the current offset, and whole bytes are flushed from
			// the low end. Example: after the first character 7 bits wait and nothing is written;
			// the second makes 14 bits, one byte goes out and 6 bits remain.
			acc |= c << bits;
			for (bits += 7; bits >= 8; bits -= 8, acc >>>= 8)
				pdu.write(acc & 0xFF);
		}
		// Leftover bits, fewer than 8, make a final partial byte.
		if (bits > 0)
			pdu.write(acc);
		// Delivered as a 3GPP PDU in the standard "pdus" extra, the way the system broadcasts a
		// received SMS.
		host.app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
				.putExtra("pdus", new Object[] { pdu.toByteArray() }).putExtra("format", "3gpp"));
		host.idle(0);
	}

	static EditText editText(View view) {
		// Depth-first search returning the first EditText under the view, or null if there is
		// none; the activation dialog's field has no id to look it up by.
		if (view instanceof EditText)
			return (EditText) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			EditText found = editText(((ViewGroup) view).getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}

	static String activators(DBFacade db) {
		StringBuilder phones = new StringBuilder();
		// Only rows with _deleted = 0 count, so a removed protector's activator disappears from
		// the string. The numbers are concatenated with no separator, and the result is empty when
		// none are left.
		Cursor c = db.getReadableDatabase().query("Panic_Activator", new String[] { "phone_number" }, "_deleted = 0", null, null, null, null);
		while (c.moveToNext())
			phones.append(c.getString(0));
		c.close();
		return phones.toString();
	}

	/** The events the app stored, as "type:arg1" in order. */
	String stored() {
		DBFacade db = new DBFacade(host.app);
		StringBuilder text = new StringBuilder();
		for (Object o : db.listEvents())
			text.append(((Event) o).getEventType()).append(':').append(((Event) o).getArg1()).append(' ');
		db.close();
		return text.toString();
	}

	void fix(double lat, double lng) {
		// Defaults to 10 m accuracy.
		fix(lat, lng, 10);
	}

	void fix(double lat, double lng, float accuracy) {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(lat);
		here.setLongitude(lng);
		here.setAccuracy(accuracy);
		// Wall-clock and elapsed-realtime times are both set to now, so the fix reads as current.
		here.setTime(System.currentTimeMillis());
		here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(locations()).simulateLocation(here);
		host.idle(0);
	}

	LocationManager locations() {
		return (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
	}

	/** Works until the server has an event of the type and the phone has taken the server's answer to an upload. */
	void waitForUpload(String type) {
		host.idleUntil(() -> {
			try {
				// Needing the stored last-sent date as well as the server event means the app has
				// processed the server's reply, not just that the server got the upload.
				return uploaded().contains(type)
						&& PreferenceManager.getDefaultSharedPreferences(host.app).getLong("lastPanicEventDateSent", 0) > 0;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
	}

	boolean homeAnimation(ParentActivity main) {
		// Index 1 of the compound drawables is the top one, the animated panic icon on the home
		// button.
		return ((AnimationDrawable) ((Button) main.findViewById(R.id.switchPanic)).getCompoundDrawables()[1]).isRunning();
	}

	@Test
	public void panicFromTheSliderAlertsTracksAndStops() throws Exception {
		panicLicense(EMAIL, System.currentTimeMillis() + DAY);
		ParentActivity main = loginWithProtectors();
		new Utils(main).saveTrackPreference(true);

		slide(main, false);
		assertTrue(onPanic());
		PanicService service = panicService();
		assertNotNull(shadowOf(service).getLastForegroundNotification());
		// The alerts are held back until the first fix arrives.
		assertTrue(PhoneSms.sent.isEmpty()); // with tracking, the alerts wait for the first fix

		fix(-23.5505, -46.6333);
		// Only Bia gets a text, since Caio's protector is an e-mail. The text starts with the
		// user's name.
		assertEquals(1, PhoneSms.sent.size());
		assertEquals("+55 11 98765-4321", PhoneSms.sent.get(0)[0]);
		assertTrue(PhoneSms.sent.get(0)[1], PhoneSms.sent.get(0)[1].startsWith("Ana Souza esta em PANICO!"));
		host.idleUntil(() -> mail.getReceivedMessages().length == 1);
		MimeMessage received = mail.getReceivedMessages()[0];
		assertEquals("caio@example.com", received.getAllRecipients()[0].toString());
		assertEquals(main.getString(R.string.user_on_panic), received.getSubject());

		// The tick uploads the pending events, including the GPS fix with its coordinates.
		tick();
		waitForUpload("Panic_GPS_Event");
		assertTrue(host.server.events(userId).toString().contains("-23.55"));

		// Sliding again during a panic stops it, removes the foreground notification and uploads a
		// Panic_End event.
		slide(main, false);
		assertFalse(onPanic());
		assertNull(shadowOf(service).getLastForegroundNotification());
		waitForUpload("Panic_End");
	}

	@Test
	public void aNearbyFixMorePreciseThanTheLastIsSavedAtTheTimeout() throws Exception {
		panicLicense(EMAIL, System.currentTimeMillis() + DAY);
		ParentActivity main = loginWithProtectors();
		new Utils(main).saveTrackPreference(true);
		slide(main, false);
		fix(-23.5505, -46.6333, 50);

		// four and a half minutes on, 78 m away and more precise: near the 5 minutes' timeout it is kept
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(270));
		// Saved events are scanned to the end, so saved holds the last GPS event, which must be
		// the more precise second fix.
		fix(-23.5498, -46.6333, 5);
		JSONObject saved = null;
		for (Object o : new DBFacade(host.app).listEvents())
			if (((Event) o).getEventType().name().equals("Panic_GPS_Event"))
				saved = new JSONObject(((Event) o).getArg1());
		assertEquals(5, saved.getDouble("accuracy"), 0.01);
		assertEquals(-23.5498, saved.getDouble("lat"), 0.00001);
	}

	@Test
	public void testPanicSendsTheTestTexts() throws Exception {
		panicLicense(EMAIL, System.currentTimeMillis() + DAY);
		ParentActivity main = loginWithProtectors();

		slide(main, true);
		assertTrue(onPanic());
		assertEquals(1, PhoneSms.sent.size()); // no tracking: the alerts go at once
		assertTrue(PhoneSms.sent.get(0)[1], PhoneSms.sent.get(0)[1].startsWith("TESTE: Ana Souza testou o panico."));
		host.idleUntil(() -> mail.getReceivedMessages().length == 1);
		assertEquals(main.getString(R.string.user_testing_panic), mail.getReceivedMessages()[0].getSubject());
		// A test panic started from the slider stores Panic_Start with an all-zero address, where
		// a key would put its own.
		assertTrue(stored(), stored().contains("Panic_Start:00:00:00:00:00:00"));
	}

	@Test
	public void theSmsKeepsAnAccentedName() throws Exception {
		// Replaces the setUp user, so the licence, login and protector all belong to Márcio.
		userId = host.user("Márcio Tavares", "marcio@example.com", "segredo");
		panicLicense("marcio@example.com", System.currentTimeMillis() + DAY);
		ParentActivity main = host.login("marcio@example.com", "segredo");
		protector(main, "Bia", "+55 11 98765-4321", userId);

		slide(main, true);
		// The accent must survive into the SMS text.
		assertTrue(PhoneSms.sent.get(0)[1], PhoneSms.sent.get(0)[1].startsWith("TESTE: Márcio Tavares testou o panico."));
	}

	@Test
	public void keyStartsAPanicWithItsAddress() throws Exception {
		panicLicense(EMAIL, System.currentTimeMillis() + DAY);
		ParentActivity main = loginWithProtectors();

		// As GalnoRa.processCharacteristic sends it for the key's button code 1.
		main.sendBroadcast(new Intent(GalnoRa.ACTION_PANICO).setPackage(main.getPackageName())
				.putExtra(GalnoRa.DEVICE_ADDRESS, "AA:BB:CC:DD:EE:01"));
		host.idle(0);
		assertTrue(onPanic());
		assertTrue(homeAnimation(main));
		assertEquals(1, PhoneSms.sent.size());
		assertTrue(stored(), stored().contains("Panic_Start:AA:BB:CC:DD:EE:01"));
	}

	@Test
	public void codedSmsFromAnActivatorStartsAndStopsThePanic() throws Exception {
		panicLicense(EMAIL, System.currentTimeMillis() + DAY);
		ParentActivity main = host.login(EMAIL, "segredo");
		PanicConfigActivity config = openPanicConfig(main);
		// Picking Bia as an SMS protector also makes her number an activator, so her coded SMS is
		// obeyed.
		pickContact(config, R.id.action_add_trigger_sms, 1);

		receiveSms("+5511987654321", System.currentTimeMillis(), true);
		assertTrue(onPanic());
		assertTrue(homeAnimation(main));
		// The alert goes to the number as the contacts provider gave it.
		assertEquals("(11) 98765-4321", PhoneSms.sent.get(0)[0]);

		// A coded SMS with a false flag from the same activator ends the panic and stops the home
		// animation.
		receiveSms("+5511987654321", System.currentTimeMillis(), false);
		assertFalse(onPanic());
		assertFalse(homeAnimation(main));
	}

	@Test
	public void codedSmsCountsOnlyFromAnActivatorWithinADay() throws Exception {
		panicLicense(EMAIL, System.currentTimeMillis() + DAY);
		host.login(EMAIL, "segredo");
		protector(host.app, "Bia", "+55 11 98765-4321", userId);

		// A number that is not an activator is ignored.
		receiveSms("+5511912345678", System.currentTimeMillis(), true);
		assertFalse(onPanic());
		// A date one minute more than a day old is ignored, while one a minute less than a day old
		// counts.
		receiveSms("+5511987654321", System.currentTimeMillis() - DAY - 60000, true);
		assertFalse(onPanic());
		receiveSms("+5511987654321", System.currentTimeMillis() - DAY + 60000, true);
		assertTrue(onPanic());
	}

	@Test
	public void protegidosTabSendsTheCodedSms() throws Exception {
		panicLicense(EMAIL, System.currentTimeMillis() + DAY);
		PanicConfigActivity config = openPanicConfig(host.login(EMAIL, "segredo"));

		for (boolean activate : new boolean[] { true, false }) {
			config.findViewById(activate ? R.id.btnActivate : R.id.btnDeActivate).performClick();
			host.idle(0);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// The entered number is the receiver, not an activator. The app's outgoing text is the
			// same Base64 JSON that receiveSms builds, with "a" matching the button and "d" within
			// a minute of now.
			editText(dialog.getWindow().getDecorView()).setText("11987654321");
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			host.idle(0);
			// After sending, the dialog closes.
			assertFalse(dialog.isShowing());
			String[] sms = PhoneSms.sent.get(PhoneSms.sent.size() - 1);
			assertEquals("11987654321", sms[0]);
			JSONObject code = new JSONObject(new String(Base64.decode(sms[1], Base64.DEFAULT)));
			assertEquals(activate, code.getBoolean("a"));
			assertTrue(Math.abs(System.currentTimeMillis() - code.getLong("d")) < 60000);
		}
	}

	@Test
	public void protetoresTabAddsAndRemovesProtectorsAndTracks() throws Exception {
		panicLicense(EMAIL, System.currentTimeMillis() + DAY);
		PanicConfigActivity config = openPanicConfig(host.login(EMAIL, "segredo"));
		pickContact(config, R.id.action_add_trigger_sms, 1);
		pickContact(config, R.id.action_add_trigger_email, 2);

		DBFacade db = new DBFacade(config);
		assertEquals(1, db.listPanicTriggers(PanicTriggerType.SMS).size());
		assertEquals(1, db.listPanicTriggers(PanicTriggerType.EMAIL).size());
		assertEquals("987654321", activators(db));
		ListView list = config.findViewById(R.id.list_panic);
		assertEquals(2, list.getAdapter().getCount());
		// The adapter order of the two protectors isn't relied on; the SMS one is found by type.
		int sms = ((PanicTrigger) list.getAdapter().getItem(0)).getType() == PanicTriggerType.SMS ? 0 : 1;
		list.performItemClick(null, sms, sms);
		// Confirming removal deletes the trigger and marks its activator deleted, so activators()
		// is empty.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.idle(0);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(0, db.listPanicTriggers(PanicTriggerType.SMS).size());
		assertEquals("", activators(db));
		db.close();

		((CheckBox) config.findViewById(R.id.chkTrackMyLocation)).setChecked(true);
		assertTrue(new Utils(config).getTrackPreference());
		fix(-23.5505, -46.6333);
		assertEquals(config.getString(R.string.latitude_label, String.format("%.4G", -23.5505)),
				((TextView) config.findViewById(R.id.loc_lat)).getText().toString());
		((CheckBox) config.findViewById(R.id.chkTrackMyLocation)).setChecked(false);
		assertFalse(new Utils(config).getTrackPreference());
		assertEquals("", ((TextView) config.findViewById(R.id.loc_lat)).getText().toString());
	}

	@Test
	public void theProtectorsListLeavesNoCursorOpen() throws Exception {
		// Enables the app's cursor log so that TrackingCursor records who opened each cursor that
		// is still open.
		ShadowLog.setLoggable("DBDebug", Log.VERBOSE); // the app's own record of open cursors
		panicLicense(EMAIL, System.currentTimeMillis() + DAY);
		PanicConfigActivity config = openPanicConfig(host.login(EMAIL, "segredo"));
		pickContact(config, R.id.action_add_trigger_sms, 1);
		assertEquals(1, ((ListView) config.findViewById(R.id.list_panic)).getAdapter().getCount());
		// No cursor opened by the protectors' list adapter may still be open after the list is
		// filled.
		for (Object opener : TrackingCursor.whoRequested().values())
			assertFalse(opener.toString(), opener.toString().contains("ListPanicConfigsAdapter"));
	}

	@Test
	public void serverStopsThePanic() throws Exception {
		panicLicense(EMAIL, System.currentTimeMillis() + DAY);
		ParentActivity main = loginWithProtectors();
		new Utils(main).saveTrackPreference(true);
		slide(main, false);
		assertTrue(onPanic());

		// The server's stop flag reaches the phone with the next tick's upload. The panic then
		// ends, with no animation and no foreground notification.
		host.server.setPanicStopped(userId, true);
		tick();
		host.idleUntil(() -> !onPanic());
		assertFalse(homeAnimation(main));
		assertNull(shadowOf(panicService()).getLastForegroundNotification());
	}

	@Test
	public void gpsAndConnectionLostDuringAPanic() throws Exception {
		panicLicense(EMAIL, System.currentTimeMillis() + DAY);
		ParentActivity main = loginWithProtectors();
		new Utils(main).saveTrackPreference(true);
		slide(main, false);
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// With no active network, events are stored and the e-mail is not sent; the broadcast lets
		// the app notice the change.
		shadowOf(cm).setActiveNetworkInfo(null);
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

		fix(-23.5505, -46.6333);
		// The SMS goes out without a network.
		assertEquals(1, PhoneSms.sent.size());
		tick();
		shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		host.idle(0);
		NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// Turning the GPS off during the panic posts a notification under this id, and turning it
		// back on removes it.
		assertNotNull(shadowOf(notifications).getNotification(23210));
		shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		host.idle(200);
		assertNull(shadowOf(notifications).getNotification(23210));
		assertEquals(0, mail.getReceivedMessages().length);
		assertEquals("", uploaded());

		// Once the network is back, everything held is uploaded in the order it happened, then the
		// e-mail goes out.
		shadowOf(cm).setActiveNetworkInfo(online);
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitForUpload("Panic_Net_On");
		assertEquals("Panic_Start Panic_Net_Off Panic_GPS_Event Panic_GPS_Off Panic_GPS_On Panic_Net_On ", uploaded());
		host.idleUntil(() -> mail.getReceivedMessages().length == 1);
	}

	@Test
	public void findMyPhoneRingsUntilFound() throws Exception {
		AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_RING, 3, 0);
		// Registers the default ringtone with the media player shadow, so that the app's player
		// can load it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.app, Settings.System.DEFAULT_RINGTONE_URI),
				new ShadowMediaPlayer.MediaInfo(20000, 0));
		ParentActivity main = host.login(EMAIL, "segredo");

		// As GalnoRa.processCharacteristic sends it for the key's find-my-phone code.
		main.sendBroadcast(new Intent(GalnoRa.ACTION_FIND_CELL_PHONE).setPackage(main.getPackageName())
				.putExtra(GalnoRa.DEVICE_ADDRESS, "AA:BB:CC:DD:EE:01"));
		host.idle(0);
		Intent started = shadowOf(host.app).getNextStartedActivity();
		assertEquals(FindCellPhoneActivity.class.getName(), started.getComponent().getClassName());
		FindCellPhoneActivity ringing = Robolectric.buildActivity(FindCellPhoneActivity.class, started).setup().get();
		assertNotNull(ringing.ringtone);
		// While ringing, the ring volume is raised to its maximum.
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_RING), audio.getStreamVolume(AudioManager.STREAM_RING));

		ringing.findViewById(R.id.found).performClick();
		assertTrue(ringing.isFinishing());
		// Pressing found closes the screen and restores the volume set before, 3.
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_RING));
	}

	@Test
	public void noPanicWithoutAValidLicence() throws Exception {
		// a licence of another e-mail: the app says so on the slider and on the key, and nothing starts
		panicLicense("outra@example.com", System.currentTimeMillis() + DAY);
		ParentActivity main = loginWithProtectors();
		main.findViewById(R.id.switchPanic).performClick();
		assertEquals(main.getString(R.string.dialog_no_panic_license), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// The key's broadcast here carries no device address; with no valid licence it only shows
		// a toast.
		main.sendBroadcast(new Intent(GalnoRa.ACTION_PANICO).setPackage(main.getPackageName()));
		host.idle(0);
		assertEquals(main.getString(R.string.toast_no_panic_license), ShadowToast.getTextOfLatestToast());
		assertFalse(onPanic());
		// No service was started at all, not only no panic.
		assertNull(shadowOf(host.app).getNextStartedService());
	}

	@Test
	public void sliderRefusesAnExpiredLicence() throws Exception {
		// The licence expired a minute ago, so it is refused like a missing one.
		panicLicense(EMAIL, System.currentTimeMillis() - 60000);
		ParentActivity main = loginWithProtectors();
		main.findViewById(R.id.switchPanic).performClick();
		assertEquals(main.getString(R.string.dialog_no_panic_license), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertFalse(onPanic());
	}

	@Test
	public void sliderAsksForProtectorsFirst() throws Exception {
		panicLicense(EMAIL, System.currentTimeMillis() + DAY);
		ParentActivity main = host.login(EMAIL, "segredo");
		// With a valid licence but no protectors, the slider asks for protectors instead of
		// starting.
		main.findViewById(R.id.switchPanic).performClick();
		assertEquals(main.getString(R.string.dialog_t_no_panic_actions), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertFalse(onPanic());
	}

}
