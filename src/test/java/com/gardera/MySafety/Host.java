/*
 * A JUnit rule held as a field by each test class, so before() runs ahead of every test and
 * after() runs once the test ends. Tests drive the app from the main thread, and idle, idleUntil
 * and runUntil move everything else. Each pass runs the main looper, then runServices hands queued
 * start intents to the service instances kept in the services map, then sleeps so the app's
 * threads and the HTTP server can work. A service is created once per class name and created again
 * only after it stopped itself. The dialog, activity and login helpers build on that loop and on
 * Robolectric's record of started activities.
 */
package com.gardera.MySafety;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import GalnoRa.GalnoRa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ListView;

import com.gardera.ineltec.db.DBFacade;
import com.gardera.ineltec.services.BluetoothService;
import com.gardera.ineltec.services.SyncDataService;
import com.gardera.ineltec.utils.Utils;
import com.gardera.ineltec.vo.Event;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.MySafetyServer;

/**
 * Plays the phone and the system around the app in the tests: a phone with Bluetooth LE, an IMEI
 * and GPS; the app's settings pointed at the stand-in server; the services the app starts or binds
 * created and run as Android would; and waiting while the app's background work goes on.
 */
class Host extends ExternalResource {
	/**
	 * The same number is set as the phone's device id in before() and given to every user that
	 * user() adds, which ties those users to this phone on the server.
	 */
	static final String IMEI = "358240051111110";
	/**
	 * Bluetooth address that the shadow adapter reports for the phone itself.
	 */
	static final String PHONE_BLE = "11:22:33:44:55:66";

	/**
	 * Set in before(); tests reach the app's system services and database through it.
	 */
	Application app;
	/**
	 * Replaced in every test by a server that before() starts fresh.
	 */
	MySafetyServer server;
	/**
	 * Null unless a test called mailServer(); after() stops it only in that case.
	 */
	private GreenMail mail;
	/**
	 * Running service instances keyed by class name, one per class, the way Android keeps them.
	 */
	private final Map<String, Service> services = new HashMap<>();
	/**
	 * Start id for onStartCommand; all services share it and it is pre-incremented, so the first
	 * start gets 1.
	 */
	private int startId;

	@Override
	protected void before() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Each run is a new process, but the sandbox keeps the app's static fields: the engine's go.
		GalnoRa.myKey = null;
		GalnoRa.all = null;
		// A fresh server each test, so no test sees another's data.
		MySafetyServer.stop();
		server = MySafetyServer.start();
		// The last-IP setting and VENDOR_SITE both point the app at the server's host.
		Utils.setLastIpAddress(MySafetyServer.HOST);
		// commit() writes synchronously, so the settings are in place before any screen or service
		// reads them; SMTP port 3025 matches the port mailServer() opens.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("VENDOR_SITE", "http://" + MySafetyServer.HOST + ":" + MySafetyServer.PORT)
				.putString("SMTP_HOST", "127.0.0.1").putString("SMTP_PORT", "3025").commit();
		// The app reads this device id from telephony as the phone's IMEI.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
		// The app sees both Bluetooth LE and GPS as present features.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
		// State, enabled flag and address are all set, so a check on either the state or isEnabled
		// finds Bluetooth on.
		BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
		shadowOf(adapter).setEnabled(true);
		shadowOf(adapter).setAddress(PHONE_BLE);
		// Android creates the Bluetooth service on the first bind or start; the app binds it from
		// its first screens, so it is there from the beginning.
		service(BluetoothService.class, new Intent(app, BluetoothService.class));
	}

	/** The running instance of a service of the app, created on first use as Android does. */
	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type, Intent intent) {
		// Keyed by name rather than by Class, so the keys match the class names that runServices
		// reads back from intents.
		Service service = services.get(type.getName());
		if (service == null) {
			// create() runs onCreate only; onStartCommand is never called here, so a start has to
			// go through runServices.
			service = Robolectric.buildService(type, intent).create().get();
			services.put(type.getName(), service);
			// The binder is registered for an intent that names only the component, so the app's
			// bindService for that component gets this instance's onBind result, computed once
			// from the first caller's intent.
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type), new ComponentName(app, type),
					service.onBind(intent));
		}
		// Later calls return the same instance and ignore their intent.
		return (T) service;
	}

	/** Lets a sync still under way end, so that its late work does not reach the next test. */
	@Override
	protected void after() {
		// Passes when the sync service was never created or has called stopSelf; otherwise it
		// waits up to 30 s and then fails the test.
		idleUntil(() -> {
			Service sync = services.get(SyncDataService.class.getName());
			return sync == null || shadowOf(sync).isStoppedBySelf();
		});
		// An extra 200 ms for work posted as the sync stopped.
		idle(200);
		// Stopped only after the waits, so mail sent during them still reaches the server.
		if (mail != null)
			mail.stop();
	}

	/** The mail server the app's SMTP settings point at, with the account of the app's mail credentials. */
	GreenMail mailServer() {
		// Same host and port as the SMTP settings written in before().
		mail = new GreenMail(new ServerSetup(3025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		mail.setUser("noreply@mail.example", "SMTP_USERNAME_PLACEHOLDER", "SMTP_PASSWORD_PLACEHOLDER");
		mail.start();
		return mail;
	}

	/** Runs the start commands the app sent to its services. */
	void runServices() {
		Intent started;
		// Each poll removes one recorded startService intent, so starts issued inside
		// onStartCommand are handled in the same call.
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			try {
				// The component's class name is turned back into a Class to find or create the
				// instance.
				Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
				// A service that stopped itself is gone; this start creates it again.
				Service stopped = services.get(type.getName());
				if (stopped != null && shadowOf(stopped).isStoppedBySelf())
					services.remove(type.getName());
				// A fresh start id each time, with flags 0.
				service(type, started).onStartCommand(started, 0, ++startId);
			} catch (ClassNotFoundException e) {
				// A start for a class that cannot be loaded ends the test.
				throw new IllegalStateException(e);
			}
		}
	}

	/** Lets the main thread, the services and the background threads work for a while. */
	void idle(long millis) {
		// The deadline is wall-clock time, not the looper's clock.
		long end = System.currentTimeMillis() + millis;
		// do-while, so idle(0) still runs one full pass: looper, services, a 20 ms sleep.
		do {
			shadowOf(Looper.getMainLooper()).idle();
			runServices();
			sleep(20);
		} while (System.currentTimeMillis() < end);
		// A final looper pass runs whatever the services posted during the last pass.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Works until the condition holds; fails after 30 s. */
	void idleUntil(BooleanSupplier condition) {
		// 30000 ms of wall-clock time.
		long end = System.currentTimeMillis() + 30000;
		// The condition is checked before any work, so a condition that already holds returns at
		// once without idling.
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			runServices();
			sleep(20);
		}
	}

	/** Works until a dialog other than a progress dialog shows, and returns it. */
	AlertDialog dialog() {
		idleUntil(() -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// ProgressDialog is a subclass of AlertDialog, so it has to be excluded explicitly; a
			// dialog that is no longer showing is skipped as well.
			return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog);
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Presses a button of a dialog and lets the app answer. */
	void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// One pass lets the click's handlers run, along with any service they started.
		idle(0);
	}

	/** Opens the activity the given one started last, as Android would. */
	<T extends Activity> T follow(Activity from, Class<T> expected) {
		// Each call consumes the next recorded start, so two calls in a row see two different
		// intents.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertTrue("expected " + expected.getSimpleName() + ", got " + next,
				next != null && expected.getName().equals(next.getComponent().getClassName()));
		// The started intent goes to buildActivity so the new activity gets its extras; setup()
		// takes it to the resumed state.
		T activity = Robolectric.buildActivity(expected, next).setup().get();
		idle(0);
		return activity;
	}

	/** Hands the result of a finished activity to the one that started it. */
	void returnResult(Activity caller, Activity finished) {
		// A result is handed over only after finish() was called.
		assertTrue(finished.isFinishing());
		// The finished activity's own intent is the one the caller started it with, and
		// Robolectric uses it to match the request.
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		idle(0);
	}

	/** Types the e-mail and password on a new login screen and presses its login button. */
	LoginActivity typeLogin(String email, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.emailLogin)).setText(email);
		((EditText) login.findViewById(R.id.senhaLogin)).setText(password);
		// Returns without idling; the caller decides how long to wait for the login.
		login.findViewById(R.id.login).performClick();
		return login;
	}

	/** Logs in through the login screen and opens the main screen it leads to. */
	ParentActivity login(String email, String password) {
		LoginActivity login = typeLogin(email, password);
		// The login screen finishes itself on success; a failed login times out here after 30 s.
		idleUntil(login::isFinishing);
		return follow(login, ParentActivity.class);
	}

	/** Opens a row of the main screen's drawer and the screen it starts. */
	<T extends Activity> T drawer(ParentActivity main, int row, Class<T> screen) {
		((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, row, row);
		// The drawer row is passed as both position and id.
		return follow(main, screen);
	}

	/** A user on the stand-in server whose phone is this one. */
	long user(String name, String email, String password) throws Exception {
		// The password is stored as Utils.MD5_Hash of the plain text, and IMEI ties the user to
		// this phone; returns the server's user id.
		return server.addUser(name, email, "52998224725", Utils.MD5_Hash(password), IMEI);
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Restores the interrupt flag instead of throwing, and the calling loops carry on.
			Thread.currentThread().interrupt();
		}
	}

	/** Works until the condition holds, letting the phone's clock run so that delayed work comes due; fails after 30 s. */
	void runUntil(BooleanSupplier condition) {
		idleUntil(() -> {
			// Each pass moves the looper's clock 100 ms, so delayed messages come due; with a 20
			// ms sleep per pass, 30 s of wall time allows up to about 150 s of looper time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return condition.getAsBoolean();
		});
	}

	/** The names of the events the app has stored, oldest first. */
	List<String> events() {
		List<String> names = new ArrayList<>();
		// listEvents returns an untyped list, so each entry is cast to Event.
		for (Object e : new DBFacade(app).listEvents())
			names.add(((Event) e).getEventType().name());
		return names;
	}
}
