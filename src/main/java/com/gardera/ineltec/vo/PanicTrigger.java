/*
 * Holds one panic trigger that belongs to a user, and maps it between a SQLite row in
 * Panic_Trigger and a JSON object. The cursor and JSON constructors fill the fields through the
 * setters. toContentValues and toJson turn them back into a row or a JSON object, and the two use
 * different key names. Removal is a soft delete: setRemoved sets the deleted flag and stamps
 * removedDate, and the row itself is kept.
 */
package com.gardera.ineltec.vo;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

public class PanicTrigger {

	public static final String TABLE_NAME = "Panic_Trigger";

	/**
	 * _id autoincrements, so rows inserted without an id get fresh keys. param is UNIQUE, so two
	 * triggers cannot share a non-null param value.
	 */
	public static String CREATE_TABLE = "create table "+ TABLE_NAME+" ( "+
			"_id"+ " INTEGER PRIMARY KEY autoincrement ," +
			"id_user"+ " integer not null," +
			"name"+ " text not null," +
			"type"+ " text not null," +
			"param"+ " text null UNIQUE," +
			"code"+ " text null," +
			"created_date"+ " integer null," +
			"removed_date"+ " integer null," +
			" _counter"+ " integer null, " +
			" _deleted"+ " integer DEFAULT 0"+
			", FOREIGN KEY(id_user) REFERENCES "+User.TABLE_USER+"(_id));";


	/**
	 * The id is boxed so that null can mean "not stored yet". toJson and toContentValues leave the
	 * id out while it is null, which lets SQLite assign _id on insert.
	 */
	Long id;	
	PanicTriggerType type = PanicTriggerType.EMAIL;
	String name, param, code;
	long idUser, createdDate, removedDate;
	long counter;
	/**
	 * A value of 1 means the trigger has been removed, which is what isMarkedToDelete tests. New
	 * triggers start at 0.
	 */
	short deleted = 0;

	public PanicActivator activator = null;
	
	/**
	 * A new trigger gets the current epoch-millisecond time as createdDate and has no id until it
	 * is persisted.
	 */
	public PanicTrigger(long idUser) {
		createdDate = System.currentTimeMillis();
		this.idUser = idUser;	
	}
	
	public PanicTrigger(Cursor c){
		setId(c.getLong(c.getColumnIndex("_id")));
		setIdUser(c.getLong(c.getColumnIndex("id_user")));
		// The type column must hold an exact constant name such as "SMS". Otherwise valueOf throws
		// IllegalArgumentException.
		setType(PanicTriggerType.valueOf(c.getString(c.getColumnIndex("type"))));
		setParam(c.getString(c.getColumnIndex("param")));
		setName(c.getString(c.getColumnIndex("name")));
		setCode(c.getString(c.getColumnIndex("code")));
		setCreated_date(c.getLong(c.getColumnIndex("created_date")));
		setRemoved_date(c.getLong(c.getColumnIndex("removed_date")));
		set_counter(c.getLong(c.getColumnIndex("_counter")));
		set_deleted( c.getShort(c.getColumnIndex("_deleted")));
	}
	
	/**
	 * The JSON keys differ from the column names: lId for _id, createdDate for created_date, and
	 * so on. The JSON constructor reads the same keys back.
	 */
	public Object toJson() throws JSONException{
		JSONObject o = new JSONObject();
		
		if(this.id!=null){
			o.put("lId", this.id);
		}
		o.put("idUser", this.getIdUser());
		o.put("param", this.getParam());
		o.put("name", this.getName());
		o.put("code", this.getCode());
		// The type is written by constant name so that PanicTriggerType.valueOf can rebuild it.
		o.put("type", this.getType().name());
		o.put("createdDate", this.getCreated_date());
		o.put("removedDate", this.getRemoved_date());
		o.put("deleted", this.get_deleted());
		o.put("counter", this.get_counter());
		
		return o;
	}
	
	public ContentValues toContentValues(){
		ContentValues cv = new ContentValues();
		
		if(this.id!=null){
			cv.put("_id", this.id);
		}
		cv.put("id_user", this.getIdUser());
		cv.put("param", this.getParam());
		cv.put("name", this.getName());
		cv.put("code", this.getCode());
		cv.put("type", this.getType().name());
		cv.put("created_date", this.getCreated_date());
		cv.put("removed_date", this.getRemoved_date());
		cv.put("_deleted", this.get_deleted());
		
		return cv;
	}
	
	/**
	 * lId, idUser, type, param, name, createdDate, counter and deleted are required, and getLong
	 * or getString throws JSONException if one is missing. removedDate is optional and stays 0
	 * when it is absent or JSON null.
	 */
	public PanicTrigger(JSONObject o) throws JSONException{
		
		setId(o.getLong("lId"));
		setIdUser(o.getLong("idUser"));
		setType(PanicTriggerType.valueOf(o.getString("type")));
		
		// isNull is true both for a missing key and for an explicit JSON null, so either case
		// derives a code.
		if(o.isNull("code")){
			// The derived code is built from the hex of the id and the user id, joined by an
			// underscore. For example, id 26 and user 255 give "1a_ff". This needs the id to be
			// set first, which the setId call above does.
			String code = (Long.toHexString(getId()))+"_"+(Long.toHexString(getIdUser()));
			setCode(code);
		}else{
			setCode(o.getString("code"));	
		}
		
		setParam(o.getString("param"));
		setName(o.getString("name"));
		setCreated_date(o.getLong("createdDate"));
		
		if(!o.isNull("removedDate")){
			setRemoved_date( o.getLong("removedDate"));
		}
		
		set_counter(o.getLong("counter"));
		set_deleted((short) o.getInt("deleted"));
	}
	public Long getId() { return id; } public void setId(long id) { this.id = id; }
	public long getCreated_date() { return createdDate; }	public PanicTriggerType getType() { return type; } public void setType(PanicTriggerType type) { this.type = type; }
	public void setCreated_date(long created_date) { this.createdDate = created_date; }
	public long getRemoved_date() {return removedDate; }public void setRemoved_date(long removed_date) { this.removedDate = removed_date; }
	public String getParam() { return param; } public void setParam(String param) { this.param = param; }
	public long getIdUser() { return idUser; } public void setIdUser(long idUser) { this.idUser = idUser; }
	public long get_counter() { return counter; } public void set_counter(long _counter) { this.counter = _counter; }
	/**
	 * The short flag is widened to long on read.
	 */
	public long get_deleted() { return deleted; } public void set_deleted(short _deleted) {this.deleted = _deleted; }
	/**
	 * Marks the trigger removed instead of deleting it. The next toContentValues then writes
	 * _deleted=1 together with the removal timestamp.
	 */
	public void setRemoved(){
		deleted=1;
		this.removedDate = System.currentTimeMillis();	
	}
	public String getName(){return name;}
	public void setName(String name){this.name=name;} 
	public String getCode() {return code;}
	/**
	 * The setter is private, so the code can only be set by the constructors.
	 */
	private void setCode(String code) {this.code = code;}
	
	public boolean isMarkedToDelete(){
		return deleted==1;
	}
}
