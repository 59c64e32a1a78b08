/*
 * Stand-in for a MySafety gate controller (the "web portão"), a Bluetooth LE device, playing the
 * gate's side of the protocol the app implements in GalnoRa. It takes the clock frame and the
 * authorisation code with the command; it carries the command out when the code it was sent is its
 * manager's or its users' code, and refuses otherwise. It keeps the whitelist the manager's phone
 * writes to it and a record of each command it carries out, and hands the records over. Its memory
 * is one 32 KB flash as the app addresses it: the whitelist from 0, the records after it.
 */
package standin;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;

import GalnoRa.BleAttr;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.robolectric.shadows.ShadowBluetoothGatt;

public final class BleGate extends BlePeripheral {

	private static final int SIZE = 0x8000;
	private final byte[] managerCode, userCode;
	private final int capacity;
	private final byte[] flash = new byte[SIZE];
	private byte[] status = new byte[0]; // what a STATUS read gives
	private byte[] phone = new byte[6]; // the phone last heard, last octet first
	private long clockSkew;
	private int recordsStart, first, end, readAt, listReceived, pending, session; // session: 1 user, 2 manager
	/** The commands carried out, oldest first: 1 car, 2 pedestrian. */
	public final List<Integer> opened = new ArrayList<>();

	/**
	 * A gate as installed, with an empty whitelist: the manager's code of 20 hex digits, its users'
	 * code of 12 (or null) and the number of whitelist entries it can hold.
	 */
	public BleGate(String address, String managerCode, String userCode, int capacity) {
		super(address);
		this.managerCode = hex(managerCode);
		this.userCode = userCode == null ? null : hex(userCode);
		this.capacity = capacity;
		BluetoothGattService lock = service(BleAttr.WEB_LOCK_SERVICE);
		int write = PROPERTY_WRITE | PROPERTY_WRITE_NO_RESPONSE;
		characteristic(lock, BleAttr.STATUS, write | PROPERTY_READ, new byte[0]);
		characteristic(lock, BleAttr.WR_FLASH, write, new byte[0]);
		characteristic(lock, BleAttr.RD_FLASH, PROPERTY_READ, new byte[0]);
		Arrays.fill(flash, (byte) 0xFF);
		byte[] empty = new byte[48];
		empty[11] = 48;
		ByteBuffer.wrap(empty).order(ByteOrder.LITTLE_ENDIAN).putInt(hash(empty, 48));
		System.arraycopy(empty, 0, flash, 0, 48);
		stored(48);
	}

	/**
	 * A key fob's car button at the gate: it opens for a key whose whitelist entry allows the car
	 * gate (permission bit 1; "free" is FF), and refuses others; both are recorded.
	 */
	public void fob(String key) {
		byte[] reversed = new byte[6], address = hex(key.replace(":", ""));
		for (int k = 0; k < 6; k++)
			reversed[k] = address[5 - k];
		int code = 91; // refused: not in the list
		for (int n = 0, at = short16(flash, 9); n < short16(flash, 7); n++, at += 8)
			if (Arrays.equals(Arrays.copyOfRange(flash, at, at + 6), reversed) && (flash[at + 6] & 1) != 0) code = 2;
		if (code == 2) opened.add(1);
		record(code, reversed);
	}

	/** The whitelist the gate holds. */
	public byte[] whitelist() {
		return Arrays.copyOf(flash, short16(flash, 11));
	}

	/** The number of events not yet handed over, as the gate counts them. */
	public int pending() {
		return pending;
	}

	/** The gate's clock. */
	public Calendar clock() {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis() + clockSkew);
		return c;
	}

	@Override
	void accepted(ShadowBluetoothGatt connection) {
		session = 0;
	}

	@Override
	byte[] advertisement() {
		return new byte[] { 2, 1, 6, 0 };
	}

	@Override
	void written(BluetoothGattCharacteristic c, byte[] v) {
		boolean managing = session == 2;
		if (c.getUuid().toString().equals(BleAttr.WR_FLASH)) {
			if (!managing) return;
			int at = short16(v, 0);
			if (at == 0) listReceived = 0;
			System.arraycopy(v, 2, flash, at, v.length - 2);
			listReceived = Math.max(listReceived, at + v.length - 2);
			if (listReceived >= short16(flash, 11)) listWritten();
		} else if (v.length == 14) {
			clock(v);
		} else if (v.length == 15) {
			command(v);
		} else if (v.length == 2 && managing) {
			readAt = short16(v, 0);
		} else if (v.length == 8 && managing && (v[0] ^ v[1] ^ v[2] ^ v[3] ^ v[4] ^ v[5]) == v[6]) {
			// what the phone has taken: the events left, where they start and end
			pending = short16(v, 0);
			first = short16(v, 2);
			end = short16(v, 4);
			acknowledge(0);
		} else if (v.length == 6 && session != 0) {
			acknowledge(carryOut(v[0])); // a command within a session the code opened
		}
	}

	@Override
	byte[] read(BluetoothGattCharacteristic c) {
		if (!c.getUuid().toString().equals(BleAttr.RD_FLASH)) return status;
		ByteBuffer block = answer(18).putShort((short) readAt).put(flash, readAt, 16);
		readAt += 16;
		if (readAt >= SIZE) readAt = recordsStart;
		return block.array();
	}

	/** The phone's address and, unless it only reads the clock (0x55 0x55), the time to set. */
	private void clock(byte[] v) {
		byte[] p = new byte[13];
		p[0] = (byte) (v[0] ^ v[13] ^ 0x55);
		for (int n = 1; n < 13; n++)
			p[n] = (byte) (v[n] ^ v[n - 1]);
		phone = Arrays.copyOf(p, 6);
		if (p[6] != 0x55 || p[7] != 0x55)
			clockSkew = new GregorianCalendar(p[11] + 2000, p[10], p[9] + 1, p[8], p[7], p[6]).getTimeInMillis()
					- System.currentTimeMillis();
	}

	/** Ten bytes of manager's code, or four zeros and six of users' code; then the command. */
	private void command(byte[] v) {
		boolean userFrame = v[0] == 0 && v[1] == 0 && v[2] == 0 && v[3] == 0;
		boolean manager = Arrays.equals(Arrays.copyOf(v, 10), managerCode);
		if (!manager && !(userFrame && Arrays.equals(Arrays.copyOfRange(v, 4, 10), userCode))) {
			session = 0;
			status = new byte[] { (byte) (userFrame ? 4 : 1), 0 };
			return;
		}
		session = manager ? 2 : 1;
		int result = carryOut(v[10]);
		status = answer(17).putShort((short) pending).putShort((short) first).putShort((short) end)
				.put(flash, 0, 4).putShort((short) short16(flash, 11)).putShort((short) (manager ? capacity : 0))
				.put((byte) 0).put((byte) result).put((byte) 0).array();
	}

	/** Opens for command 1 (car) or 2 (pedestrian), and records it; the result for the phone. */
	private int carryOut(byte command) {
		int c = command & 7;
		if (c != 1 && c != 2) return 0;
		opened.add(c);
		int result = c == 1 ? 12 : 13; // opened for a phone: car, pedestrian
		record(result, phone);
		return result;
	}

	private void acknowledge(int result) {
		status = answer(14).put(time()).putShort((short) pending).putShort((short) first).putShort((short) end)
				.put((byte) result).array();
	}

	private void listWritten() {
		int size = short16(flash, 11);
		boolean good = size >= 48 && ByteBuffer.wrap(flash).order(ByteOrder.LITTLE_ENDIAN).getInt(0) == hash(flash, size);
		if (good) stored(size);
		status = answer(18).put(flash, 0, 4).putShort((short) size).putShort((short) capacity).put((byte) 100)
				.put(time(), 0, 4).put((byte) clock().get(Calendar.MONTH)).putShort((short) clock().get(Calendar.YEAR))
				.put((byte) 0).put((byte) (good ? 1 : 0)).array();
	}

	/** A whitelist of this size is in place: the records go after it, from a 2 KB boundary. */
	private void stored(int size) {
		int start = (size + 2047) & 0xF800;
		if (start != recordsStart) {
			recordsStart = first = end = start;
			pending = 0;
		}
	}

	/** A date record, then the event's: its code, the minute and who (last octet first). */
	private void record(int code, byte[] who) {
		byte[] t = time();
		for (byte[] r : new byte[][] { { 0x7F, t[0], t[1], t[2], t[3], t[4], t[5], t[6] },
				{ (byte) code, t[1], who[0], who[1], who[2], who[3], who[4], who[5] } }) {
			System.arraycopy(r, 0, flash, end, 8);
			end += 8;
			if (end >= SIZE) end = recordsStart;
		}
		pending++;
	}

	/** sec, min, hour, day - 1, month (from 0), year (2 bytes). */
	private byte[] time() {
		Calendar c = clock();
		return answer(7).put((byte) c.get(Calendar.SECOND)).put((byte) c.get(Calendar.MINUTE))
				.put((byte) c.get(Calendar.HOUR_OF_DAY)).put((byte) (c.get(Calendar.DAY_OF_MONTH) - 1))
				.put((byte) c.get(Calendar.MONTH)).putShort((short) c.get(Calendar.YEAR)).array();
	}

	private static ByteBuffer answer(int length) {
		return ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
	}

	private static int hash(byte[] list, int size) {
		int h = 0;
		for (int n = 4; n < size; n++)
			h = h * 31 + (list[n] & 0xFF);
		return h;
	}

	private static int short16(byte[] b, int at) {
		return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8;
	}

	static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int n = 0; n < b.length; n++)
			b[n] = (byte) Integer.parseInt(s.substring(2 * n, 2 * n + 2), 16);
		return b;
	}
}
