/*
 * Holds a user account that is stored in the User table and exchanged as JSON. It links the user
 * to two devices, myCRB and myPhone, by id, and keeps an alert preference. The device-id getters
 * turn both null and 0 into null. toContentValues, isMyPhone and isMyCRB all go through those
 * getters, so "no device" looks the same everywhere.
 */
package com.gardera.ineltec.vo;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class User {

	/**
	 * Stored and serialized by name(), and read back with valueOf, so the stored text must match a
	 * constant exactly, including case.
	 */
	public enum CRBSignal{
		None, Phone,CRB,Both,Disconnected
	}
	
	public static final String TABLE_USER = "User";

	/**
	 * _id is a plain INTEGER PRIMARY KEY with no autoincrement. toContentValues always puts the
	 * id, and a null value lets SQLite pick the rowid.
	 */
	public static String CREATE_TABLE = "create table "+User.TABLE_USER+" ( "+
			"_id INTEGER PRIMARY KEY," +
			"name text not null," +
			"email text not null," +
			"password text not null," +
			"alertType text not null," +
			"trackPanic integer not null default 0," +
			"id_mycrb_device INTEGER," +
			"id_myphone_device INTEGER," +
			"cpf text not null," +
			"_counter INTEGER not null);";


	Long id, myCRBId,myPhoneId;
	String name, email,cpf,password;
	/**
	 * Defaults used by the no-arg constructor until the setters change them.
	 */
	CRBSignal alertType = CRBSignal.Both;
	boolean trackPanic = false;
	long counter;

	public User(){
		
	}
	/**
	 * id, myCRB, myPhone, name, alertType, trackPanic, cpf, email and password are required, and a
	 * missing key throws JSONException. Only counter is optional; it becomes 0 when it is absent
	 * or null.
	 */
	public User(JSONObject o) throws JSONException{
		
	
		setId(o.getLong("id"));
		setMyCRBId(o.getLong("myCRB"));
		setMyPhoneId(o.getLong("myPhone"));
		
		
		
		setName(o.getString("name"));
		setAlertType(CRBSignal.valueOf(o.getString("alertType")));
		setTrackPanic(o.getBoolean("trackPanic"));
		setCpf(o.getString("cpf"));
		setEmail(o.getString("email"));
		setPassword(o.getString("password"));
		if(!o.isNull("counter"))
			setCounter(o.getLong("counter"));
		else setCounter(0);
		
	}
	
	/**
	 * A JSONException is caught and printed, so the caller gets whatever keys were added before
	 * the failure. The id key is skipped while the id is null.
	 */
	public JSONObject toJson(){
		JSONObject o = new JSONObject();
		try{
			if(getId()!=null)
				o.put("id", getId());
			o.put("name", getName());
			o.put("cpf", getCpf());
			o.put("email", getEmail());
			o.put("trackPanic",isTrackPanic());
			o.put("password",getPassword());
			o.put("alertType",getAlertType().name());
			o.put("counter", get_counter());
			
		}catch(JSONException e){ e.printStackTrace(); }
		
		return o;
	}
	
	public User(Cursor c){
		setId(c.getLong(c.getColumnIndex("_id")));
		setMyCRBId(c.getLong(c.getColumnIndex("id_mycrb_device")));
		setMyPhoneId(c.getLong(c.getColumnIndex("id_myphone_device")));
		setName(c.getString(c.getColumnIndex("name")));
		setAlertType(CRBSignal.valueOf(c.getString(c.getColumnIndex("alertType"))));
		setEmail(c.getString(c.getColumnIndex("email")));
		setCpf(c.getString(c.getColumnIndex("cpf")));
		setPassword(c.getString(c.getColumnIndex("password")));
		// trackPanic is stored as an integer, and only exactly 1 reads as true.
		setTrackPanic(c.getShort(c.getColumnIndex("trackPanic"))==1);
		setCounter(c.getLong(c.getColumnIndex("_counter")));
	}
	
	/**
	 * A stored 0 counts as "no phone device", so callers only ever see a real id or null.
	 */
	public Long getMyPhoneId() {
		if(myPhoneId==null || myPhoneId==0)
			return null;

		return myPhoneId; 
	
	}
	
	
	
	public void setMyPhoneId(Long anIdDevice) {	myPhoneId = anIdDevice;	}
	
	/**
	 * Same normalization as getMyPhoneId, but an unset CRB is also logged as an error under the
	 * MySafety_UI tag.
	 */
	public Long getMyCRBId() {
		if(myCRBId==null || myCRBId==0){
			Log.e("MySafety_UI", "MyCRB está nulo");
			return null;
		}
		
		return myCRBId;
	}
	
	
	
	public void setMyCRBId(Long myCRBId) { this.myCRBId = myCRBId; }
	public Long getId() { return id; }
	public void setId(Long id) { this.id = id; }
	
	public String getName() { return name; } public void setName(String name) { this.name = name; }
	public String getEmail() {return email;}public void setEmail(String email) {this.email = email;}
	public String getCpf() {return cpf;} 	public void setCpf(String cpf) {this.cpf = cpf;}
	public String getPassword() {return password;}public void setPassword(String password) {this.password = password;}
	public long get_counter() { return counter; }public void setCounter(long _counter) { this.counter = _counter; }
	
	public CRBSignal getAlertType() { return alertType;}
	public void setAlertType(CRBSignal alertType) { this.alertType = alertType; }
	/**
	 * Device ids go through the normalizing getters, so a 0 id is written as SQL NULL. trackPanic
	 * is put as a Boolean, which Android binds as 1 or 0 and which matches the ==1 check in the
	 * cursor constructor.
	 */
	public ContentValues toContentValues(){
		ContentValues cv = new ContentValues();
		cv.put("name", getName());
		cv.put("email", getEmail());
		cv.put("password", getPassword());
		
		cv.put("trackPanic", isTrackPanic());
		cv.put("id_mycrb_device", getMyCRBId());
		cv.put("id_myphone_device", getMyPhoneId());
		cv.put("cpf", getCpf());
		cv.put("alertType", getAlertType().name());
		
		cv.put("_id", getId());
		return cv;
	}
	/**
	 * The device must match both the phone id and this user's id. For example, with myPhoneId 5
	 * and id 9, a device with idDevice 5 and idDeviceUser 9 matches, but the same device id owned
	 * by user 10 does not.
	 */
	public boolean isMyPhone(GateDevice anMyPhone){
		return anMyPhone!=null && getMyPhoneId()!=null && anMyPhone.getIdDevice()==getMyPhoneId().longValue() && anMyPhone.getIdDeviceUser()==getId().longValue();
	}
	/**
	 * Same test as isMyPhone against the CRB id. Calling it while no CRB is set writes an error
	 * log through getMyCRBId.
	 */
	public boolean isMyCRB(GateDevice anMyCRB){
		return anMyCRB!=null && getMyCRBId()!=null && anMyCRB.getIdDevice()==getMyCRBId().longValue() && anMyCRB.getIdDeviceUser()==getId().longValue();
	}
	
	public boolean isTrackPanic() {
		return trackPanic;
	}
	
	public void setTrackPanic(boolean trackPanic) {
		this.trackPanic = trackPanic;
	}
}
