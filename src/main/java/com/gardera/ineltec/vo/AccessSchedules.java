/*
 * Holds one user-owned access time window, with start and end times as text and the enabled days
 * packed as bits in days. It converts between a SQLite row, a JSON object and a FaixaHorario. The
 * FaixaHorario receives the name, the two times and an eight-character day string. enableDay and
 * disableDay change single bits, and getEnableDays and toFaixaHorario both read the mask through
 * isDayEnabled.
 */
package com.gardera.ineltec.vo;

import GalnoRa.FaixaHorario;

import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

public class AccessSchedules {
	
	public static final String TABLE_NAME = "AccessSchedule";
	public static String CREATE_TABLE = "create table "
			+ AccessSchedules.TABLE_NAME
			+ " ( "
			+ "_id INTEGER PRIMARY KEY,"
			+"id_user integer not null,"
			+"start_time text not null,"
			+"end_time text not null,"
			+"created_date integer not null,"
			+"removed_date integer null,"
			+"days integer not null," 
			+"name text not null,"
			+"_counter integer not null,"
			+ "_deleted integer DEFAULT 0,"  
			+"FOREIGN KEY(id_user) REFERENCES "+ "User" + "(_id));";
	
	private Long recordId;
	long idUser;
	private long createdDate;
	private long removedDate;
	private String startTime;
	private String endTime;
	private long counter;
	private String name = "";
	private short deleted = 0;
	/**
	 * Bit mask of enabled days with one DayType.asByte() bit each; it is public, so callers may
	 * also read or assign it directly.
	 */
	public  short days=0;
	
	public AccessSchedules(long idUser) {
		this.idUser = idUser;
		createdDate = System.currentTimeMillis();
		
	}
	
	public AccessSchedules(Cursor c) {
		setId(c.getLong(c.getColumnIndex("_id")));
		setIdUser(c.getLong(c.getColumnIndex("id_user")));
		setCreatedDate(c.getLong(c.getColumnIndex("created_date")));
		setRemovedDate(c.getLong(c.getColumnIndex("removed_date")));
		setStartTime(c.getString(c.getColumnIndex("start_time")));
		setEndTime(c.getString(c.getColumnIndex("end_time")));
		setCounter(c.getLong(c.getColumnIndex("_counter")));
		setDeleted(c.getShort(c.getColumnIndex("_deleted")));
		setName(c.getString(c.getColumnIndex("name")));
		this.days = c.getShort(c.getColumnIndex("days"));
	}
	
	
	/**
	 * idUser is always read, but the other fields only when an "id" key exists. JSON holding just
	 * idUser gives an object whose id stays null, matching what toJson writes for an object
	 * without an id.
	 */
	public AccessSchedules(JSONObject json) throws JSONException {
		
		setIdUser(json.getLong("idUser"));
		if (json.has("id")) {
			setId(json.getLong("id"));
			setName(json.getString("name"));
			setCreatedDate(json.getLong("createdDate"));
			
			setRemovedDate(json.getLong("removedDate"));
			setStartTime(json.getString("startTime"));
			setEndTime(json.getString("endTime"));
			setCounter(json.getLong("counter"));
			setDeleted((short) json.getInt("deleted"));
			days = (short) json.getInt("days");
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Each position is tested on its own, so the letters come out in fixed order. For example,
	 * only Sunday and Monday enabled gives "0DS00000", whatever order the days were enabled in.
	 */
	public FaixaHorario toFaixaHorario(){
		
		// one character per day (holiday, Sunday to Saturday), '0' when disabled
		char[] b = {'0','0','0','0','0','0','0','0'};
		if (isDayEnabled(DayType.HOLIDAY)) b[0] ='F';
		if (isDayEnabled(DayType.SUNDAY)) b[1] ='D';
		if (isDayEnabled(DayType.MONDAY)) b[2] ='S'; 
		if (isDayEnabled(DayType.TUESDAY)) b[3] ='T';
		if (isDayEnabled(DayType.WEDNESDAY)) b[4] ='Q';
		if (isDayEnabled(DayType.THURSDAY)) b[5] ='Q';
		if (isDayEnabled(DayType.FRIDAY)) b[6] ='S';
		if (isDayEnabled(DayType.SATURDAY)) b[7] ='S';
		String dias = new String (b);
		
		return new FaixaHorario(getName(),getStartTime(),getEndTime(),dias);
		
		
	}
	
	/**
	 * Counts the eight days tested one by one, so the result is 0 to 8.
	 */
	public int getEnableDays(){
		int dias = 0;

				if (isDayEnabled(DayType.HOLIDAY))
					dias++;
				if (isDayEnabled(DayType.SUNDAY))
					dias++;
				if (isDayEnabled(DayType.MONDAY))
					dias++;
				if (isDayEnabled(DayType.TUESDAY))
					dias++;
				if (isDayEnabled(DayType.WEDNESDAY))
					dias++;
				if (isDayEnabled(DayType.THURSDAY))
					dias++;
				if (isDayEnabled(DayType.FRIDAY))
					dias++;
				if (isDayEnabled(DayType.SATURDAY))
					dias++;


		return dias;
	}

	
	/**
	 * Without an id only idUser is written, a bare reference that the JSON constructor reads back
	 * the same way.
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		
		json.put("idUser", getIdUser());
		if (getId()!=null){
			json.put("id", getId());
			json.put("startTime", getStartTime());
			json.put("endTime", getEndTime());
			json.put("name", getName());
			
			json.put("days", days);
			json.put("createdDate", getCreatedDate());
			json.put("removedDate", getRemovedDate());
			json.put("counter", getCounter());
			json.put("deleted", getDeleted());		
		}
		return json;
	}
	
	
	public Long getId() {
		return recordId;
	}

	/**
	 * OR-ing in the day's bit makes the call repeatable: enabling a day twice leaves days
	 * unchanged.
	 */
	public void enableDay(DayType day) {
		days = (short) (days | day.asByte());
	}

	/**
	 * AND with the complement clears only that day's bit, and the cast keeps the result in the
	 * short field.
	 */
	public void disableDay(DayType day) {
		days = (short) (days & ~day.asByte());
	}

	public boolean isDayEnabled(DayType _day) {
		return ((days & _day.asByte()) != 0);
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

	public long getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(long createdDate) {
		this.createdDate = createdDate;
	}

	public long getRemovedDate() {
		return removedDate;
	}

	public void setRemovedDate(long removedDate) {
		this.removedDate = removedDate;
	}

	public long getCounter() {
		return counter;
	}

	public void setCounter(long counter) {
		this.counter = counter;
	}

	public short getDeleted() {
		return deleted;
	}

	public void setDeleted(short deleted) {
		this.deleted = deleted;
	}

	public String getStartTime() {
		return startTime;
	}

	public short getDays() {
		return days;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}



	/**
	 * Marks the schedule removed in place: deleted becomes 1 and removedDate the current time.
	 */
	public void setRemoved() {
		this.deleted = 1;
		this.removedDate = System.currentTimeMillis();
	}

}
