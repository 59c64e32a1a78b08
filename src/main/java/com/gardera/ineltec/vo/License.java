/*
 * License record kept in a local SQLite table, filled either from a Cursor row or from a JSON
 * object, with toContentValues writing it back to the row. The license type travels as the enum
 * constant's name in both sources and is turned back with LicenseType.valueOf. A name that matches
 * no constant throws IllegalArgumentException in either constructor. The elementCount column and
 * key map to maxElements.
 */
package com.gardera.ineltec.vo;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class License implements Serializable {

	public static final String TABLE_NAME = "License";
	public static String CREATE_TABLE = "create table " + TABLE_NAME + " ( "
			+ "_id INTEGER PRIMARY KEY," + "licenseType text not null,"
			+ "cpf text not null," + "gateBle text,"
			+ "authorizationCode text," + "serialId text,"
			+ "description text," + "elementCount integer not null,"
			+ "createdDate integer not null," + "expireDate integer not null,"
			+ "_counter integer not null, _deleted integer DEFAULT 0);";

	Long id;
	LicenseType type;
	long counter;
	short deleted = 0;
	String cpf;
	String gateBle;
	String authorizationCode;
	/**
	 * Starts as an empty string so a JSON object without serialId still writes a non-null value;
	 * the cursor constructor overwrites it with whatever the column holds.
	 */
	String serialId = "";
	String description;
	long createdDate;
	long expireDate;
	int maxElements = 0;

	/**
	 * The cursor must include every column of CREATE_TABLE; getColumnIndex returns -1 for a
	 * missing one and the read that follows it fails.
	 */
	public License(Cursor c) {
		this.setId(c.getLong(c.getColumnIndex("_id")));
		this.setMaxElements(c.getInt(c.getColumnIndex("elementCount")));
		this.setType(LicenseType.valueOf(c.getString(c.getColumnIndex("licenseType"))));
		this.setCreatedDate(c.getLong(c.getColumnIndex("createdDate")));
		this.setExpireDate(c.getLong(c.getColumnIndex("expireDate")));
		this.setCpf(c.getString(c.getColumnIndex("cpf")));
		this.setGateBle(c.getString(c.getColumnIndex("gateBle")));
		this.setAuthorizationCode(c.getString(c.getColumnIndex("authorizationCode")));
		this.setDescription(c.getString(c.getColumnIndex("description")));
		this.setCounter(c.getLong(c.getColumnIndex("_counter")));
		this.setDeleted(c.getShort(c.getColumnIndex("_deleted")));
		this.setSerialId(c.getString(c.getColumnIndex("serialId")));
	}

	/**
	 * id, elementCount, licenseType, cpf, gateBle and counter are required and throw JSONException
	 * when absent. Every other key is optional and, when missing, leaves the field at its default:
	 * 0 for the dates and deleted, "" for serialId, and null for authorizationCode and
	 * description.
	 */
	public License(JSONObject obj) throws JSONException {
		// The long is boxed here, so a License built from JSON always has an id.
		this.setId(obj.getLong("id"));
		this.setMaxElements(obj.getInt("elementCount"));
		this.setType(LicenseType.valueOf(obj.getString("licenseType")));

		if (obj.has("createdDate")) {
			this.setCreatedDate(obj.getLong("createdDate"));
		}
		if (obj.has("expireDate")) {
			this.setExpireDate(obj.getLong("expireDate"));
		}
		this.setCpf(obj.getString("cpf"));
		this.setGateBle(obj.getString("gateBle"));
		if (obj.has("authorizationCode")) {
			this.setAuthorizationCode(obj.getString("authorizationCode"));
		}
		if (obj.has("description")) {
			this.setDescription(obj.getString("description"));
		}
		if (obj.has("serialId")) {
			this.setSerialId(obj.getString("serialId"));
		}

		this.setCounter(obj.getLong("counter"));
		if (obj.has("deleted")) {
			this.setDeleted((short) obj.getInt("deleted"));
		}
	}

	public Long getId() {
		return this.id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public long getCounter() {
		return this.counter;
	}

	public void setCounter(long counter) {
		this.counter = counter;
	}

	public short getDeleted() {
		return this.deleted;
	}

	public void setDeleted(short deleted) {
		this.deleted = deleted;
	}

	public long getCreatedDate() {
		return this.createdDate;
	}

	public void setCreatedDate(long createdDate) {
		this.createdDate = createdDate;
	}

	public long getExpireDate() {
		return this.expireDate;
	}

	public void setExpireDate(long expireDate) {
		this.expireDate = expireDate;
	}

	public int getMaxElements() {
		return this.maxElements;
	}

	public void setMaxElements(int maxElements) {
		this.maxElements = maxElements;
	}

	public void setCpf(String cpf) {
		this.cpf = cpf;

	}

	public String getCpf() {
		return this.cpf;
	}

	public void setGateBle(String ble) {
		this.gateBle = ble;
	}

	public String getAuthorizationCode() {
		return this.authorizationCode;
	}

	public void setAuthorizationCode(String authorizationCode) {
		this.authorizationCode = authorizationCode;
	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public LicenseType getType() {
		return this.type;
	}

	public void setType(LicenseType type) {
		this.type = type;
	}

	public ContentValues toContentValues() {
		ContentValues v = new ContentValues();
		// Without an id the _id key is left out, so SQLite assigns the INTEGER PRIMARY KEY itself
		// on insert.
		if (this.getId() != null) {
			v.put("_id", this.getId());
		}
		v.put("_deleted", this.getDeleted());
		v.put("_counter", this.getCounter());
		v.put("authorizationCode", this.getAuthorizationCode());
		v.put("createdDate", this.getCreatedDate());
		v.put("description", this.getDescription());
		v.put("cpf", this.getCpf());
		v.put("expireDate", this.getExpireDate());
		v.put("gateBle", this.getGateBle());
		v.put("elementCount", this.getMaxElements());
		// type must be set before this call; a null type makes name() throw NullPointerException.
		// Both constructors set it, so this holds for any instance they build.
		v.put("licenseType", this.getType().name());
		v.put("serialId", this.getSerialId());
		return v;
	}

	public String getGateBle() {
		return this.gateBle;
	}

	public String getSerialId() {
		return this.serialId;
	}

	public void setSerialId(String serialId) {
		this.serialId = serialId;
	}
}
