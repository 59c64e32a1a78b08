package com.gardera.MySafety;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import GalnoRa.GalnoRa;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.gardera.ineltec.db.DBFacade;
import com.gardera.ineltec.services.BluetoothService;
import com.gardera.ineltec.utils.Utils;
import com.gardera.ineltec.vo.Event;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.MySafetyServer;

/**
 * Plays the phone and the system around the app in the tests: a phone with Bluetooth LE, an IMEI
 * and GPS; the app's settings pointed at the stand-in server; the services the app starts or binds
 * created and run as Android would; and waiting while the app's background work goes on.
 */
class Host {
	static final String IMEI = "358240051111110";
	static final String PHONE_BLE = "11:22:33:44:55:66";

	final Application app = RuntimeEnvironment.getApplication();
	final MySafetyServer server;
	private final Map<String, Service> services = new HashMap<>();
	private int startId;

	Host() throws Exception {
		freshProcess();
		// A fresh server each test, so no test sees another's data.
		MySafetyServer.stop();
		server = MySafetyServer.start();
		Utils.setLastIpAddress(MySafetyServer.HOST);
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("VENDOR_SITE", "http://" + MySafetyServer.HOST + ":" + MySafetyServer.PORT)
				.putString("SMTP_HOST", "127.0.0.1").putString("SMTP_PORT", "3025").commit();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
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
		Service service = services.get(type.getName());
		if (service == null) {
			service = Robolectric.buildService(type, intent).create().get();
			services.put(type.getName(), service);
			// Robolectric hands this binder to every bind: a service that gives none keeps the one there.
			IBinder binder = service.onBind(intent);
			if (binder != null)
				shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), binder);
		}
		return (T) service;
	}

	/** Runs the start commands the app sent to its services. */
	void runServices() {
		Intent started;
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			try {
				Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
				service(type, started).onStartCommand(started, 0, ++startId);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Lets the main thread, the services and the background threads work for a while. */
	void idle(long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			runServices();
			sleep(20);
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Works until the condition holds; fails after 30 s. */
	void idleUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			runServices();
			sleep(20);
		}
	}

	/** Opens the activity the given one started last, as Android would. */
	<T extends Activity> T follow(Activity from, Class<T> expected) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertTrue("expected " + expected.getSimpleName() + ", got " + next,
				next != null && expected.getName().equals(next.getComponent().getClassName()));
		T activity = Robolectric.buildActivity(expected, next).setup().get();
		idle(0);
		return activity;
	}

	/** Logs in through the login screen and opens the main screen it leads to. */
	ParentActivity login(String email, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.emailLogin)).setText(email);
		((EditText) login.findViewById(R.id.senhaLogin)).setText(password);
		login.findViewById(R.id.login).performClick();
		idleUntil(login::isFinishing);
		return follow(login, ParentActivity.class);
	}

	/** A user on the stand-in server whose phone is this one. */
	long user(String name, String email, String password) throws Exception {
		return server.addUser(name, email, "52998224725", Utils.MD5_Hash(password), IMEI);
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Works until the condition holds, letting the phone's clock run so that delayed work comes due; fails after 30 s. */
	void runUntil(BooleanSupplier condition) {
		idleUntil(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return condition.getAsBoolean();
		});
	}

	/** The names of the events the app has stored, oldest first. */
	List<String> events() {
		List<String> names = new ArrayList<>();
		for (Object e : new DBFacade(app).listEvents())
			names.add(((Event) e).getEventType().name());
		return names;
	}

	/** Each run starts in a new process, but the sandbox keeps the app's static fields: the engine's go. */
	private static void freshProcess() {
		GalnoRa.myKey = null;
		GalnoRa.all = null;
	}
}
