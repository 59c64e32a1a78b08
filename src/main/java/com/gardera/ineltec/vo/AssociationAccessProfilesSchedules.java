/*
 * Holds one link between an access profile and an access schedule, with a deleted flag. It is
 * built from a SQLite row or JSON and written back as JSON. Its CREATE_ASSOCIATION_TABLE text is
 * the same DDL as AccessProfile.CREATE_ASSOCIATION_TABLE.
 */
package com.gardera.ineltec.vo;

import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

public class AssociationAccessProfilesSchedules {
	
	public static final String ASSOCIATION_TABLE_NAME = "AccessProfile_Schedule";

	public static String CREATE_ASSOCIATION_TABLE = 
		"create table "
			+ ASSOCIATION_TABLE_NAME
			+ " ("
			+"id_schedule integer not null,"
			+"id_profile integer not null,"
			+"_deleted integer not null default 0,"
			+ "FOREIGN KEY(id_schedule) REFERENCES "+"AccessSchedule"+"(_id),"
			+ "FOREIGN KEY(id_profile) REFERENCES "+"AccessProfile"+"(_id),"
			+ "unique (id_schedule,id_profile) );";
	
	long idSchedule;
	long idProfile;
	int deleted;
	


	public long getIdSchedule() {
		return idSchedule;
	}

	public void setIdSchedule(long idSchedule) {
		this.idSchedule = idSchedule;
	}

	public long getIdProfile() {
		return idProfile;
	}

	public void setIdProfile(long idProfile) {
		this.idProfile = idProfile;
	}

	public int getDeleted() {
		return deleted;
	}

	public void setDeleted(int deleted) {
		this.deleted = deleted;
	}

	/**
	 * _deleted is read as a short and widened to the int field.
	 */
	public AssociationAccessProfilesSchedules(Cursor c) {
		setIdProfile(c.getLong(c.getColumnIndex("id_profile")));		
		setIdSchedule(c.getLong(c.getColumnIndex("id_schedule")));
		setDeleted(c.getShort(c.getColumnIndex("_deleted")));
	}

	/**
	 * The owning user is passed in and written four times. It appears at top level for both sides
	 * and inside the nested accessProfile and accessSchedule objects, each of which holds only id
	 * and idUser.
	 */
	public JSONObject toJson(long idUser) throws JSONException {
		JSONObject json = new JSONObject();
		
		json.put("idAccessProfile", getIdProfile());
		json.put("idAccessSchedule", getIdSchedule());
		
		json.put("idAccessProfileUser", idUser);
		json.put("idAccessScheduleUser", idUser);
		

		json.put("deleted", getDeleted());
		
		JSONObject jsonAccessProfile = new JSONObject();
		jsonAccessProfile.put("id", getIdProfile());
		jsonAccessProfile.put("idUser", idUser);
		
		JSONObject jsonAccessSchedule = new JSONObject();
		jsonAccessSchedule.put("id", getIdSchedule());
		jsonAccessSchedule.put("idUser", idUser);
		
		json.put("accessProfile", jsonAccessProfile);
		json.put("accessSchedule", jsonAccessSchedule);
	
		return json;
	}

	/**
	 * Only the two ids and deleted are read; the user ids and nested objects that toJson writes
	 * are ignored.
	 */
	public AssociationAccessProfilesSchedules(JSONObject json) throws JSONException {
		setIdProfile(json.getLong("idAccessProfile"));		
		setIdSchedule(json.getLong("idAccessSchedule"));
		setDeleted(json.getInt("deleted"));
	}

}
