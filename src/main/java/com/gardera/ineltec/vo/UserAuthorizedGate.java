/*
 * Holds one grant that lets a user use a gate, recording which user authorized it. The grant is
 * stored in User_Authorized_Gate and exchanged as JSON. The gate is not held here: toJson and the
 * JSON constructor both take a Gate, and the gate id comes from that object. Removal is tracked by
 * the deleted flag and removedDate rather than by deleting the row.
 */
package com.gardera.ineltec.vo;

import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

public class UserAuthorizedGate {
	
	public static final String TABLE_USER_AUTHORIZED_GATE = "User_Authorized_Gate";

	/**
	 * authorized_by_user_id points at the granting user's row. The date columns are declared text,
	 * but this class reads them with getLong.
	 */
	public static String CREATE_TABLE = "create table "+ TABLE_USER_AUTHORIZED_GATE +" ( "+
			"_id integer PRIMARY KEY," +
			"id_user integer not null," +
			"id_gate integer not null," +
			"created_date text not null," +
			"removed_date text null," +
			"authorized_by_user_id integer not null," +
			"_counter integer not null,"+
			"_deleted integer DEFAULT 0,"+
			"FOREIGN KEY(id_user) REFERENCES "+User.TABLE_USER+"(id_user),"+
			"FOREIGN KEY(id_gate) REFERENCES Gate(_id),"+
			"FOREIGN KEY(authorized_by_user_id) REFERENCES "+User.TABLE_USER+"(_id));";

	/**
	 * All fields are primitive, so anything never set reads as 0.
	 */
	long id, idUser, idGate, createdDate, authByUserId,counter;
	long deleted,removedDate;
	
	
	/**
	 * The user and the authorizer are written as nested objects that hold only an id. The full
	 * gate comes from anGate.toJson(), and idGate is taken from anGate rather than from
	 * this.idGate. A JSONException is caught, so the result may be partial.
	 */
	public JSONObject toJson(Gate anGate){
		 JSONObject o = new JSONObject();

		 try {
			o.put("id", getId());
			o.put("user", new JSONObject().put("id", getIdUser()));
			o.put("idUser",getIdUser());
			o.put("idGate", anGate.getId());
			o.put("gate", anGate.toJson());
			o.put("authorizedBy", new JSONObject().put("id", getAuthByUserId()));
			o.put("createdDate", getCreatedDate());
			o.put("removedDate", getRemovedDate());
			o.put("deleted", getDeleted());
			o.put("counter", getCounter());
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return o;
	}
	
	public UserAuthorizedGate(Cursor c){
		setId(c.getLong(c.getColumnIndex("_id")));
		setIdUser(c.getLong(c.getColumnIndex("id_user")));
		setIdGate(c.getLong(c.getColumnIndex("id_gate")));
		setAuthByUserId(c.getLong(c.getColumnIndex("authorized_by_user_id")));
		setCreatedDate(c.getLong(c.getColumnIndex("created_date")));
		setRemovedDate(c.getLong(c.getColumnIndex("removed_date")));
		
		setCounter(c.getLong(c.getColumnIndex("_counter")));
		setDeleted(c.getLong(c.getColumnIndex("_deleted")));
	}
	
	/**
	 * authorizedBy, removedDate, createdDate, idUser, id and deleted are required, and a missing
	 * key throws JSONException. counter defaults to 0 when it is absent or null.
	 */
	public UserAuthorizedGate(JSONObject o, Gate g) throws JSONException{
		
		setAuthByUserId(o.getLong("authorizedBy"));
		setRemovedDate(o.getLong("removedDate"));
		setCreatedDate(o.getLong("createdDate"));
		
		// The gate id is taken from g, so any gate data inside the JSON is not read here.
		setIdGate(g.getId());
		setIdUser(o.getLong("idUser"));
		
		setId(o.getLong("id"));
		if(!o.isNull("counter"))
			setCounter(o.getLong("counter"));
		else
			setCounter(0);
		
		setDeleted( o.getLong("deleted"));
	}
	
	/**
	 * Leaves every field at 0 until the setters are called.
	 */
	public UserAuthorizedGate(){}
	public long getId() { return id; } public void setId(long id) { this.id = id; }
	public long getIdUser() { return idUser; } public void setIdUser(long idUser) { this.idUser = idUser; }
	public long getIdGate() { return idGate; } public void setIdGate(long idGate) { this.idGate = idGate; }
	public long getCreatedDate() { return createdDate; }public void setCreatedDate(long created_date) { this.createdDate = created_date; } 
	public long getRemovedDate() { return removedDate; }public void setRemovedDate(long removed_date) { this.removedDate = removed_date; }
	public long getAuthByUserId() { return authByUserId; }public void setAuthByUserId(long authByUserId) { this.authByUserId = authByUserId; }
	public long getCounter() { return counter; }public void setCounter(long counter) { this.counter = counter; }
	public long getDeleted() { return deleted; }public void setDeleted(long deleted) { this.deleted = deleted; }
	
	
	
}
