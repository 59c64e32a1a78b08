/*
 * Links a license id with an e-mail and moves that link between a SQLite row, ContentValues and
 * JSON. A new link starts from the idLicense constructor with its creation time set to now, and
 * setEmail fills the address the table requires. Removal is soft: setRemoved sets the deleted flag
 * to 1 and records the time, and both values travel in toJson and toContentValues.
 */
package com.gardera.ineltec.vo;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Associação de uma licença de pânico com um e-mail.
 */
public class PanicLicense {

	public static final String TABLE_NAME = "Panic_License";
	public static String CREATE_TABLE = "create table " + TABLE_NAME + " ( "
			+ "_id INTEGER PRIMARY KEY," + "email text not null," + "idLicense integer not null,"
			+ "created_date integer null," + "removed_date integer null, " + "_counter integer null,  "
			+ "_deleted integer DEFAULT 0 );";

	Long id;
	long idLicense;
	String email;
	long counter;
	long createdDate;
	/**
	 * Primitive, so a link that was never removed holds 0 rather than null, and 0 is what toJson
	 * and toContentValues write.
	 */
	long removedDate;
	short deleted = 0;

	/**
	 * email is left null; the email column is not null, so setEmail must run before the result of
	 * toContentValues is inserted.
	 */
	public PanicLicense(long idLicense) {
		this.setIdLicense(idLicense);
		this.setCreated_date(System.currentTimeMillis());
	}

	public PanicLicense(Cursor c) {
		this.setId(c.getLong(c.getColumnIndex("_id")));
		this.setIdLicense(c.getLong(c.getColumnIndex("idLicense")));
		this.setEmail(c.getString(c.getColumnIndex("email")));
		this.setCreated_date(c.getLong(c.getColumnIndex("created_date")));
		this.setRemoved_date(c.getLong(c.getColumnIndex("removed_date")));
		this.set_counter(c.getLong(c.getColumnIndex("_counter")));
		this.set_deleted(c.getShort(c.getColumnIndex("_deleted")));
	}

	/**
	 * id, idLicense, email, createdDate and counter are required; removedDate and deleted are read
	 * only when present and otherwise stay 0.
	 */
	public PanicLicense(JSONObject obj) throws JSONException {
		this.setId(obj.getLong("id"));
		this.setIdLicense(obj.getLong("idLicense"));
		this.setEmail(obj.getString("email"));
		this.setCreated_date(obj.getLong("createdDate"));
		// Uses has rather than isNull, so a removedDate key holding JSON null reaches getLong and
		// throws JSONException.
		if (obj.has("removedDate")) {
			this.setRemoved_date(obj.getLong("removedDate"));
		}
		this.set_counter(obj.getLong("counter"));
		if (obj.has("deleted")) {
			this.set_deleted((short) obj.getInt("deleted"));
		}
	}

	public JSONObject toJson() throws JSONException {
		JSONObject obj = new JSONObject();
		// A null id removes the key from the object.
		obj.put("id", this.id);
		obj.put("idLicense", this.getIdLicense());
		obj.put("email", this.getEmail());
		obj.put("createdDate", this.getCreated_date());
		obj.put("removedDate", this.getRemoved_date());
		obj.put("deleted", this.get_deleted());
		obj.put("counter", this.get_counter());
		return obj;
	}

	public ContentValues toContentValues() {
		ContentValues v = new ContentValues();
		// Without an id, _id is omitted so SQLite assigns the INTEGER PRIMARY KEY on insert.
		if (this.id != null) {
			v.put("_id", this.id);
		}
		v.put("idLicense", this.getIdLicense());
		v.put("email", this.getEmail());
		v.put("created_date", this.getCreated_date());
		v.put("removed_date", this.getRemoved_date());
		v.put("_deleted", this.get_deleted());
		return v;
	}

	public Long getId() {
		return this.id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public long getIdLicense() {
		return this.idLicense;
	}

	public void setIdLicense(long idLicense) {
		this.idLicense = idLicense;
	}

	public long get_counter() {
		return this.counter;
	}

	public void set_counter(long counter) {
		this.counter = counter;
	}

	public long getCreated_date() {
		return this.createdDate;
	}

	public void setCreated_date(long created_date) {
		this.createdDate = created_date;
	}

	public long getRemoved_date() {
		return this.removedDate;
	}

	public void setRemoved_date(long removed_date) {
		this.removedDate = removed_date;
	}

	public String getEmail() {
		return this.email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public short get_deleted() {
		return this.deleted;
	}

	public void set_deleted(short deleted) {
		this.deleted = deleted;
	}

	public void setRemoved() {
		this.deleted = 1;
		this.removedDate = System.currentTimeMillis();
	}

}
