/*
 * Records that a user manages a gate with an authorization code, stored in User_Managed_Gate and
 * exchanged as JSON. As with authorized gates, the caller supplies the Gate, and its id is used
 * instead of any gate id in the JSON. Removal is kept as the deleted flag plus removedDate on the
 * row.
 */
package com.gardera.ineltec.vo;

import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

public class UserManagedGate {

	
	public static final String TABLE_USER_MANAGED_GATE = "User_Managed_Gate";

	/**
	 * id_gate is UNIQUE, so a plain insert of a second managing row for the same gate fails. At
	 * most one user manages a given gate.
	 */
	public static String CREATE_TABLE = "create table "+TABLE_USER_MANAGED_GATE+" ( "+
			"_id"+ " integer PRIMARY KEY," +
			"id_user"+ " integer not null," +
			"id_gate"+ " integer not null UNIQUE," +
			"authorization_code"+ " text not null," +
			"created_date"+ " text not null," +
			"removed_date"+ " text null," +
			"_counter"+ " integer not null,"+
			"_deleted"+ " integer not null," +
			"autn_code"+ " text,"+
			"FOREIGN KEY(id_user) REFERENCES "+User.TABLE_USER+"(id_user),"+
			"FOREIGN KEY(id_gate) REFERENCES Gate(_id));";




	/**
	 * All fields are primitive longs, so unset values, and NULL columns read through getLong,
	 * appear as 0.
	 */
	long id, idUser, idGate, createdDate,counter;
	long  removedDate;
	long deleted;
	String authorizationCode;
	
	/**
	 * The user is written as a nested object with only an id, and the gate as anGate.toJson().
	 * idGate comes from anGate. A JSONException is caught and printed, so the returned object may
	 * be missing later keys.
	 */
	public JSONObject toJson(Gate anGate ){
			JSONObject o = new JSONObject();
			
			try {
				o.put("id", getId());
				o.put("user", new JSONObject().put("id", getIdUser()));
				o.put("idUser",getIdUser());
				o.put("idGate", anGate.getId());
				o.put("gate", anGate.toJson());
				o.put("authorizationCode", getAuthorizationCode());
				o.put("createdDate", getCreated_date());
				o.put("removedDate", getRemovedDate());
				o.put("deleted", getDeleted());
				o.put("counter", getCounter());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return o;
		}
	
	/**
	 * The cursor must contain every column read here. The text-typed date columns are read as
	 * longs.
	 */
	public UserManagedGate(Cursor c){
		setId(c.getLong(c.getColumnIndex("_id")));
		setIdUser(c.getLong(c.getColumnIndex("id_user")));
		setIdGate(c.getLong(c.getColumnIndex("id_gate")));
		setAuthorizationCode(c.getString(c.getColumnIndex("authorization_code")));
		setCreatedDate(c.getLong(c.getColumnIndex("created_date")));
		setRemovedDate(c.getLong(c.getColumnIndex("removed_date")));
		setCounter(c.getLong(c.getColumnIndex("_counter")));
		setDeleted(c.getLong(c.getColumnIndex("_deleted")));
	}
	public UserManagedGate(){
	}
	
	/**
	 * authorizationCode, removedDate, createdDate, idUser, id and deleted are required, and a
	 * missing key throws JSONException. counter falls back to 0 when it is absent or null.
	 */
	public UserManagedGate(JSONObject o, Gate g) throws JSONException{
		
		setAuthorizationCode(o.getString("authorizationCode"));
		setRemovedDate(o.getLong("removedDate"));
		setCreatedDate(o.getLong("createdDate"));
		
		// The gate id always comes from the supplied Gate, so the caller must pass the gate this
		// record refers to.
		setIdGate(g.getId());
		setIdUser(o.getLong("idUser"));
		
		setId(o.getLong("id"));
		if(!o.isNull("counter"))
			setCounter(o.getLong("counter"));
		else
			setCounter(0);
		
		setDeleted(o.getLong("deleted"));
	}
	
	
	
	public long getId() { return id; } public void setId(long anId) {id = anId;}
	public long getIdUser() { return idUser; }public void setIdUser(long anId) {idUser = anId;	}
	public long getIdGate() { return idGate; } public void setIdGate(long anId) {idGate = anId;	}
	public long getCreated_date() { return createdDate; }public void setCreatedDate(long created_date) { this.createdDate = created_date; } 
	public long getRemovedDate() { return removedDate; }public void setRemovedDate(long removed_date) { this.removedDate = removed_date; }
	public long getCounter() { return counter; }public void setCounter(long counter) { this.counter = counter; }
	public long getDeleted() { return deleted; }public void setDeleted(long deleted) { this.deleted = deleted; }
	/**
	 * This is the only field held as an object. It stays null until it is set by a constructor or
	 * by this setter.
	 */
	public String getAuthorizationCode() {return authorizationCode;} public void setAuthorizationCode(String authorizationCode) {this.authorizationCode = authorizationCode;}
	
}
