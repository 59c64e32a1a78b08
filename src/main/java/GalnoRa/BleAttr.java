/*
 * Maps GATT UUID strings to readable names for the rest of GalnoRa. The public constants name the
 * services and characteristics that the code reads and writes. lookup turns a characteristic UUID
 * into a description, and GalnoRa.processCharacteristic searches that description with indexOf to
 * pick a handler. The table is filled once in the static block and is only read afterwards.
 */
package GalnoRa;

import java.util.Hashtable;
import java.util.UUID;

/**
 * GATT attributes used by GalnoRa. The standard services, characteristics and the descriptor use
 * the Bluetooth SIG's 16-bit UUIDs on the base 0000xxxx-0000-1000-8000-00805f9b34fb.
 * The gate's own service and characteristics (WEB_LOCK_SERVICE, STATUS, WR_FLASH, RD_FLASH) are not
 * in the code: the values below are fixed here, and a real gate needs its maker's values.
 */
public class BleAttr {
    // No filter: startLeScan reports every advertiser, GalnoRa picks its gates and keys itself.
    public static final UUID[] UUIDS_SCAN = null;

    public static final String IMMEDIATE_ALERT_SERVICE = "00001802-0000-1000-8000-00805f9b34fb";
    public static final String BATTERY_SERVICE = "0000180f-0000-1000-8000-00805f9b34fb";
    public static final String ALERT_LEVEL = "00002a06-0000-1000-8000-00805f9b34fb";
    public static final String BATTERY_LEVEL = "00002a19-0000-1000-8000-00805f9b34fb";
    public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    public static final String WEB_LOCK_SERVICE = "5745424c-4f43-4b00-0000-000000000000";
    public static final String STATUS = "5745424c-4f43-4b00-0000-000000000001";
    public static final String WR_FLASH = "5745424c-4f43-4b00-0000-000000000002";
    public static final String RD_FLASH = "5745424c-4f43-4b00-0000-000000000003";

    /**
     * These three strings are substrings that processCharacteristic looks for in a lookup result,
     * so a table value must contain one of them exactly for its handler to run.
     */
    public static final String BATTERY_LEVEL_VALUE = "Battery Level";
    public static final String TX_POWER_LEVEL_VALUE = "Tx Power Level";
    public static final String DEVICE_NAME_VALUE = "Device Name";

    private static final Hashtable<String, String> atributos = new Hashtable<String, String>();
    static {
        atributos.put(IMMEDIATE_ALERT_SERVICE, "Immediate Alert");
        atributos.put(BATTERY_SERVICE, "Battery Service");
        // The key's name is written to Alert Level and read back from it (alteraNomeBle).
        atributos.put(ALERT_LEVEL, "Alert Level, " + DEVICE_NAME_VALUE);
        atributos.put(BATTERY_LEVEL, BATTERY_LEVEL_VALUE);
        // Tx Power Level and Device Name have no public constant here and are keyed by their
        // literal UUIDs.
        atributos.put("00002a07-0000-1000-8000-00805f9b34fb", TX_POWER_LEVEL_VALUE);
        atributos.put("00002a00-0000-1000-8000-00805f9b34fb", DEVICE_NAME_VALUE);
        atributos.put(CLIENT_CHARACTERISTIC_CONFIG, "Client Characteristic Configuration");
        atributos.put(WEB_LOCK_SERVICE, "Web Lock Service");
        atributos.put(STATUS, "Status");
        atributos.put(WR_FLASH, "Write Flash");
        atributos.put(RD_FLASH, "Read Flash");
    }

    // descrição do atributo, nunca null
    static String lookup(String uuid, boolean padrao) {
        // Keys are stored in lower case, so lower-casing the argument matches a UUID given in
        // either case; for example "00002A19-0000-1000-8000-00805F9B34FB" returns "Battery Level",
        // and an unmapped UUID returns "Desconhecido " followed by the UUID as given.
        String descricao = atributos.get(uuid.toLowerCase());
        return descricao != null ? descricao : "Desconhecido " + uuid;
    }
}
