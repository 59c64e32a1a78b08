/*
 * Handles one LE scan result per address per scan. It walks the advertisement's length-prefixed
 * structures, unmasks the first manufacturer-specific structure in place, rebuilds a six-byte
 * address and verifies a weighted checksum. A valid result updates or creates a BleDevice. If that
 * device is the key and nothing is connecting, a GATT connection is resumed or opened; otherwise,
 * while scanActive is set, the device is stored in meusBLEs and announced by ACTION_SCAN or
 * ACTION_SCAN1.
 */
package GalnoRa;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.util.Log;

class ScanResultTask implements Runnable {
    final LeScanListener manager;
    private final BluetoothDevice device;
    private final byte[] data;
    private final int rssi;

    ScanResultTask(LeScanListener manager, BluetoothDevice device,
            byte[] scanRecord, int rssi) {
        this.manager = manager;
        this.device = device;
        this.data = scanRecord;
        this.rssi = rssi;
    }

    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND);
        // Addresses already in scanList are skipped until a scan starter clears the list.
        if (!manager.api.scanList.contains(this.device.getAddress())) {
            manager.api.scanList.add(this.device.getAddress());
            boolean itsMySafety = false;
            String deviceAddress = "";
            boolean apenasScan = true;
            int pnt = 0;
            // Stopping when pnt reaches the last index keeps the type byte at pnt + 1 inside the
            // array.
            int l = data.length - 1;
            int compDado = 1;
            while (true) {
                if (pnt >= l || compDado <= 0) {
                    break;
                }
                // The length byte plus one is the whole structure's size; for example, a length
                // byte of 0x0C makes the next structure start 13 bytes later. Since this size is
                // never below 1, the loop ends only when pnt reaches l or at a break.
                compDado = (data[pnt] & 0xff);
                compDado++;
                // Type 0xff is manufacturer-specific data; the 13 bytes starting at pnt must fit,
                // because bytes up to pnt + 12 are read.
                if (compDado > 7 && data[pnt + 1] == (byte) 0xff) {
                    if (compDado >= 11 && pnt + 13 <= data.length) {// size manufacturer data
                        itsMySafety = true;
                        int j;
                        // undo the XOR mask on the manufacturer data
                        byte x = data[pnt + 2];
                        // Bytes pnt + 3 to pnt + 11 are unmasked in place, so the caller's
                        // scanRecord array changes as well.
                        for (j = 3; j < 12; j++) {
                            data[pnt + j] = (byte) (data[pnt + j] ^ x);
                        }

                        byte[] u = new byte[10];
                        System.arraycopy(data, pnt + 3, u, 0, 10);
                        // The unmasked byte at pnt + 3 serves as a second mask for the address
                        // bytes.
                        byte xx = data[pnt + 3];
						byte nome[] = new byte[]{0x21, 0x7d, 0x37, 0x57, 0x4c,
								0x6f};
                        int f = 0;
                        deviceAddress = "";
                        int cs = 0;
                        // decode the address bytes and sum them up for the checksum
                        for (j = 6; j < 12; j++) {
                            // apenasScan stays true only when all six bytes are 0xff before the
                            // second unmask; such results skip the checksum and are announced with
                            // ACTION_SCAN1.
                            if (data[pnt + j] != (byte) 0xff) {
                                apenasScan = false;
                            }
                            x = data[pnt + j];
                            x = (byte) (x ^ xx);
                            x = (byte) (x ^ nome[j - 6]);
                            x = (byte) (x & 0xff);
                            // Byte weights run from 2 to 7; for example, six decoded bytes of 0x01
                            // give 2+3+4+5+6+7 = 27, and 27 * 41 = 1107 is the value the check
                            // must match.
                            cs = cs + ((x & 0xff) * (j - 4));
                            data[pnt + j] = x;
                            if (j == 11)
                                deviceAddress = deviceAddress
                                        + String.format("%02X", (x));
                            else
                                deviceAddress = deviceAddress
                                        + String.format("%02X:", (x));
                        }
                        cs = cs * 41;
						// The checksum is compared, modulo 65536, with readLittleEndianShort at
						// pnt + 3; a mismatch logs the expected low and high bytes and rejects the
						// result.
						if (!apenasScan
								&& (manager.api.readLittleEndianShort(data,
										pnt + 3)) != (cs % 65536))
							f = -1;
                        if (f == -1) {
                            Log.e(GalnoRa.TAG, deviceAddress.toString() + "error......."
                                    + String.format("%02X %02X",
                                    (cs % 256), (cs / 256)));
                            itsMySafety = false;
                        }
                        // Parsing stops at the first manufacturer structure longer than 7 bytes,
                        // whether or not it is valid.
                        break;
                    }
                    // manufacturer data too short: stop parsing
                    break;
                }
                pnt = pnt + compDado;
            }
            if (itsMySafety) {
                // The lookup uses the decoded address, not the advertised one; a newly created
                // BleDevice is stored only in the scanActive branch below.
                BleDevice meuble = manager.api.meusBLEs.get(deviceAddress);
                if (meuble == null) {
                    meuble = new BleDevice(this.device.getAddress(),
                            deviceAddress, this.device.getName(), rssi);
                }
                meuble.randomID = this.device.getAddress();
                meuble.rssi = rssi;
                meuble.tipoBle = 1;
                // The key branch requires that this BleDevice is not connecting and that its
                // address equals the key's.
                if (GalnoRa.myKey != null && !meuble.conectando
                        && GalnoRa.myKey.deviceAddress.equalsIgnoreCase(meuble.deviceAddress)) {
                    if (GalnoRa.myKey.conectando) {
                        Log.e(GalnoRa.TAG, "already connecting MySafetyKey");
                    } else {
                        Log.e(GalnoRa.TAG, "MySafetyKey disconnected?");
                        manager.api.acionarPedido = false;
                        boolean conect = false;
                        // An existing key handle is first resumed with connect(); if that is
                        // refused, the handle is closed and replaced by a fresh connectGatt.
                        if (GalnoRa.myKey.gatt != null) {
                            conect = GalnoRa.myKey.gatt.connect();
                            if (!conect) {
                                Log.i(GalnoRa.TAG, "failed new gatt");
                                GalnoRa.myKey.gatt.close();
                                GalnoRa.myKey.gatt = manager.api.bleAdapter.getRemoteDevice(GalnoRa.myKey.randomID)
                                        .connectGatt(manager.api.context, false,
                                                manager.api.gattCallback);
                            } else {
                                Log.i(GalnoRa.TAG, "conecting with old gatt");
                            }
                        } else {
                            GalnoRa.myKey.gatt = manager.api.bleAdapter.getRemoteDevice(GalnoRa.myKey.randomID)
                                    .connectGatt(manager.api.context, false,
                                            manager.api.gattCallback);
                            Log.i(GalnoRa.TAG, "conecting with new gatt");
                        }
                        // conectando blocks further attempts from later advertisements until
                        // GattCallback or, after 10 s, ConnectTimeoutReset clears it.
                        GalnoRa.myKey.conectando = true;
                        manager.api.handler.postDelayed(new ConnectTimeoutReset(this), 10000);
                    }
                } else if (manager.api.scanActive) {
                    Intent scanIntent;
                    if (!apenasScan) {
                        scanIntent = new Intent(GalnoRa.ACTION_SCAN);
                        scanIntent.putExtra(GalnoRa.DEVICE_ADDRESS,
                                meuble.deviceAddress);
                        scanIntent.putExtra(GalnoRa.EXTRA_DATA,
                                "Rssi:" + rssi);
                        if (!manager.api.meusBLEs.contains(meuble)) {
                            manager.api.meusBLEs.put(meuble.deviceAddress, meuble);
                        }
                        manager.api.context.sendBroadcast(scanIntent);
                    } else {
                        scanIntent = new Intent(GalnoRa.ACTION_SCAN1);
                        scanIntent.putExtra(GalnoRa.DEVICE_ADDRESS,
                                meuble.deviceAddress);
                        scanIntent.putExtra(GalnoRa.EXTRA_DATA,
                                "Rssi:" + rssi);
                        if (!manager.api.meusBLEs.contains(meuble)) {
                            manager.api.meusBLEs.put(meuble.deviceAddress, meuble);
                        }
                        manager.api.context.sendBroadcast(scanIntent);
                    }
                }
                meuble.rssi = rssi;
                Log.i(GalnoRa.TAG, "SCAN:" + meuble.toString() + "   rssi="
                        + meuble.rssi);
            }
        }
    }
}
