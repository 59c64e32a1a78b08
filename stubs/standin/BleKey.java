/*
 * Stand-in for the MySafety key fob (the CRB, "MySafetyKey"), a Bluetooth LE device. It advertises
 * its identity address in the manufacturer data the app decodes, accepts the connection, notifies
 * its battery level with the code of the button pressed once the phone has enabled notifications,
 * and takes the phone's Alert Level writes: the 4-byte commands, and its new name, which it then
 * reads back.
 */
package standin;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
import static org.robolectric.Shadows.shadowOf;

import GalnoRa.BleAttr;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

public final class BleKey extends BlePeripheral {

	private static final byte[] KEY = { 0x21, 0x7D, 0x37, 0x57, 0x4C, 0x6F };
	/** The address the app knows the key by; the key advertises from another one. */
	public final String identity;
	private final BluetoothGattCharacteristic alertLevel, batteryLevel;
	private boolean notifying;
	public int battery = 80;
	public String name = "Key-MySafety";
	/** The Alert Level commands received, in hex, oldest first. */
	public final List<String> commands = new ArrayList<>();

	public BleKey(String address, String identity) {
		super(address);
		this.identity = identity;
		alertLevel = characteristic(service(BleAttr.IMMEDIATE_ALERT_SERVICE), BleAttr.ALERT_LEVEL,
				PROPERTY_READ | PROPERTY_WRITE | PROPERTY_WRITE_NO_RESPONSE, name.getBytes());
		batteryLevel = characteristic(service(BleAttr.BATTERY_SERVICE), BleAttr.BATTERY_LEVEL,
				PROPERTY_READ | PROPERTY_NOTIFY, new byte[] { (byte) battery });
		shadowOf(device).setName(name);
		batteryLevel.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(BleAttr.CLIENT_CHARACTERISTIC_CONFIG),
				BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
	}

	/** Notifies the battery level with a button code (0: none, a plain battery report). */
	public void press(int code) {
		if (gatt == null || !notifying) return;
		batteryLevel.setValue(new byte[] { (byte) battery, (byte) code });
		notifyPhone(batteryLevel);
	}

	/** Manufacturer data: mask, checksum, a spare byte and the identity, masked and keyed. */
	@Override
	byte[] advertisement() {
		byte[] a = BleGate.hex(identity.replace(":", ""));
		int sum = 0;
		for (int k = 0; k < 6; k++)
			sum += (a[k] & 0xFF) * (k + 2);
		int check = sum * 41 & 0xFFFF;
		byte mask = (byte) 0xA5;
		byte[] record = new byte[31];
		System.arraycopy(new byte[] { 2, 1, 6, 12, (byte) 0xFF, mask, (byte) (check ^ mask), (byte) (check >> 8 ^ mask),
				mask }, 0, record, 0, 9);
		for (int k = 0; k < 6; k++)
			record[9 + k] = (byte) (a[k] ^ check ^ KEY[k] ^ mask);
		return record;
	}

	@Override
	void accepted(ShadowBluetoothGatt connection) {
		notifying = false;
		connection.allowCharacteristicNotification(batteryLevel);
	}

	@Override
	void written(BluetoothGattCharacteristic c, byte[] v) {
		if (v.length == 4)
			commands.add(String.format("%02X%02X%02X%02X", v[0], v[1], v[2], v[3]));
		else
			shadowOf(device).setName(name = new String(v));
	}

	@Override
	byte[] read(BluetoothGattCharacteristic c) {
		return c == alertLevel ? name.getBytes() : c.getValue();
	}

	@Override
	public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
		notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		super.onDescriptorWrite(g, descriptor, status);
	}
}
