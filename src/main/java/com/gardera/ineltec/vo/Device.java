/*
 * Holds one Bluetooth device registered by a user, such as the user's own phone or a sKEY. It
 * converts between a SQLite row, JSON and a BleDevice. Rows are keyed by the pair of _id and
 * id_user, so the same _id may appear under different users. toJson can carry the device's
 * GateDevice links. getBluetoothDevice keeps a BleDevice built from bleInfo, name and type and
 * rebuilds it when bleInfo changes.
 */
package com.gardera.ineltec.vo;

import GalnoRa.BleDevice;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.gardera.ineltec.utils.Constants;
import com.gardera.ineltec.utils.Utils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Device {
	
	public static final String TABLE_NAME = "Device";
	public static String CREATE_TABLE = "create table "
			+ Device.TABLE_NAME
			+ " ( "
			+ "_id INTEGER not null ,"
			+"id_user INTEGER not null,"
			+"description text  null," 
			+"name text  null,"
			+"ble_info text not null,"
			+"synced_gate text  null,"
			+"type INTEGER null,"
			+"created_date integer not null," 
			+"removed_date integer null," 
			+"imei text null ," 
			+"_counter integer null,"
			+"_deleted integer DEFAULT 0,"
			+"PRIMARY KEY ( _id, id_user)"
			+"FOREIGN KEY(id_user) REFERENCES "+ "User" + "(_id) );";
	
	public String getImei() {
		return imei;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	/**
	 * removedDate and createdDate are boxed so a missing value stays null, which toContentValues
	 * writes as SQL NULL and toJson leaves out. expireDate has no table column and only reaches
	 * JSON.
	 */
	Long recordId, removedDate;
	long idUser;
	long counter,deleted,expireDate;
	short type;
	String imei;
	String description;
	String name;
	String bleInfo;
	String syncedGate;
	Long createdDate;

	public Long getRemovedDate() {
		return removedDate;
	}

	public void setRemovedDate(Long removedDate) {
		this.removedDate = removedDate;
	}

	public Long getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(Long createdDate) {
		this.createdDate = createdDate;
	}

	/**
	 * removed_date is read only when the column is not NULL, so removedDate stays null instead of
	 * taking a number.
	 */
	public Device(Cursor c) {		
		setId(c.getLong(c.getColumnIndex("_id")));
		setIdUser(c.getLong(c.getColumnIndex("id_user")));
		setDescription(c.getString(c.getColumnIndex("description")));
		setName(c.getString(c.getColumnIndex("name")));
		setImei(c.getString(c.getColumnIndex("imei")));
		setBleInfo(c.getString(c.getColumnIndex("ble_info")));	
		setSyncedGate(c.getString(c.getColumnIndex("synced_gate")));
		setCreatedDate(c.getLong(c.getColumnIndex("created_date")));
		if (!c.isNull(c.getColumnIndex("removed_date")))
			setRemovedDate(c.getLong(c.getColumnIndex("removed_date")));
		setType(c.getShort(c.getColumnIndex("type")));
		setCounter(c.getLong(c.getColumnIndex("_counter")));
		setDeleted(c.getLong(c.getColumnIndex("_deleted")));
	}

	/**
	 * Gates flagged by isAvoidControls lose their deleted, counter and removedDate keys before
	 * being added. A null list leaves out gateDevices, while an empty list writes an empty array.
	 * The nested user object repeats idUser as its id.
	 */
	public JSONObject toJson(List<GateDevice> gates) throws JSONException {
		JSONObject json = new JSONObject();

		json.put("id", getId());
		json.put("idUser", getIdUser());
		json.put("name", getName());
		json.put("description", getDescription());
		json.put("expireDate", getExpireDate());
		json.put("syncedGate", getSyncedGate());
		json.put("deviceType", getType());
		json.put("counter", getCounter());
		json.put("deleted", getDeleted());
		
		json.put("createdDate", getCreatedDate());
		json.put("removedDate", getRemovedDate());
		
		json.put("imei", getImei());
		json.put("bleInfo", getBleInfo());	
		
        json.put("user", new JSONObject().put("id", getIdUser()));		
		
        
        if (gates!=null) {
			JSONArray array = new JSONArray();
			for (GateDevice g: gates){
				JSONObject jobject = g.toJson();
				if (g.isAvoidControls()) {
					jobject.remove("deleted");
					jobject.remove("counter");
					jobject.remove("removedDate");
				}
				array.put(jobject);
			}
			json.put("gateDevices", array);
        }
        
		return json;
	}
	
	/**
	 * _id is written only when recordId has been set.
	 */
	public ContentValues toContentValues(){
		ContentValues cv = new ContentValues();
		if (getId()!=null){
			cv.put("_id", getId());
		}
		cv.put("id_user", getIdUser());
		cv.put("description", getDescription());
		cv.put("name", getName());
		cv.put("imei", getImei());
		cv.put("created_date", getCreatedDate());
		cv.put("removed_date", getRemovedDate());
		cv.put("ble_info", getBleInfo());
		cv.put("type", getType());
		cv.put("synced_gate", getSyncedGate());
		cv.put("_deleted", getDeleted());
		return cv;
		
	}

	public Device() {
		createdDate = System.currentTimeMillis();
	}
	/**
	 * A missing or null createdDate defaults to now, and counter to 0. removedDate stays null
	 * unless given, and imei is read only when its key exists. deviceType, bleInfo, name, idUser,
	 * id and deleted are required, and description is not read.
	 */
	public Device(JSONObject json) throws JSONException {

		setType((short) json.getInt("deviceType"));
		setBleInfo(json.getString("bleInfo"));
		if (json.isNull("createdDate"))
			setCreatedDate(System.currentTimeMillis());// default
		else
			setCreatedDate(json.getLong("createdDate"));
		if (!json.isNull("removedDate"))
			setRemovedDate(json.getLong("removedDate"));
		if (json.has("imei"))
			setImei(json.getString("imei"));
		setName(json.getString("name"));
		setIdUser(json.getLong("idUser"));
		setId(json.getLong("id") );
		
		if (!json.isNull("counter"))
			setCounter(json.getLong("counter"));
		else setCounter(0l);
		
		setDeleted(json.getLong("deleted"));
		
	}

	public Long getId() {
		return recordId;
	}

	public void setId(long id) {
		this.recordId = id;
	}

	public long getIdUser() {
		return idUser;
	}

	public void setIdUser(long idUser) {
		this.idUser = idUser;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String desc) {
		this.description = desc;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getBleInfo() {
		return bleInfo;
	}

	public void setBleInfo(String bleInfo) {
		this.bleInfo = bleInfo;
	}

	public short getType() {
		return type;
	}

	public void setType(short type) {
		this.type = type;
	}

	public long getCounter() {
		return counter;
	}

	public void setCounter(long counter) {
		this.counter = counter;
	}

	public long getDeleted() {
		return deleted;
	}

	public void setDeleted(long deleted) {
		this.deleted = deleted;
	}

	public String getSyncedGate() {
		return syncedGate;
	}

	public void setSyncedGate(String syncedGate) {
		this.syncedGate = syncedGate;
	}

	public long getExpireDate() {
		return expireDate;
	}

	public void setExpireDate(long expireDate) {
		this.expireDate = expireDate;
	}
	
	/**
	 * Takes the phone's own Bluetooth value from Utils.btGetter() and its identifier from
	 * Utils.imeiGetter, with a fixed name.
	 */
	public static Device createMyPhone(Context context, long idUser){
		Device device = new Device();
		device.setBleInfo(Utils.btGetter());
		device.setName("Meu Celular");
		// device type of the local phone
		device.setType(Constants.BLE_DEVICE_TYPE_PHONE);
		device.setIdUser(idUser);
		device.setImei(Utils.imeiGetter(context));
		return  device;
		
	}
	/**
	 * Starts with an empty bleInfo, so hasEmptyBleInfo() is true until an address is filled in; no
	 * imei is set.
	 */
	public static Device createMyCRB(Context context, long idUser){
		Device device = new Device();
		device.setBleInfo("");
		device.setName("Meu sKEY");
		// device type of the sKEY
		device.setType(Constants.BLE_DEVICE_TYPE_CRB);
		device.setIdUser(idUser);
		return  device;
	}
	
	/**
	 * True for both null and empty text.
	 */
	public boolean hasEmptyBleInfo(){
		return bleInfo == null || bleInfo.length()==0;
	}
	
	private BleDevice bluetoothDevice = null;

	public void setBluetoothDevice(BleDevice b){
		this.bluetoothDevice = b;
	}
	/**
	 * Reuses the cached BleDevice while its deviceAddress equals bleInfo, ignoring case.
	 * Otherwise, or when none is cached, it builds a new one and copies type into tipoBle,
	 * replacing any instance given to setBluetoothDevice.
	 */
	public BleDevice getBluetoothDevice() {
		if (bluetoothDevice == null || !getBleInfo().equalsIgnoreCase(bluetoothDevice.deviceAddress)){
			bluetoothDevice = new BleDevice(getBleInfo(), getName());
			bluetoothDevice.tipoBle = type;
		}
		return bluetoothDevice;
	}

}
