/*
 * Shared part of the stand-ins for the Bluetooth LE devices the app talks to (BleGate, BleKey): a
 * peripheral in range of the phone, played through Robolectric's Bluetooth shadows. While not
 * connected it advertises once a second to the phone's LE scans; it accepts the phone's GATT
 * connection with its services, and hands each write and read the phone makes to the device, which
 * answers from its own state.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

public abstract class BlePeripheral extends BluetoothGattCallback {

	public final String address;
	final BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
			.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
	final BluetoothDevice device;
	private final List<BluetoothGattService> services = new ArrayList<>();
	final Handler handler = new Handler(Looper.getMainLooper());
	/** The phone's connection while there is one, and the phone's callback. */
	BluetoothGatt gatt;
	private BluetoothGattCallback phone;
	private boolean inRange = true;
	private int rssi = -60;
	/** How many of the phone's next reads, and of its next writes, fail (a GATT error), as on a poor link. */
	public int failReads, failWrites;
	private final Runnable advertising = this::advertise;

	BlePeripheral(String address) {
		this.address = address;
		device = adapter.getRemoteDevice(address);
		shadowOf(device).setGattConnectionInterceptor(this::accept);
		handler.post(advertising);
	}

	/** The advertisement's scan record. */
	abstract byte[] advertisement();

	/** Takes what the phone wrote to a characteristic. */
	abstract void written(BluetoothGattCharacteristic characteristic, byte[] value);

	/** The value the phone reads from a characteristic now. */
	byte[] read(BluetoothGattCharacteristic characteristic) {
		return characteristic.getValue();
	}

	BluetoothGattService service(String uuid) {
		BluetoothGattService s = new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		services.add(s);
		return s;
	}

	BluetoothGattCharacteristic characteristic(BluetoothGattService in, String uuid, int properties, byte[] value) {
		BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties,
				BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
		c.setValue(value);
		in.addCharacteristic(c);
		return c;
	}

	public boolean connected() {
		return gatt != null;
	}

	/** Goes out of the phone's range (dropping a connection) or comes back. */
	public void inRange(boolean near) {
		inRange = near;
		handler.removeCallbacks(advertising);
		handler.post(advertising);
		if (!near && gatt != null) shadowOf(gatt).notifyDisconnection(address);
	}

	/** The signal strength the phone measures. */
	public void signal(int dbm) {
		rssi = dbm;
		if (gatt != null) shadowOf(gatt).setRssi(dbm);
	}

	private void advertise() {
		if (!inRange) return;
		if (gatt == null)
			for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks()))
				scan.onLeScan(device, rssi, advertisement());
		handler.postDelayed(advertising, 1000);
	}

	private void accept(BluetoothGatt connection) {
		if (!inRange) return;
		ShadowBluetoothGatt shadow = shadowOf(connection);
		for (BluetoothGattService s : services)
			shadow.addDiscoverableService(s);
		shadow.setRssi(rssi);
		accepted(shadow);
		phone = shadow.getGattCallback();
		shadow.setGattCallback(this);
		gatt = connection;
		handler.post(() -> shadow.notifyConnection(address));
	}

	/** A new connection from the phone, before it is told it is connected. */
	void accepted(ShadowBluetoothGatt connection) {
	}

	/** Tells the phone that a characteristic changed (a notification). */
	void notifyPhone(BluetoothGattCharacteristic characteristic) {
		phone.onCharacteristicChanged(gatt, characteristic);
	}

	// The phone's calls pass through here to its own callback.

	@Override
	public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
		if (newState == BluetoothProfile.STATE_DISCONNECTED && g == gatt) gatt = null;
		phone.onConnectionStateChange(g, status, newState);
	}

	@Override
	public void onServicesDiscovered(BluetoothGatt g, int status) {
		phone.onServicesDiscovered(g, status);
	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
		if (failWrites > 0) {
			failWrites--;
			phone.onCharacteristicWrite(g, characteristic, BluetoothGatt.GATT_FAILURE);
			return;
		}
		written(characteristic, characteristic.getValue().clone());
		phone.onCharacteristicWrite(g, characteristic, status);
	}

	@Override
	public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
		if (failReads > 0) {
			failReads--;
			phone.onCharacteristicRead(g, characteristic, value, BluetoothGatt.GATT_FAILURE);
			return;
		}
		byte[] answer = read(characteristic);
		characteristic.setValue(answer);
		phone.onCharacteristicRead(g, characteristic, answer, status);
	}

	@Override
	public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
		phone.onDescriptorWrite(g, descriptor, status);
	}

	@Override
	public void onReadRemoteRssi(BluetoothGatt g, int dbm, int status) {
		phone.onReadRemoteRssi(g, dbm, status);
	}
}
