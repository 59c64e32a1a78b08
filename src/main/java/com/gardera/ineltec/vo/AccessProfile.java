/*
 * Holds one access profile as a plain object and converts it between a SQLite row, a JSON object
 * and a Perfil. The Cursor constructor and toContentValues cover the row, the JSONObject
 * constructor and the two toJson overloads cover JSON, and toPerfil builds the Perfil. The profile
 * belongs to a user through idUser and is linked to schedules through the AccessProfile_Schedule
 * table. toJson(List) serializes those links alongside the profile. Removal is recorded in place:
 * setRemoved or setDeleted flag the object and stamp removedDate, and toContentValues carries both
 * to the row.
 */
package com.gardera.ineltec.vo;

import GalnoRa.Perfil;

import android.content.ContentValues;
import android.database.Cursor;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.gardera.ineltec.utils.Constants;

public class AccessProfile {

	public static final String TABLE_NAME = "AccessProfile";
	public static final String ASSOCIATION_TABLE_NAME = "AccessProfile_Schedule";

	/**
	 * Removal is kept in the row through _deleted and removed_date, and _counter is a separate
	 * not-null column that the Cursor constructor reads back.
	 */
	public static String CREATE_TABLE =
			"create table "
					+ AccessProfile.TABLE_NAME
					+ " ( "
					+ "_id INTEGER PRIMARY KEY,"
					+"id_user integer not null,"
					+"name text not null,"
					+ "expire_date integer," 
					+ "created_date integer not null,"
					+"removed_date integer null,"
					+ "gateType integer not null,"
					+ "_counter integer not null,"
					+ "_deleted integer DEFAULT 0,"
					+ "FOREIGN KEY(id_user) REFERENCES "+"User"+"(_id));";

	/**
	 * The unique pair allows at most one link row per schedule and profile, so inserting the same
	 * pair twice fails.
	 */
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
	
	
	/**
	 * Boxed so it stays null until a row or JSON id is assigned; toJson then has no "id" key,
	 * because org.json removes a key that is put with a null value.
	 */
	private Long recordId;
	long idUser;
	private long createdDate;
	private long removedDate;
	private long counter;
	private String name = "";
	private short deleted = 0;
	private GateType gateType= GateType.None;
	private long expireDate;

	
	/**
	 * Only this constructor sets a default expiry: the calendar is moved one year ahead of now and
	 * that instant is kept in milliseconds.
	 */
	public AccessProfile() {  
		
		Calendar c = Calendar.getInstance();
		c.add(Calendar.YEAR, 1);
		expireDate = c.getTimeInMillis();  
	}

	public AccessProfile(long idUser) {
		this.idUser = idUser;
		createdDate = System.currentTimeMillis();
	}
	
	public AccessProfile(Cursor c) {
		setId(c.getLong(c.getColumnIndex("_id")));
		setIdUser(c.getLong(c.getColumnIndex("id_user")));
		setCreatedDate(c.getLong(c.getColumnIndex("created_date")));
		setRemovedDate(c.getLong(c.getColumnIndex("removed_date")));
		setExpireDate(c.getLong(c.getColumnIndex("expire_date")));
		setGateType(GateType.valueOf(c.getInt(c.getColumnIndex("gateType"))));
		setCounter(c.getLong(c.getColumnIndex("_counter")));
		setDeleted(c.getShort(c.getColumnIndex("_deleted")));
		setName(c.getString(c.getColumnIndex("name")));
	}
	

	/**
	 * id, idUser, name, createdDate, gateType, counter and deleted are required and throw
	 * JSONException when missing. expireDate is read only when present, and removedDate only when
	 * not null (isNull is also true for a missing key); otherwise both keep their defaults.
	 */
	public AccessProfile(JSONObject json) throws JSONException {
			setId(json.getLong("id"));
			setIdUser(json.getLong("idUser"));
			setName(json.getString("name"));
			setCreatedDate(json.getLong("createdDate"));
			if (json.has("expireDate"))
				setExpireDate(json.getLong("expireDate"));
			if (!json.isNull("removedDate"))
				setRemovedDate(json.getLong("removedDate"));
			
			this.gateType = GateType.valueOf(json.getInt("gateType"));
			setCounter(json.getLong("counter"));
			setDeleted((short) json.getInt("deleted"));
	}

	/**
	 * Two reserved names map to fixed Perfil values with GateType None or Both. Any other name
	 * keeps its own name and gate type, with the expiry formatted as ddMMyy (six digits: day,
	 * month and two-digit year) in the default time zone.
	 */
	public Perfil toPerfil() {
		Perfil perfil=null;
		if( Constants.NAME_PROFILE_ALL_BLOCKED.equals(getName())){
			perfil = new Perfil("BLOQUEADO", "0000", GateType.None.type);
		}else if( Constants.NAME_PROFILE_ALL_ALLOWED.equals(getName())){
			perfil = new Perfil("PERFIL_LIBERADO_GERAL", "0000", GateType.Both.type);
		}else{
				
			SimpleDateFormat sdf = new SimpleDateFormat("ddMMyy");
			perfil = new Perfil(getName(),sdf.format(new Date(expireDate)),getGateType().type);
		}
		return perfil;
	}

	public GateType getGateType(){
		return gateType;
	}

	public void setGateType(GateType gateType ) {
		this.gateType = gateType;
	}

	/**
	 * Each link is written with this profile's idUser for both sides; a null list leaves out the
	 * profileAccessSchedules key entirely.
	 */
	public JSONObject toJson(List<AssociationAccessProfilesSchedules> associations)
			throws JSONException {
		
		JSONObject json = toJson();
		
		JSONArray array = new JSONArray();
		if (associations != null) {
			for (AssociationAccessProfilesSchedules assoc : associations) {
				array.put(assoc.toJson(getIdUser()));
			}
			json.put("profileAccessSchedules", array);
		}
		
		return json;
	}
	
	/**
	 * removedDate is not written, so a profile rebuilt from this JSON keeps removedDate at 0.
	 */
	public JSONObject toJson()
			throws JSONException {
		JSONObject json = new JSONObject();

		json.put("id", getId());
		json.put("idUser", getIdUser());
		json.put("gateType", gateType.type);
		json.put("name", getName());
		json.put("createdDate", getCreatedDate());
		json.put("expireDate", getExpireDate());
		json.put("counter", getCounter());
		json.put("deleted", getDeleted());
		
		return json;
	}
	
	
	public Long getId() {
		return recordId;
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

	/**
	 * Marks the profile removed without dropping it: deleted becomes 1 and removedDate the current
	 * time, the same as setDeleted().
	 */
	public void setRemoved() {
		this.deleted = 1;
		this.removedDate = System.currentTimeMillis();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getExpireDate() {
		return expireDate;
	}

	public void setExpireDate(long expireDate) {
		this.expireDate = expireDate;
	}
    
	public void setId(Long id) {
		this.recordId = id;
	}

	public void setDeleted() {
		removedDate = System.currentTimeMillis();
		deleted = 1;
	}
	
	/**
	 * _id is left out, so on insert SQLite assigns the INTEGER PRIMARY KEY itself.
	 */
	public ContentValues toContentValues(){
		ContentValues cv = new ContentValues();
		cv.put("id_user", getIdUser());
		cv.put("expire_date", getExpireDate());
		cv.put("gateType", getGateType().getType());
		cv.put("name", getName());
		cv.put("created_date", getCreatedDate());
		cv.put("removed_date", getRemovedDate());
		cv.put("_deleted", getDeleted());
		return cv;
		
	}
	
	

}
