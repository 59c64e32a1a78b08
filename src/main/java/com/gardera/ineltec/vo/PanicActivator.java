/*
 * Panic activator, a named phone number tied to a user, mapped between a SQLite row, ContentValues
 * and JSON. New activators come from the phone, name and user constructor with the creation time
 * set to now and no id, so insertion assigns _id through AUTOINCREMENT. Removal is soft:
 * setRemoved sets the deleted flag to 1 and stamps removedDate, and isMarkedToDelete reads that
 * flag.
 */
package com.gardera.ineltec.vo;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

public class PanicActivator {

	public static final String TABLE_NAME = "Panic_Activator";
	public static String CREATE_TABLE = "create table " + TABLE_NAME + " ( "
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "id_user integer not null,"
			+ "phone_number text not null,"
			+ "name text not null,"
			+ "created_date integer null,"
			+ "removed_date integer null, "
			+ "_counter integer null,  "
			+ "_deleted integer null DEFAULT 0, "
			+ "FOREIGN KEY(id_user) REFERENCES User(_id)" +
			");";

	Long id;
	long idUser;
	String name;
	String phoneNumber;
	long createdDate;
	/**
	 * Boxed so an activator that was never removed keeps null, which is stored as NULL and left
	 * out of JSON.
	 */
	Long removedDate;
	short deleted = 0;
	long counter;
	public boolean hasTrigger = false;

	public PanicActivator(Cursor c) {
		this.setId(c.getLong(c.getColumnIndex("_id")));
		this.setIdUser(c.getLong(c.getColumnIndex("id_user")));
		this.setPhoneNumber(c.getString(c.getColumnIndex("phone_number")));
		this.setName(c.getString(c.getColumnIndex("name")));
		this.setCreatedDate(c.getLong(c.getColumnIndex("created_date")));
		// Only a non-NULL column sets removedDate, so active rows keep null.
		if (!c.isNull(c.getColumnIndex("removed_date")))
			this.setRemovedDate(c.getLong(c.getColumnIndex("removed_date")));
		this.setCounter(c.getLong(c.getColumnIndex("_counter")));
		this.setDeleted(c.getShort(c.getColumnIndex("_deleted")));
	}

	/**
	 * Leaves id null, which makes toContentValues and toJson omit it, and leaves counter at 0.
	 */
	public PanicActivator(String phoneNumber, String name, long idUser) {
		this.idUser = idUser;
		this.phoneNumber = phoneNumber;
		this.name = name;
		this.createdDate = System.currentTimeMillis();
		this.deleted = 0;
	}

	/**
	 * id, idUser, createdDate, counter and deleted are required; phone and name are read only when
	 * present.
	 */
	public PanicActivator(JSONObject json) throws JSONException {
		this.setId(json.getLong("id"));
		this.setIdUser(json.getLong("idUser"));
		if (json.has("phone")) {
			this.phoneNumber = json.getString("phone");
		}
		if (json.has("name")) {
			this.setName(json.getString("name"));
		}
		// isNull is true both for a missing key and for JSON null, so either leaves removedDate
		// null.
		if (!json.isNull("removedDate")) {
			this.setRemovedDate(json.getLong("removedDate"));
		}
		this.setCreatedDate(json.getLong("createdDate"));
		this.setCounter(json.getLong("counter"));
		this.setDeleted((short) json.getInt("deleted"));
	}

	public long getIdUser() {
		return idUser;
	}

	public void setIdUser(long idUser) {
		this.idUser = idUser;
	}

	public Long getRemovedDate() {
		return removedDate;
	}

	public void setRemovedDate(Long removedDate) {
		this.removedDate = removedDate;
	}

	public long getCounter() {
		return counter;
	}

	public void setCounter(long counter) {
		this.counter = counter;
	}

	public long getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(long createdDate) {
		this.createdDate = createdDate;
	}

	public short getDeleted() {
		return deleted;
	}

	public void setDeleted(short deleted) {
		this.deleted = deleted;
	}

	/**
	 * Changes the flag and timestamp together; setDeleted alone changes only the flag.
	 */
	public void setRemoved() {
		this.deleted = 1;
		this.removedDate = System.currentTimeMillis();
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public ContentValues toContentValues() {
		ContentValues v = new ContentValues();
		// Without an id the key is left out and AUTOINCREMENT assigns _id on insert.
		if (this.getId() != null) v.put("_id", this.getId());
		v.put("id_user", this.getIdUser());
		v.put("phone_number", this.getPhoneNumber());
		v.put("name", this.getName());
		v.put("created_date", this.getCreatedDate());
		v.put("removed_date", this.getRemovedDate());
		v.put("_deleted", this.getDeleted());
		return v;
	}

	public JSONObject toJson() throws JSONException {
		JSONObject obj = new JSONObject();
		// Omits id when null; putting a null removedDate removes that key, which the JSON
		// constructor reads as no removal date.
		if (this.getId() != null) obj.put("id", this.getId());
		obj.put("idUser", this.getIdUser());
		obj.put("phone", this.getPhoneNumber());
		obj.put("name", this.getName());
		obj.put("createdDate", this.getCreatedDate());
		obj.put("removedDate", this.getRemovedDate());
		obj.put("deleted", this.getDeleted());
		obj.put("counter", this.getCounter());
		return obj;
	}

	public boolean isMarkedToDelete() {
		return this.deleted == 1;
	}

}
