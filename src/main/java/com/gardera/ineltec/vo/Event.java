/*
 * Holds one logged event of a user, with a type, a date and two free-text arguments, and converts
 * it between a SQLite row and JSON.
 */
package com.gardera.ineltec.vo;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

public class Event {
	
	public static final String TABLE_NAME = "Event";
	
	/**
	 * AUTOINCREMENT makes SQLite assign each new _id, which is why toContentValues leaves _id out.
	 */
	public static String CREATE_TABLE = "create table "
			+ Event.TABLE_NAME
			+ " ( "
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+"type varchar not null,"
			+"id_user integer not null,"
			+"date integer not null,"  
			+"arg1 text,"  
			+"arg2 text,"
			+"_counter integer not null default 0,"
			+"FOREIGN KEY(id_user) REFERENCES "+"User"+"(_id));";
	
	String arg1,arg2;
	long idUser;
	Long eventId;
	long date;

	public Event(long idUser) {
		this.idUser = idUser;
	}

	/**
	 * _counter is not read, and the type text is turned back into an EventTypeName through
	 * setEventType.
	 */
	public Event(Cursor c) {
		setId(c.getLong(c.getColumnIndex("_id")));
		setIdUser(c.getLong(c.getColumnIndex("id_user")));
		setEventType(c.getString(c.getColumnIndex("type")));
		setDate(c.getLong(c.getColumnIndex("date")));
		setArg1(c.getString(c.getColumnIndex("arg1")));
		setArg2(c.getString(c.getColumnIndex("arg2")));		
	}

	/**
	 * No id is written, and the nested user object repeats idUser.
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("arg1",getArg1());
		json.put("arg2",getArg2());
		json.put("idUser",getIdUser());
		json.put("date",getDate());
        json.put("user", new JSONObject().put("id", getIdUser()));		
		json.put("type",getEventType());
        return json;
	}

	public String getArg1() {
		return arg1;
	}

	public void setArg1(String arg1) {
		this.arg1 = arg1;
	}

	

	public String getArg2() {
		return arg2;
	}

	public void setArg2(String arg2) {
		this.arg2 = arg2;
	}

	public long getIdUser() {
		return idUser;
	}

	public void setIdUser(long idUser) {
		this.idUser = idUser;
	}


	public long getId() {
		return eventId;
	}

	public void setId(long id) {
		this.eventId = id;
	}

	/**
	 * Stays Unknown_EventType until setEventType is called, which the Cursor constructor always
	 * does.
	 */
	EventTypeName eventType=EventTypeName.Unknown_EventType;

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public EventTypeName getEventType() {
		return eventType;
	}

	/**
	 * The text must match a constant's name exactly, as toContentValues stores it through name(),
	 * so the two round-trip.
	 */
	public void setEventType(String name) {
		eventType = EventTypeName.valueOf(name);
	}

	/**
	 * Only id_user, type, date and the two arguments are written, so _counter takes its column
	 * default of 0 on insert.
	 */
	public ContentValues toContentValues() {
		ContentValues contentValues = new ContentValues();
		contentValues.put("id_user",getIdUser());
		contentValues.put("type",getEventType().name());
		contentValues.put("date",getDate());
		
		contentValues.put("arg1",getArg1());
		contentValues.put("arg2",getArg2());
		return contentValues;
	}

}
