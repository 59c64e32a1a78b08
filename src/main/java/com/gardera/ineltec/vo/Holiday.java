/*
 * Holiday rows owned by a user, converted between a SQLite row (Cursor in, ContentValues out) and
 * a JSON object (JSONObject in, toJson out). Both directions carry the same fields. id and year
 * may be null: a null one is dropped from JSON, and a null year is stored as NULL. A holiday is
 * either recurrent (day and month only) or pinned to one year through setNotRecurrent. Deletion is
 * a soft flag where 1 means deleted.
 */
package com.gardera.ineltec.vo;

import android.content.ContentValues;
import android.database.Cursor;

import com.gardera.ineltec.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class Holiday {
	public static final String TABLE_NAME = "Holiday";
	/**
	 * year is the only date column that accepts NULL, so a recurrent holiday can be stored without
	 * one; _deleted defaults to 0 when an insert leaves it out.
	 */
	public static String CREATE_TABLE = "create table " + TABLE_NAME + " ( "
			+ "_id INTEGER PRIMARY KEY," + "day INTEGER not null,"
			+ "month INTEGER not null," + "year INTEGER,"
			+ "recurrent INTEGER not null," + "description text null,"
			+ "_counter integer not null,"
			+ "_deleted integer DEFAULT 0, "
			+ "id_user text not null ,"
			+ "FOREIGN KEY(id_user) REFERENCES User("
			+ "_id)" + ");";

	protected Long id;
	protected long _counter;
	/**
	 * Soft-delete flag; only the value 1 counts as deleted in isDeleted and toJson.
	 */
	protected short deleted = 0;
	protected short day;
	protected short month;
	/**
	 * Boxed so that an unknown year stays null instead of 0.
	 */
	protected Integer year;
	protected boolean recurrent = true;
	protected String description = "";
	protected long idUser;

	public Holiday(final long idUser) {
		this.idUser = idUser;
	}

	public Holiday(final Cursor cursor) {
		this.setId(cursor.getLong(cursor.getColumnIndex("_id")));
		this.setIdUser(cursor.getLong(cursor
				.getColumnIndex("id_user")));
		// The stored column holds 1 or 0; any other value reads as not recurrent.
		this.recurrent = cursor
				.getShort(cursor.getColumnIndex("recurrent")) == 1;
		this.setDescription(cursor.getString(cursor
				.getColumnIndex("description")));
		this.set_counter(cursor.getLong(cursor
				.getColumnIndex("_counter")));
		this.setDeleted(cursor.getShort(cursor
				.getColumnIndex("_deleted")));
		this.setDay(cursor.getShort(cursor.getColumnIndex("day")));
		this.setMonth(cursor.getShort(cursor
				.getColumnIndex("month")));
		// Only a non-NULL column sets year, so a row without one keeps year null.
		if (!cursor.isNull(cursor.getColumnIndex("year")))
			this.setYear(cursor.getInt(cursor.getColumnIndex("year")));
	}

	/**
	 * id, year and recurrent are optional; without recurrent the holiday stays recurrent. A counter
	 * that is missing or JSON null becomes 0. description, day, month, deleted and idUser are
	 * required and throw JSONException when absent.
	 */
	public Holiday(final JSONObject obj) throws JSONException {
		if (obj.has("id")) {
			this.setId(obj.getLong("id"));
		}
		this.setDescription(obj.getString("description"));
		this.setDay((short) obj.getInt("day"));
		this.setMonth((short) obj.getInt("month"));
		if (obj.has("year") && !obj.isNull("year")) {
			this.setYear(obj.getInt("year"));
		}
		if (!obj.isNull("recurrent")) {
			this.recurrent = obj.getBoolean("recurrent");
		}

		if (!obj.isNull("counter")) {
			this.set_counter(obj.getLong("counter"));
		} else {
			this.set_counter(0);
		}
		this.setDeleted((short) obj.getInt("deleted"));
		this.setIdUser(obj.getLong("idUser"));
	}

	public boolean isRecurrent() {
		return this.recurrent;
	}

	public ContentValues toContentValues() {
		ContentValues v = new ContentValues();
		if (this.getId() != null) {
			v.put("_id", this.getId());
		}
		v.put("id_user", this.getIdUser());
		v.put("day", this.getDay());
		// A null year is stored as NULL, which the cursor constructor reads back as null.
		v.put("year", this.getYear());
		v.put("month", this.getMonth());
		// The boolean is stored as 1 or 0, matching the comparison with 1 in the cursor
		// constructor.
		v.put("recurrent", this.isRecurrent());
		v.put("description", this.getDescription());
		v.put("_deleted", this.getDeleted());
		v.put("_counter", this.get_counter());
		return v;
	}

	public JSONObject toJson() throws JSONException {
		JSONObject obj = new JSONObject();
		// A null id or year removes that key from the object, which is why the JSON constructor
		// checks for id and year before reading them.
		obj.put("id", this.getId());
		obj.put("description", this.getDescription());
		obj.put("counter", this.get_counter());
		obj.put("day", this.getDay());
		obj.put("month", this.getMonth());
		obj.put("year", this.getYear());
		obj.put("recurrent", this.isRecurrent());
		// Only a stored 1 becomes 1; every other flag value is written as 0.
		obj.put("deleted", this.isDeleted() ? 1 : 0);
		obj.put("idUser", this.getIdUser());

		// The user id is sent twice, flat as idUser and nested as user.id.
		JSONObject user = new JSONObject();
		user.put("id", this.getIdUser());
		obj.put("user", user);
		return obj;
	}

	public boolean isDeleted() {
		return this.deleted == 1;
	}

	public Integer getYear() {
		return this.year;
	}

	public void setYear(final Integer year) {
		this.year = year;
	}

	public Long getId() {
		return this.id;
	}

	public void setId(final long id) {
		this.id = id;
	}

	public long getIdUser() {
		return this.idUser;
	}

	public void setIdUser(final long idUser) {
		this.idUser = idUser;
	}

	public long get_counter() {
		return this._counter;
	}

	public void set_counter(final long _counter) {
		this._counter = _counter;
	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription(final String description) {
		this.description = description;
	}

	public String getFormatedDate() {
		return Utils.formatDayMonth(this.day, this.month);
	}

	public String getFormatedDateDisplay() {
		return Utils.formatDayMonth(this.day, this.month, "/");
	}

	public short getDeleted() {
		return this.deleted;
	}

	public void setDeleted(final short deleted) {
		this.deleted = deleted;
	}

	public short getDay() {
		return this.day;
	}

	public void setDay(final short day) {
		this.day = day;
	}

	public short getMonth() {
		return this.month;
	}

	public void setMonth(final short month) {
		this.month = month;
	}

	public void setDeleted() {
		this.deleted = 1;
	}

	/**
	 * Sets the year and turns recurrence off together; setAsReccurent only flips the flag back and
	 * leaves the year in place, which toContentValues and toJson still write.
	 */
	public void setNotRecurrent(final int year) {
		this.recurrent = false;
		this.year = year;
	}

	public void setAsReccurent() {
		this.recurrent = true;
	}

	public void setDate(final int day, final int month) {
		this.day = (short) day;
		this.month = (short) month;
	}

	public String toCode4WebPorta() {
		return this.getFormatedDate();
	}

}
