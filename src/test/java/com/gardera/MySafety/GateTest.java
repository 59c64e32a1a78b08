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
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.gardera.ineltec.services.BluetoothService;
import com.gardera.ineltec.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;

import standin.BleGate;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GateTest.PlainOrderedBroadcasts.class)
public class GateTest {
	static final String GATE = "C0:FF:EE:00:00:01", MANAGER = "0123456789ABCDEF0123", USER = "A1B2C3D4E5F6", FOB = "F0:0B:00:00:00:07", GATE2 = "C0:FF:EE:00:00:02";
	Host host;
	long user;
	BleGate gate;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		user = host.user("Ana Souza", "ana@example.com", "segredo");
		gate = new BleGate(GATE, MANAGER, USER, 50);
	}

	/** The user holds a licence with this code for the gate, and logs in. */
	ParentActivity start(String code) throws Exception {
		host.server.addLicense(user, "GATE_CONTROL", 51, System.currentTimeMillis() + 86400000L * 365, GATE, code);
		host.server.addGate(GATE, "Portaria", user);
		ParentActivity main = host.login("ana@example.com", "segredo");
		until(() -> engine() != null && engine().meusBLEs.containsKey(GATE));
		return main;
	}

	BluetoothService service() {
		return host.service(BluetoothService.class, null);
	}

	GalnoRa engine() {
		return service().galnoRa;
	}

	void until(BooleanSupplier done) {
		host.runUntil(done);
	}

	List<String> events() {
		return host.events();
	}

	/** The gates list (drawer, "manage gates"), its only row. */
	ListView gates(ParentActivity main) {
		((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 2, 2);
		ListView list = host.follow(main, AccessibleGatesActivity.class).findViewById(R.id.listAccesGates);
		until(() -> list.getCount() == 1);
		return list;
	}

	/** Presses a button of the open dialog and waits for the progress dialog to end. */
	void press(int button) {
		press(ShadowDialog.getLatestDialog().findViewById(button));
	}

	void press(View button) {
		Dialog open = ShadowDialog.getLatestDialog();
		button.performClick();
		until(() -> ShadowDialog.getLatestDialog() != open);
		Dialog progress = ShadowDialog.getLatestDialog();
		until(() -> !progress.isShowing());
	}

	@Test
	public void aChosenGateOpensFromTheGatesList() throws Exception {
		ListView list = gates(start(MANAGER));
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		press(R.id.btnMain);

		assertEquals(Arrays.asList(1), gate.opened);
		assertTrue(events().toString(), events().contains("Gate_Activation_Accepted"));
	}

	@Test
	public void theHomeButtonOpensAnyGateInRange() throws Exception {
		ParentActivity main = start(MANAGER);
		main.findViewById(R.id.gateTrigger).performClick();
		until(() -> ShadowDialog.getLatestDialog() != null);
		press(R.id.btnWalk);

		assertEquals(Arrays.asList(2), gate.opened);
	}

	@Test
	public void syncWritesTheWhitelistAndTakesTheEvents() throws Exception {
		new Utils(host.app).setPendingListCreation();
		ListView list = gates(start(MANAGER));
		assertFalse(new Utils(host.app).isPendingListCreation());
		gate.fob(FOB);
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		press(R.id.btnSync);

		assertTrue(gate.opened.isEmpty());
		assertArrayEquals(engine().meusBLEs.get(GATE).listaBranca, gate.whitelist());
		assertEquals(0, gate.pending());
		assertTrue(events().toString(), events().containsAll(Arrays.asList("Gate_RefusedAccess", "Gate_Update_Authorizations")));
	}

	@Test
	public void theTestScreenShowsTheGatesReadings() throws Exception {
		ListView list = gates(start(MANAGER));
		gate.fob(FOB);
		list.getOnItemClickListener().onItemClick(list, null, 0, 0);
		GateViewActivity screen = host.follow((Activity) list.getContext(), GateViewActivity.class);
		TestesListaFragment tests = (TestesListaFragment) screen.fragments.get(0);
		((CheckBox) tests.rootView.findViewById(R.id.checkHorario)).setChecked(true);
		((CheckBox) tests.rootView.findViewById(R.id.checkPonteiros)).setChecked(true);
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
		assertEquals("810 810", tests.startStorageField.getText() + " " + tests.endStorageField.getText());
		assertTrue(events().contains("Gate_RefusedAccess"));
	}

	@Test
	public void aDataSyncSetsTheGatesUpAgain() throws Exception {
		ParentActivity main = start(MANAGER);
		host.server.addLicense(user, "GATE_CONTROL", 51, System.currentTimeMillis() + 86400000L * 365, GATE2, MANAGER);
		host.server.addGate(GATE2, "Garagem", user);
		shadowOf(main).clickMenuItem(R.id.refresh);
		until(() -> engine().meusBLEs.containsKey(GATE2) && engine().meusBLEs.get(GATE2).listaBranca != null);
	}

	@Test
	public void bluetoothOffAndOn() throws Exception {
		ParentActivity main = start(MANAGER);
		gate.fob(FOB);
		ListView list = gates(main);
		BluetoothAdapter adapter = ((BluetoothManager) host.app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		switchBluetooth(adapter, false);
		assertEquals("Bluetooth desligado, sem acesso a portões", shadowOf(nm).getNotification(287161).extras.getString("android.text"));
		assertEquals("Bluetooth Desligado", shadowOf(nm).getNotification(8).extras.getString("android.title"));
		switchBluetooth(adapter, true);
		assertEquals(host.app.getString(R.string.ble_service_status_running),
				shadowOf(nm).getNotification(287161).extras.getString("android.text"));
		assertEquals(null, shadowOf(nm).getNotification(8));
		assertTrue(events().containsAll(Arrays.asList("CRB_Bluetooth_Off", "CRB_Bluetooth_On")));
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		press(R.id.btnMain);
		assertEquals(Arrays.asList(1), gate.opened);
	}

	void switchBluetooth(BluetoothAdapter adapter, boolean on) {
		int from = on ? BluetoothAdapter.STATE_OFF : BluetoothAdapter.STATE_ON, to = on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF;
		shadowOf(adapter).setState(to);
		shadowOf(adapter).setEnabled(on);
		host.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, from)
				.putExtra(BluetoothAdapter.EXTRA_STATE, to));
		host.idle(0);
	}

	/**
	 * Robolectric 4.18 gives an ordered broadcast its pending result when it queues it, so a second
	 * one queued for the same receiver makes the first finish it twice ("Broadcast already
	 * finished"). The app's receivers use neither the order nor the result, so these go out plain.
	 */
	@Implements(className = ShadowContextImpl.CLASS_NAME)
	public static class PlainOrderedBroadcasts extends ShadowContextImpl {
		@Implementation
		protected void sendOrderedBroadcast(Intent intent, String permission) {
			sendBroadcast(intent, permission);
		}
	}
}
