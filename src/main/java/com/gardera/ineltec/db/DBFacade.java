/*
 * Stores and reads the app's local SQLite data: users, gates, devices, licenses, holidays, panic
 * triggers, activators and licenses, events, gate-device links, and access schedules and profiles.
 * Most operations come in pairs. A public overload opens a database, delegates to an overload that
 * takes an SQLiteDatabase, and closes the handle in finally; the second overload lets a caller
 * chain several steps on one open handle. Most persist methods share the global_time value in the
 * Counter table: when sync is false the row gets _counter = global_time + 1 and global_time is
 * raised after a successful write, while when sync is true the record's own counter is written and
 * global_time is left alone. Many tables carry a _deleted flag, and the list and get methods
 * either filter on it or take onlyActive to choose.
 */
package com.gardera.ineltec.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.gardera.db.tools.TrackingCursorFactory;
import com.gardera.ineltec.utils.Constants;
import com.gardera.ineltec.vo.AccessProfile;
import com.gardera.ineltec.vo.AccessSchedules;
import com.gardera.ineltec.vo.AssociationAccessProfilesSchedules;
import com.gardera.ineltec.vo.Device;
import com.gardera.ineltec.vo.Event;
import com.gardera.ineltec.vo.EventTypeName;
import com.gardera.ineltec.vo.Gate;
import com.gardera.ineltec.vo.GateDevice;
import com.gardera.ineltec.vo.GateHoliday;
import com.gardera.ineltec.vo.GlobalCounter;
import com.gardera.ineltec.vo.Holiday;
import com.gardera.ineltec.vo.License;
import com.gardera.ineltec.vo.LicenseType;
import com.gardera.ineltec.vo.PanicActivator;
import com.gardera.ineltec.vo.PanicLicense;
import com.gardera.ineltec.vo.PanicTrigger;
import com.gardera.ineltec.vo.PanicTriggerType;
import com.gardera.ineltec.vo.User;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * SQLiteOpenHelper subclass; every accessor below obtains its handle through getReadableDatabase
 * or getWritableDatabase of this helper.
 */
public class DBFacade extends SQLiteOpenHelper{
	private static final String DB_NAME = "INELTEC_DB";
	/**
	 * Handed to SQLiteOpenHelper, which calls onCreate when the database file does not exist yet
	 * and onUpgrade when this number is higher than the version stored in the file.
	 */
	private static final int DB_VERSION = 1;

	/**
	 * Uses the fixed database name and version, and passes a TrackingCursorFactory so that every
	 * cursor the helper returns is created by that factory.
	 */
	public DBFacade(Context ctx) {
		this(ctx, DB_NAME, new TrackingCursorFactory(), DB_VERSION);
	}

	/**
	 * Passes all arguments straight to SQLiteOpenHelper; no database is opened until one of the
	 * get...Database methods is first called.
	 */
	public DBFacade(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	

	/**
	 * Runs once, when the database file is first created. The CREATE statements come from
	 * constants on the value classes, except GateHoliday, which is written inline. The GateHoliday
	 * statement names Gate(_id) and User(_id) as foreign keys, and both of those tables are
	 * created earlier in this method.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		//Criacao das tabelas do bd
		//Tabela de usuario
		db.execSQL(User.CREATE_TABLE);
		
		//Tabela de cadastro de portoes
		db.execSQL(Gate.CREATE_TABLE);

		//Tabela de devices
		db.execSQL(Device.CREATE_TABLE);
		
		//Tabela de licenca
		db.execSQL(License.CREATE_TABLE);
		
		//Tabela de feriados
		db.execSQL(Holiday.CREATE_TABLE);

		//Tabelas de panico
		db.execSQL(PanicTrigger.CREATE_TABLE);
		db.execSQL(PanicActivator.CREATE_TABLE);
		db.execSQL(PanicLicense.CREATE_TABLE);

		//Tabela de eventos
		db.execSQL(Event.CREATE_TABLE);

		//Associacao entre portao e dispositivo
		db.execSQL(GateDevice.CREATE_TABLE);

		// Table read and written as "AccessSchedule" by the schedule methods below.
		db.execSQL(AccessSchedules.CREATE_TABLE);

		db.execSQL(AccessProfile.CREATE_TABLE);
		
		// Link table that the profile and schedule methods query as "AccessProfile_Schedule", with
		// columns id_profile, id_schedule and a _deleted flag.
		db.execSQL(AccessProfile.CREATE_ASSOCIATION_TABLE);
		
		// Columns: day and month are required, year may be null, and recurrent is required.
		// id_user is declared as text even though it references User(_id), and _deleted defaults
		// to 0, so rows inserted without the flag count as active.
		db.execSQL("create table GateHoliday ( _id INTEGER PRIMARY KEY,day INTEGER not null,month INTEGER not null,year INTEGER,recurrent INTEGER not null,description text null,_counter integer not null,_deleted integer DEFAULT 0,id_user text not null ,id_gate INTEGER not null,FOREIGN KEY(id_gate) REFERENCES Gate(_id),FOREIGN KEY(id_user) REFERENCES User(_id));");
		
		// Holds the global counter. Its single row is not inserted here; getGlobalCounter inserts
		// it with value 0 on first read.
		db.execSQL(GlobalCounter.CREATE_TABLE);
	}

	
	/**
	 * Empties every table while keeping the schema, inside one transaction. If any DELETE throws
	 * SQLException, the transaction is never marked successful, so endTransaction rolls back all
	 * the deletes. The exception is printed and not rethrown, so the caller cannot tell a rollback
	 * from success.
	 */
	public void resetDB() {
		SQLiteDatabase database = this.getWritableDatabase();
		try {
			database.beginTransaction();
			//Apaga a tabela de usuario
			database.execSQL("DELETE FROM User");

			//Apaga a tabela de cadastro de portoes
			database.execSQL("DELETE FROM Gate");
			
			//Apaga a tabela de devices
			database.execSQL("DELETE FROM Device");
			
			//Apaga a tabela de licenca
			database.execSQL("DELETE FROM License");
			
			//Apaga a tabela de feriados
			database.execSQL("DELETE FROM Holiday");
			
			//Apaga tabela de gatilhos, ativadores e licencas de panico
			database.execSQL("DELETE FROM Panic_Trigger");
			database.execSQL("DELETE FROM Panic_Activator");
			database.execSQL("DELETE FROM Panic_License");

			//Apaga tabela de eventos
			database.execSQL("DELETE FROM Event");

			//Apaga associação entre portão e dispositivo
			database.execSQL("DELETE FROM Gate_Device");

			//Apaga tabela de agendamentos
			database.execSQL("DELETE FROM AccessSchedule");

			//Apaga tabela de perfil de acesso
			database.execSQL("DELETE FROM AccessProfile");

			//Apaga tabela de associacao entre perfil de acesso e agendamento
			database.execSQL("DELETE FROM AccessProfile_Schedule");
			
			database.execSQL("DELETE FROM GateHoliday");

			database.execSQL("DELETE FROM Gate");
			
			database.execSQL("DELETE FROM "+GlobalCounter.TABLE_NAME);

			// Reached only after every DELETE has run; without this call endTransaction would roll
			// the whole reset back.
			database.setTransactionSuccessful();
		}catch(SQLException e) {
			e.printStackTrace();
		}
		finally {
			database.endTransaction();
			// Runs after endTransaction, so the transaction is always finished before the handle
			// closes.
			database.close();
		}
	}

	/**
	 * Has no body, so raising DB_VERSION runs no statements against an existing file.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	//Metodos de User
	/**
	 * Insere um registro de usuario no BD, ou atualiza caso ja exista (chave primaria)
	 * @param user o usuario a ser gravado no BD
	 * @return o id do nro do registro inserido, ou 0 em caso de falha
	 */
	public long persistUser(User user, boolean sync) {
		// Opens a writable handle, delegates to the three-argument overload and closes the handle
		// even if that overload throws.
		SQLiteDatabase database = null;

		try {
			database = this.getWritableDatabase();
			return persistUser(user, sync, database);

		} finally {
			if (database != null) {
				database.close();
			}
		}
	}
	
	/**
	 * Chooses between update and insert and stamps _counter. With sync false, _counter is
	 * global_time + 1. With sync true, the user's own counter is kept. Example: global_time is 41
	 * and a local save of user 7 occurs; the row is updated with _counter 42, update returns 1,
	 * and global_time becomes 42.
	 */
	public long persistUser(User user, boolean sync, SQLiteDatabase database) {

		ContentValues values = user.toContentValues(); 
		
		if(sync) {
			values.put("_counter", user.get_counter());
		} else {
			long counter = this.getGlobalCounter(database);
			values.put("_counter", counter+1);			
		}

		long result;

		// With an id and sync false, the row is always updated, even if it does not exist, in
		// which case update returns 0. With sync true, the existing row is updated or a new one
		// inserted. A null id always inserts. An insert returns the new row id and throws
		// SQLException on failure instead of returning -1; an update returns the number of rows
		// changed.
		if(user.getId() != null && (!sync || getUser(user.getId(), database) != null)){
			//Atualiza
			result = database.update("User", values, "_id = " + user.getId(), null);
		}else{
			//Insere
			result = (int) database.insertOrThrow("User", null, values);
		}

		// incGlobalCounter reads global_time again and adds 1, so global_time ends equal to the
		// _counter just stored. Sync writes skip this because they carry counters that came with
		// the record.
		if (result!=0 && result!=-1 && !sync){
			incGlobalCounter(database);
		}
		
		
		return result;		
	}

	/**
	 * Read-only wrapper around getUser(long, SQLiteDatabase); returns null when no row has that
	 * id.
	 */
	public User getUser(long userId) {
		SQLiteDatabase database = null;

		try {
			database = this.getReadableDatabase();
			return getUser(userId, database);
		} finally {
			if(database != null) {
				database.close();
			}
		}
	}
	
	
	
	/**
	 * Resets global_time to one past the highest _counter in Event. Example: Event's maximum
	 * _counter is 57, so global_time is set to 58. The update has no where clause, so it changes
	 * every row of the counter table and changes nothing if that row has not been created yet.
	 */
	public void setMaxCounterForEvent() {
		SQLiteDatabase database = null;
		Cursor c = null;
		
		try {
			database = this.getReadableDatabase();
			// The only column is the aggregate expression. The index is then looked up through the
			// name the cursor reports, which resolves to column 0.
			c = database.query("Event", new String[]{" max(_counter)"}, null, null, null, null, null);
			c.moveToFirst();
			int counter = c.getInt(c.getColumnIndex(c.getColumnName(0)));
			ContentValues values = new ContentValues();
			values.put("global_time", counter+1);
			database.update(GlobalCounter.TABLE_NAME, values, null, null);
		} finally {
			if(database != null) {
				database.close();
			}
			if (c!=null){
				c.close();
			}
		}
	}
	
	/**
	 * Sets every Gate_Device row's _counter to the current maximum, then sets global_time one
	 * above it. Example: the maximum _counter is 12, so all Gate_Device rows get _counter 12 and
	 * global_time becomes 13.
	 */
	public void setMaxCounterForGateDevice() {
		SQLiteDatabase database = null;
		Cursor c = null;
		
		try {
			database = this.getReadableDatabase();
			c = database.query("Gate_Device", new String[]{" max(_counter)"}, null, null, null, null, null);
			c.moveToFirst();
			int counter = c.getInt(c.getColumnIndex(c.getColumnName(0)));
			ContentValues values = new ContentValues();
			values.put("_counter", counter);
			database.update("Gate_Device", values,  null, null);
			// Clears the values so the counter-table update carries only global_time and not the
			// _counter entry used for Gate_Device.
			values.clear();
			values.put("global_time", counter+1);
			database.update(GlobalCounter.TABLE_NAME, values, null, null);
			
		} finally {
			if(database != null) {
				database.close();
			}
			if (c!=null){
				c.close();
			}
		}
	}

	/**
	 * Looks up by _id with a bound argument and does not check _deleted, so soft-deleted users are
	 * returned too. Returns null when there is no match; otherwise it builds the user from the
	 * first row.
	 */
	public User getUser(long userId, SQLiteDatabase database) {
		User user = null;

		Cursor cursor = null;

		try {
			cursor = database.query("User", null, "_id = ?", new String[]{String.valueOf(userId)}, null, null, null);

			if(cursor.getCount() > 0) {
				cursor.moveToFirst();
				user = new User(cursor);
			}
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}

		return user;
	}
	
	/*
	 *  Fim de User
	 */

	//Metodos de Gate
	/**
	 * Insere um registro de portao no BD, ou atualiza caso ja exista (chave primaria)
	 * @param gate o portao a ser gravado no BD
	 * @return o id do nro do registro inserido, ou 0 em caso de falha
	 */
	public long persistGate(Gate gate, boolean sync) {
		// Opens a writable handle, delegates, and closes the handle in finally.
		SQLiteDatabase database = null;

		try {
			database = this.getWritableDatabase();
			return persistGate(gate, sync, database);
		} finally {
			if (database != null) {
				database.close();
			}
		}
	}
	
	/**
	 * Uses the same _counter and global_time scheme as persistUser. A failed insert returns -1,
	 * because this method uses insert and not insertOrThrow.
	 */
	public long persistGate(Gate gate, boolean sync, SQLiteDatabase database) {
		ContentValues values = gate.toContentValues();

		if(sync) {
			values.put("_counter", gate.getCounter());
		} else {
			long counter = this.getGlobalCounter(database);
			values.put("_counter", counter+1);			
		}
		
		long result;
		// During sync, getGate(long) skips soft-deleted rows, but the ble_info lookup does not, so
		// a gate known only as a deleted row is still updated rather than inserted again. The
		// update still matches on _id, so a gate found only by ble_info under a different _id
		// changes no row and returns 0.
		if(gate.getId() != null && (!sync || getGate(gate.getId(), database) != null || getGate(gate.getBleInfo(), database) != null)){
			//Atualiza
			result = database.update("Gate", values, "_id = ?", new String[]{"" + gate.getId()});
		}else{
			//Insere
			result = (int) database.insert("Gate", null, values);
		}
		
		if (result!=0 && result!=-1 && !sync){
			incGlobalCounter(database);
		}
		
		return result;		
	}
	
	/**
	 * Returns only a non-deleted gate with this id, or null.
	 */
	public Gate getGate(long gateId, SQLiteDatabase database) {
		Gate g = null;

		Cursor c = null;

		try {
			c = database.query("Gate", null, "_id = ? AND _deleted=0", new String[]{gateId+""}, null, null, null);

			if(c.getCount() > 0) {
				c.moveToFirst();
				g = new Gate(c);
			}
		} finally {
			if(c != null) {
				c.close();
			}
		}
		return g;
	}

	/**
	 * Read-only wrapper; the handle is closed after the lookup.
	 */
	public Gate getGate(long gateId) {
		SQLiteDatabase database = null;

		try {
			database = this.getReadableDatabase();
			return getGate(gateId, database);
		} finally {
			if(database != null) {
				database.close();
			}
		}
	}
	
	/**
	 * Read-only wrapper around the ble_info lookup.
	 */
	public Gate getGate(String ble) {
		SQLiteDatabase database = null;

		try {
			database = this.getReadableDatabase();
			return getGate(ble, database);
		} finally {
			if(database != null) {
				database.close();
			}
		}
	}
	
	/**
	 * Matches ble_info including soft-deleted rows and returns the first match. Because of ble+"",
	 * a null argument searches for the text "null".
	 */
	public Gate getGate(String ble, SQLiteDatabase database) {
		Gate g = null;

		Cursor c = null;

		try {
			c = database.query("Gate", null, "ble_info = ?", new String[]{ble+""}, null, null, null);

			if(c.getCount() > 0) {
				c.moveToFirst();
				g = new Gate(c);
			}
		} finally {
			if(c != null) {
				c.close();
			}
		}
		return g;
	}
	
	/**
	 * Shorthand that lists only gates whose _deleted is 0.
	 */
	public List listAllGates() {
		return this.listAllGates(true);
	}
	
	/**
	 * Returns the gates the user can reach through a non-deleted Gate_Device link to one of that
	 * user's devices of the phone type, sorted by gate name. After g.* it appends the link's
	 * descriptions and ids as extra aliased columns for Gate(Cursor). A gate linked to two of the
	 * user's phone devices appears twice.
	 */
	public List listAllAccessibleGates(Long userId) {
		List gates = new ArrayList();
		SQLiteDatabase database = null;
		Cursor c = null;
		
		try {
			database = this.getReadableDatabase();
			c = database.rawQuery("select g.*,gd.descriptionManager as descMan,gd.descriptionAuth as descAuth,gd.idDevice idDevice, gd.idDeviceUser idDeviceUser, gd.idGate idGate from "
					+ "Gate g, "
					+ "Gate_Device gd, "
					+ "Device d"
					+ " where g._id=gd.idGate "
					+ "and gd.idDeviceUser=? "
					+ "and d._id=gd.idDevice "
					+ "and d.id_user=gd.idDeviceUser "
					+ "and gd._deleted=0 "
					+ "and d.type=? "
					+ "order by g.name"
					, new String[]{String.valueOf(userId), String.valueOf(Constants.BLE_DEVICE_TYPE_PHONE)});
			
			// The count check guards the do/while below: on an empty cursor moveToFirst fails and
			// reading a row would fail too.
			if (c.getCount()>0){
				c.moveToFirst();
				do {
					gates.add(new Gate(c));
				} while (c.moveToNext());
			}
		
		} finally {
			if (c!=null){
				c.close();
			}
			if(database != null) {
				database.close();
			}

		}
		
		return gates;
	}
	
	/**
	 * A null selection returns every row, soft-deleted ones included.
	 */
	public List listAllGates(boolean onlyActive) {
		SQLiteDatabase database = null;

		List gates = new ArrayList();

		Cursor c = null;

		try {
			database = this.getReadableDatabase();
			c = database.query("Gate", null, onlyActive?"_deleted=0":null, null, null, null, null);
			
			if(c.getCount() > 0) {
				c.moveToFirst();

				do {
					gates.add(new Gate(c));
				} while (c.moveToNext());
			
			}
		} finally {
			if(c != null) {
				c.close();
			}
			if(database != null) {
				database.close();
			}
		}
		return gates;
	}

	/**
	 * count(*) always yields exactly one row, so moveToFirst and getInt(0) are valid even when the
	 * table is empty.
	 */
	public int getAllGatesCount(){
		Cursor c = null;
		SQLiteDatabase database = null;

		try {
			database = this.getReadableDatabase();
			
			c = database.rawQuery("select count(*) from Gate where _deleted=0", null);
			c.moveToFirst();
			return c.getInt(0);
		} finally {	
			if (c!=null){
				c.close();
			}
			if(database != null) {
				database.close();
			}
		}
	}

	/*
	 * Fim de Gate
	 */
	
	
	/**
	 * Persiste um evento
	 * @param event o evento a ser persistido
	 * @return o id do evento
	 */
	public long persistEvent(Event event, boolean sync) {
		// Plain insert that ignores sync and never touches global_time. Returns the new row id, or
		// -1 if SQLite rejects the row.
		SQLiteDatabase database = null;

		try {
			database = this.getWritableDatabase();

			return database.insert("Event", null, event.toContentValues());
		} finally {
			if(database != null) {
				database.close();
			}
		}
	}
	
	/**
	 * Passes 0, so every event whose date is greater than 0 is returned.
	 */
	public List listEvents() {
		return this.listEvents(0L);
	}
	
	/**
	 * lastCounter is compared with the date column, not _counter. It is bound as text with a
	 * trailing space, and events with date exactly equal to it are excluded.
	 */
	public List listEvents(long lastCounter) {
		SQLiteDatabase database = null;

		List events = new ArrayList();

		Cursor c = null;
		
		try {
			database = this.getReadableDatabase();
			c = database.query("Event", null, "date>?", new String[]{lastCounter+" "},null,null,null);
		
			if(c.getCount() > 0) {
				c.moveToFirst();

				do {
					events.add(new Event(c));
				} while (c.moveToNext());
			
			}
		} finally {
			if (c!=null){
				c.close();
			}
			if(database != null) {
				database.close();
			}
		}
		
		return events;
	}
	/*
	 * Fim de Event
	 */
	
	//Metodos de Device
	/**
	 * Insere um registro de dispositivo no BD, ou atualiza caso ja exista (chave primaria)
	 * @param device o dispositivo a ser gravado no BD
	 * @return o id do nro do registro inserido, ou 0 em caso de falha
	 */
	public long persistDevice(Device device, boolean sync) {
		// Opens a writable handle, delegates, and closes the handle in finally.
		SQLiteDatabase database = null;
		try {
			database = this.getWritableDatabase();
			return persistDevice(device, sync, database);
		} finally {	
			if(database != null) {
				database.close();
			}
		}
	}
	
	/**
	 * Devices are keyed by _id together with id_user. On update, the result is the device id
	 * rather than a row count. On a local insert (sync false), the _id is chosen here per user; on
	 * a sync insert, whatever _id toContentValues supplies is stored.
	 */
	public long persistDevice(Device device, boolean sync, SQLiteDatabase database) {	

		long result;
		
		ContentValues values = device.toContentValues(); 
		
		if(sync) {
			values.put("_counter", device.getCounter());
		} else {
			long counter = this.getGlobalCounter(database);
			values.put("_counter", counter+1);			
		}
		
		// With sync false and an id present, the update runs whether or not the row exists.
		if(device.getId() != null && (!sync || getDevice(device.getId(), device.getIdUser(), database) != null)){
			//Atualiza
			result = device.getId();
			database.update("Device", values, "_id = ? AND id_user = ? ", new String[]{String.valueOf(device.getId()),String.valueOf(device.getIdUser())});
		}else{
			//insere
			if(!sync) {
				// The new _id is the count of this user's device rows plus one, and soft-deleted
				// rows are counted. Example: a user with three device rows gets _id 4, and 4 is
				// returned.
				Cursor c = null;
				int max =0;
				try {
					c = database.query("Device", null, "id_user=?",new String[]{String.valueOf(device.getIdUser())} , null, null, null);
					max = c.getCount();
					max++;
				} finally {
					if (c!=null){
						c.close();
					}
				}
				
				// The insert's own return value is not read, so result is the computed id, and
				// global_time is raised because that id is at least 1.
				values.put("_id", max);
				result = max;
				database.insert("Device", null, values);
			} else {
				// A sync insert returns the SQLite row id, or -1 on failure, in which case
				// global_time is not touched anyway.
				result = (int) database.insert("Device", null, values);
			}
		}		
		
		if (result!=0 && result!=-1 && !sync){
			incGlobalCounter(database);
		}
		
		
		
		return result;		
	}

	/**
	 * Read-only wrapper for the composite-key lookup.
	 */
	public Device getDevice(long id, long userId) {
		SQLiteDatabase database = null;

		try {
			database = this.getReadableDatabase();
			return getDevice(id, userId, database);
		} finally {
			if (database != null) {
				database.close();
			}
		}
	}

	/**
	 * Read-only wrapper for the ble_info lookup.
	 */
	public Device getDevice(String ble) {
		SQLiteDatabase database = null;

		try {
			database = this.getReadableDatabase();
			return getDevice(ble, database);
		} finally {
			if (database != null) {
				database.close();
			}
		}
	}
	
	/**
	 * Matches ble_info with no _deleted filter; the first matching row wins.
	 */
	public Device getDevice(String ble, SQLiteDatabase database) {
		Cursor cursor = null;
		Device device = null;

		try {
			cursor = database.query("Device", null, "ble_info = ?", new String[]{ble}, null, null, null);

			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				device = new Device(cursor);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return device;
	}

	/**
	 * Requires both _id and id_user to match, because device ids are only unique per user.
	 */
	public Device getDevice(long id, long userId, SQLiteDatabase database) {
		Cursor cursor = null;

		Device device = null;

		try {
			cursor = database.query("Device", null, "_id = ? AND id_user = ?", new String[]{String.valueOf(id),String.valueOf(userId)}, null, null, null);

			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				device = new Device(cursor);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return device;
	}
	
	/**
	 * Returns every panic license, or only rows with _deleted = 0 when onlyActive is set, in table
	 * order.
	 */
	public List listPanicLicenses(boolean onlyActive) {
		SQLiteDatabase database = null;
		Cursor c = null;
		List licenses = new ArrayList();
		
		try {
			database = this.getReadableDatabase();
			if (onlyActive){
					c = database.query("Panic_License", null, "_deleted=0", null,null,null,null);
			} else {
					c = database.query("Panic_License", null, null, null,null,null,null);
			}
			if(c.getCount() > 0) {
				c.moveToFirst();

				do {
					licenses.add(new PanicLicense(c));
				} while (c.moveToNext());
			
			}
		} finally {
			if(c != null) {
				c.close();
			}
			if(database != null) {
				database.close();
			}
		}
		return licenses;		
	}
	
	/**
	 * Same onlyActive filter applied to AccessProfile.
	 */
	public List listAccessProfile(boolean onlyActive) {
		SQLiteDatabase database = null;
		Cursor c = null;
		List profiles = new ArrayList();
		
		try {
			database = this.getReadableDatabase();
			
			if (onlyActive){
				c = database.query("AccessProfile", null, "_deleted=0", null,null,null,null);
			} else {
				c = database.query("AccessProfile", null, null, null,null,null,null);
			}
			
			if(c.getCount() > 0) {
				c.moveToFirst();

				do {
					profiles.add(new AccessProfile(c));
				} while (c.moveToNext());
			
			}
		} finally {
			if(c != null) {
				c.close();
			}
			if(database != null) {
				database.close();
			}
		}
		return profiles;
	}
	
	/**
	 * Same onlyActive filter applied to AccessSchedule; the rows are built as AccessSchedules
	 * objects.
	 */
	public List listAccessSchedules(boolean onlyActive) {
		SQLiteDatabase database = null;
		Cursor c = null;
		List profiles = new ArrayList();
		
		try {
			database = this.getReadableDatabase();
			
			if (onlyActive){
				c = database.query("AccessSchedule", null, "_deleted=0", null,null,null,null);
			} else {
				c = database.query("AccessSchedule", null, null, null,null,null,null);
			}
			
			if(c.getCount() > 0) {
				c.moveToFirst();

				do {
					profiles.add(new AccessSchedules(c));
				} while (c.moveToNext());
			
			}
		} finally {
			if(c != null) {
				c.close();
			}
			if(database != null) {
				database.close();
			}
		}
		return profiles;
	}

	/**
	 * True when the schedule row exists and at least one non-deleted AccessProfile_Schedule link
	 * points to it. The schedule's own _deleted flag is not checked. The early return still runs
	 * finally, so the cursor and handle are closed.
	 */
	public boolean accessSchedulesHasAnyAssociation(long scheduleId) {
		SQLiteDatabase database = null;
		Cursor c = null;
		
		try {
			database = this.getReadableDatabase();
			
			c = database.query("AccessSchedule", null, 
					"_id in"
					+ " ("
						+ "select id_schedule from AccessProfile_Schedule where id_schedule=? and _deleted=0"
					+") "
					
					, new String[]{String.valueOf(scheduleId)}, null, null, null);
			
			
			if(c.getCount() >= 1) {
				return true;
			} 
		} finally {
			if(c != null) {
				c.close();
			}
			if(database != null) {
				database.close();
			}
		}
		
		return false;
	}
	
	
	/**
	 * Lists every device of every user, or only non-deleted ones when onlyActive is set.
	 */
	public List listDevices(boolean onlyActive) {
		SQLiteDatabase database = null;
		Cursor c = null;
		List devices = new ArrayList();
		try {
			database = this.getReadableDatabase();
			if (onlyActive){
					c = database.query("Device", null, "_deleted=0", null,null,null,null);
			} else {
					c = database.query("Device", null, null, null,null,null,null);
			}
			if(c.getCount() > 0) {
				c.moveToFirst();

				do {
					devices.add(new Device(c));
				} while (c.moveToNext());
			
			}
		} finally {
			if(c != null) {
				c.close();
			}
			if(database != null) {
				database.close();
			}
		}
		return devices;
	}
	
	/**
	 * Devices linked to a gate through Gate_Device. The type argument selects a mode:
	 * TYPE_ALL_WITHOUT_DELETEDS drops deleted devices, TYPE_ALL_WITH_DELETEDS keeps them, and any
	 * other value is taken as a device type and combined with the deleted filter. Only Device's
	 * _deleted is tested, not the link's. Columns of both tables are returned, so names present in
	 * both, such as _deleted and _counter, appear twice in the cursor.
	 */
	public List listDevicesForGate(int type, long gateId) {
		SQLiteDatabase database = null;
		Cursor c = null;
		List devices = new ArrayList();
		try {
			database = this.getReadableDatabase();
			if (type==Constants.TYPE_ALL_WITHOUT_DELETEDS){
				c = database.query("Gate_Device gd,Device d", null, "gd.idGate = ? AND d._id = gd.idDevice AND d.id_user = gd.idDeviceUser AND d._deleted=0", new String[]{String.valueOf(gateId)}, null, null, null);
			} else if (type == Constants.TYPE_ALL_WITH_DELETEDS) {
				c = database.query("Gate_Device gd,Device d", null, "gd.idGate = ? AND d._id = gd.idDevice AND d.id_user = gd.idDeviceUser", new String[]{String.valueOf(gateId)}, null, null, null);
			}
			else{
				c = database.query("Gate_Device gd,Device d", null, "gd.idGate = ? AND d._id = gd.idDevice AND d.id_user = gd.idDeviceUser AND d.type = ? AND d._deleted=0", new String[]{String.valueOf(gateId),String.valueOf(type)}, null, null, null);
			}
			if(c.getCount() > 0) {
				c.moveToFirst();
				do {
					devices.add(new Device(c));
				} while (c.moveToNext());
			
			}
		} finally {
			if(c != null) {
				c.close();
			}
			if(database != null) {
				database.close();
			}
		}
		return devices;
	}

	/*
	 * Fim de Device
	 */
	
	
	//Metodos de GateDevice
	
	public List listGateDevicesForGate(long gateId){
		// Shorthand that returns only non-deleted links.
		return this.listGateDevicesForGate(gateId, true);
	}
	/**
	 * Returns the link rows themselves (GateDevice), filtered by gate and optionally by the link's
	 * _deleted flag.
	 */
	public List listGateDevicesForGate(long gateId, boolean onlyActive) {
		SQLiteDatabase database = null;
		Cursor c = null;
		List devices = new ArrayList();
		try {
			database = this.getReadableDatabase();
			c = database.query("Gate_Device", null, onlyActive?"idGate = ? and _deleted=0":"idGate = ?", new String[]{gateId+""}, null, null, null);
			if(c.getCount() > 0) {
				c.moveToFirst();

				do {
					devices.add(new GateDevice(c));
				} while (c.moveToNext());
			}
		} finally {
			if(c != null) {
				c.close();
			}
			if(database != null) {
				database.close();
			}
		}
		return devices;
	}
	
	/**
	 * Matches a device by its composite key (id and user). A null id or user is bound as the text
	 * "null".
	 */
	public List listGateDevicesForDevice(Device device, boolean onlyActive) {
		
		SQLiteDatabase database = null;
		Cursor c = null;
		List gates = new ArrayList();
		
		try {
			database = this.getReadableDatabase();
			c = database.query("Gate_Device", null, onlyActive?"idDevice = ? and idDeviceUser=? and _deleted=0":"idDevice = ? and idDeviceUser=?", new String[]{device.getId()+"", device.getIdUser()+""}, null, null, null);
			if(c.getCount() > 0) {
				c.moveToFirst();

				do {
					gates.add(new GateDevice(c));
				} while (c.moveToNext());
			}
		} finally {
			if(c != null) {
				c.close();
			}
			if(database != null) {
				database.close();
			}
		}
		
		return gates;
	}

	/*
	 * Fim de GateDevice
	 */
	

	//Metodos de License
	/**
	 * Insere um registro de licenca no BD, ou atualiza caso ja exista (chave primaria)
	 * @param license a licenca a ser gravada no BD
	 * @return o id do nro do registro inserido, ou 0 em caso de falha
	 */
	public long persistLicense(License license, boolean sync) {
		// Opens a writable handle, delegates, and closes the handle in finally.
		SQLiteDatabase database = null;

		try {
			database = this.getWritableDatabase();
			return persistLicense(license, sync, database);
		} finally {
			if (database != null) {
				database.close();
			}
		}
		
	}
	
	/**
	 * Unlike the other persist methods, this one puts no _counter value itself, so only what
	 * toContentValues provides is stored. The element-count check below only logs, and the license
	 * is saved either way.
	 */
	public long persistLicense(License license, boolean sync, SQLiteDatabase database) {		
		
		// Masking with 0xFFFE clears the lowest bit, so 20 and 21 both count as 20 and 50 and 51
		// both count as 50. Example: 21 passes the check, while 30 is logged as invalid.
		int elements = license.getMaxElements() & 0xFFFE;
		if (LicenseType.GATE_CONTROL.equals(license.getType()) && (elements != 20 && elements!=50)){
			Log.e("MySafety_UI", "Total de elementos de licença de portão inválido. Elementos na licença "+license.getId()+" =  "+license.getMaxElements());
		}
		
		long result;
		
		ContentValues values = license.toContentValues(); 
		
		// Uses the same update-or-insert rule as persistUser. An insert returns the row id cast to
		// int, or -1 on failure.
		if(license.getId() != null && (!sync || getLicense(license.getId(), database) != null)  ){
			//Atualiza
			result = database.update("License", values, "_id = ?", new String[]{String.valueOf(license.getId())});
		}else{
			//insere
			result = (int) database.insert("License", null, values);
		}		
		
		if (result!=0 && result!=-1 && !sync){
			incGlobalCounter(database);
		}
		
		return result;		
	}
	
	/**
	 * Read-only wrapper; returns null for an unknown id.
	 */
	public License getLicense(long id) {
		SQLiteDatabase database = null;

		try {
			database = this.getReadableDatabase();
			return getLicense(id, database);
		} finally {
			if (database != null) {
				database.close();
			}
		}
	}

	/**
	 * Looks up by id only, with no _deleted filter.
	 */
	public License getLicense(long id, SQLiteDatabase database) {
		License license = null;
		Cursor cursor = null;
		try {
			cursor = database.query("License", null, "_id = ?", new String[]{String.valueOf(id)}, null, null, null);

			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				license = new License(cursor);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return license;
	}
	
	/**
	 * Finds the GATE_CONTROL license whose gateBle equals the pairing code. Deleted rows are
	 * included and the first match is returned.
	 */
	public License getManageGateLicense(String pairingCode) {
		License license = null;
		Cursor cursor = null;
		SQLiteDatabase database = null;
		
		try {
			database = this.getReadableDatabase();
			cursor = database.query("License", null, "licenseType = ? and gateBle=?", new String[]{LicenseType.GATE_CONTROL.name(), pairingCode}, null, null, null);

			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				license = new License(cursor);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if(database != null) {
				database.close();
			}
		}
		
		return license;
	}
	
	/**
	 * Resolves the gate's ble_info through a subquery. If no gate has that id, the subquery yields
	 * NULL, nothing matches, and null is returned. idGate must not be null, because toString is
	 * called on it.
	 */
	public License getManageGateLicense(Long idGate) {
		License license = null;
		Cursor cursor = null;
		SQLiteDatabase database = null;
		
		try {
			database = this.getReadableDatabase();
			cursor = database.query("License", null, "licenseType = ? and gateBle=(select ble_info from Gate where _id=?)", new String[]{LicenseType.GATE_CONTROL.name(), idGate.toString()}, null, null, null);

			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				license = new License(cursor);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if(database != null) {
				database.close();
			}
		}
		
		return license;
	}
	
	/**
	 * Returns the first license of the given type in table order, or null.
	 */
	public License getLicenseByType(LicenseType licenseType) {
		License license = null;
		Cursor cursor = null;
		SQLiteDatabase database = null;
		
		try {
			database = this.getReadableDatabase();
			cursor = database.query("License", null, "licenseType = ?", new String[]{licenseType.name()}, null, null, null);
	
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				license = new License(cursor);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if(database != null) {
				database.close();
			}
		}
		
		return license;
	}
	
	/**
	 * Sorted by type and then expiry date, with soft-deleted licenses included. The list is
	 * created inside try, so an exception propagates without a partial result.
	 */
	public List listLicense() {
		SQLiteDatabase database = null;
		Cursor cursor = null;
		List licenses;
		
		try {
			database = this.getReadableDatabase();
			licenses = new ArrayList();
			cursor = database.query("License", null, null, null, null,null,"licenseType,expireDate");
			
			if(cursor.getCount() > 0) {
				cursor.moveToFirst();
	
				do {
					licenses.add(new License(cursor));
				} while (cursor.moveToNext());			
			}
		} finally {
			if(cursor != null) {
				cursor.close();
			}
			if(database != null) {
				database.close();
			}
		}
		return licenses;
	}
	
	/* Fim de License */

	
	//Metodos de Panic
	/**
	 * Insere um registro de gatilho de panico no BD, ou atualiza caso ja exista (chave primaria)
	 * @param trigger o gatilho a ser gravado no BD
	 * @return o id do nro do registro inserido, ou 0 em caso de falha
	 */
	public long persistPanicTrigger(PanicTrigger trigger, boolean sync) {
		// Opens a writable handle, delegates, and closes the handle in finally.
		SQLiteDatabase database = null;

		try {
			database = this.getWritableDatabase();
			return persistPanicTrigger(trigger, sync, database);
		} finally {
			if (database != null) {
				database.close();
			}
		}
	}
	
	/**
	 * Opens its own handle and does not close it. Called from persistPanicTrigger while the
	 * caller's handle is open; SQLiteOpenHelper hands out its cached open instance, so closing it
	 * here would close the caller's database. Matches param across deleted rows as well.
	 */
	public PanicTrigger getPanicTriggerByParam(String param) {
		Cursor cursor = null;
		
		try {
			SQLiteDatabase database = this.getReadableDatabase();
			cursor = database.query("Panic_Trigger", null, "param=?", new String[]{param+""}, null, null, null,null);
			
			if (cursor.getCount() > 0){
				cursor.moveToFirst();
				return new PanicTrigger(cursor);
			}
		} finally {
			if (cursor!=null){
				cursor.close();
			}
		}
		
		return null;
	}
	
	/**
	 * Triggers are matched by param before id. If any row has the same param, that row is updated
	 * whatever the sync flag and the incoming id. New triggers get a code built from hex ids after
	 * insert.
	 */
	public long persistPanicTrigger(PanicTrigger trigger, boolean sync, SQLiteDatabase database) {		
		
		ContentValues values = trigger.toContentValues(); 
	
		if(sync) {
			values.put("_counter", trigger.get_counter());
		} else {
			long counter = this.getGlobalCounter(database);
			values.put("_counter", counter+1);			
		}
		
		long result;
		PanicTrigger existingPanicTrigger = this.getPanicTriggerByParam(trigger.getParam());
		// Reads as (id present and (not sync, or row exists)) OR (same-param row exists), because
		// && binds tighter than ||.
		if(trigger.getId() != null && (!sync || getPanicTrigger(trigger.getId(), database) != null) || existingPanicTrigger!=null) {
			//Atualiza
			if (existingPanicTrigger!=null){
				// Adopting the existing id makes the update below target the row that already
				// holds this param.
				trigger.setId(existingPanicTrigger.getId());
			}
			// Code format is hex(id) + "_" + hex(user id). Example: id 26 and user 255 give
			// "1a_ff".
			if (trigger.getCode()==null){
				values.put("code", Long.toHexString(trigger.getId())+"_"+Long.toHexString(trigger.getIdUser()));
			}
			result = database.update("Panic_Trigger", values, "_id = ?", new String[]{""+trigger.getId()});
		} else {
			//Insere
			result = database.insert("Panic_Trigger", null, values);
			//Depois de inserido, define o codigo do gatilho de panico
			ContentValues vWithCode = new ContentValues();
			// The code needs the row id, which exists only after the insert, so a second update
			// writes it. Example: new row 10 for user 3 gets code "a_3".
			vWithCode.put("code", Long.toHexString(result)+"_"+Long.toHexString(trigger.getIdUser()));
			database.update("Panic_Trigger", vWithCode, "_id=?", new String[]{result+""});
		}
		
		if (result!=0 && result!=-1 && !sync){
			incGlobalCounter(database);
		}
		
		
		return result;		
	}
	
	
	
	/**
	 * Opens a writable handle, delegates, and closes the handle in finally.
	 */
	public long persistPanicActivator(PanicActivator act, boolean sync) {
		SQLiteDatabase database = null;

		try {
			database = this.getWritableDatabase();
			return persistPanicActivator(act, sync, database);
		} finally {
			if (database != null) {
				database.close();
			}
		}
	}
	
	/**
	 * Uses the standard counter scheme. An update returns the number of rows changed; an insert
	 * returns the row id cast to int, or -1.
	 */
	public long persistPanicActivator(PanicActivator act, boolean sync, SQLiteDatabase database) {		
		
		long result;
		
		ContentValues values = act.toContentValues(); 

		if(sync) {
			values.put("_counter", act.getCounter());
		} else {
			long counter = this.getGlobalCounter(database);
			values.put("_counter", counter+1);			
		}
		
		// With an id and sync false, the row is updated even if absent; during sync, a missing row
		// is inserted.
		if(act.getId() != null && (!sync || getPanicActivator(act.getId(), database) != null)){
			//Atualiza
			result = database.update("Panic_Activator", values, "_id = ?", new String[]{""+act.getId()});
		}else{
			//Insere
			result = (int) database.insert("Panic_Activator", null, values);
		}		
		
		if (result!=0 && result!=-1 && !sync){
			incGlobalCounter(database);
		}

		
		return result;		
	}
	
	/**
	 * Opens a writable handle, delegates, and closes the handle in finally.
	 */
	public long persistAccessSchedule(AccessSchedules schedules, boolean sync) {
		SQLiteDatabase database = null;

		try {
			database = this.getWritableDatabase();
			return persistAccessSchedule(schedules, sync, database);
		} finally {
			if (database != null) {
				database.close();
			}
		}
	}
	
	/**
	 * Builds the column values field by field instead of using a toContentValues method, so a new
	 * schedule column must be added here as well.
	 */
	public long persistAccessSchedule(AccessSchedules schedules, boolean sync, SQLiteDatabase database) {
		long result;
		
		ContentValues values = new ContentValues();
		
		values.put("id_user", schedules.getIdUser());
		values.put("end_time", schedules.getEndTime());
		values.put("start_time", schedules.getStartTime());
		values.put("name", schedules.getName());
		values.put("days", schedules.getDays());
		values.put("created_date", schedules.getCreatedDate());
		values.put("removed_date", schedules.getRemovedDate());
		values.put("_deleted", schedules.getDeleted());
		
		if(sync) {
			values.put("_counter", schedules.getCounter());
		} else {
			long counter = this.getGlobalCounter(database);
			values.put("_counter", counter+1);			
		}

		// Uses the same update-or-insert rule as the other persist methods, with the result being
		// the row count on update.
		if(schedules.getId() != null && (!sync || getAccessSchedule(schedules.getId(), database) != null)){
			//Atualiza
			result = database.update("AccessSchedule", values, "_id = ?", new String[]{String.valueOf(schedules.getId())});
		}else{
			//Insere
			
			values.put("_id", schedules.getId());
			// _id is put just before the insert, so a synced schedule missing locally keeps its
			// remote id. Example: sync of id 7 inserts a row with _id 7.
			result = (int) database.insert("AccessSchedule", null, values);
		}		
		
		if (result!=0 && result!=-1 && !sync){
			incGlobalCounter(database);
		}
		
		return result;	
	}
	

	/**
	 * Opens a writable handle, delegates, and closes the handle in finally.
	 */
	public long persistAccessProfile(AccessProfile profile, boolean sync) {
		SQLiteDatabase database = null;

		try {
			database = this.getWritableDatabase();
			return persistAccessProfile(profile, sync, database);
		} finally {
			if (database != null) {
				database.close();
			}
		}
	}
	
	/**
	 * Soft-deletes every schedule link of the profile in one update. It leaves global_time
	 * untouched and needs a non-null profile id.
	 */
	public void deleteAssociatedSchedules(AccessProfile profile, SQLiteDatabase database) {
		ContentValues values = new ContentValues();
		values.put("_deleted", 1);
		database.update("AccessProfile_Schedule", values, "id_profile = ?", new String[]{profile.getId().toString()});
	}
	
	/**
	 * On update, the result is the profile id, not the number of rows changed, so global_time is
	 * raised even if no row matched. On insert, the incoming id is stored as _id.
	 */
	public long persistAccessProfile(AccessProfile profile, boolean sync, SQLiteDatabase database) {
		long result;
		
		ContentValues values = profile.toContentValues();
		if(sync) {
			values.put("_counter", profile.getCounter());
		} else {
			long counter = this.getGlobalCounter(database);
			values.put("_counter", counter+1);			
		}
		if(profile.getId() != null && (!sync || getAccessProfileById(profile.getId(), database) != null)){
			//Atualiza
			database.update("AccessProfile", values, "_id = ?", new String[]{String.valueOf(profile.getId())});
			result = profile.getId();
			
			
		}else{
			//Insere
			values.put("_id", profile.getId());
			result = (int) database.insert("AccessProfile", null, values);
		}
		
		
		if (result!=0 && result!=-1 && !sync){
			incGlobalCounter(database);
		}
		
		
		return result;	
	}
	
	/**
	 * Opens a writable handle, delegates, and closes the handle in finally.
	 */
	public long persistPanicLicense(PanicLicense license, boolean sync) {
		SQLiteDatabase database = null;
		
		try {
			database = this.getWritableDatabase();
			return persistPanicLicense(license, sync, database);
		} finally {
			if (database != null) {
				database.close();
			}
		}
	}
	
	/**
	 * Marks the license removed on the object, then saves it with sync true. The record's own
	 * _counter is written, global_time is not raised, and the row is inserted if it does not exist
	 * yet.
	 */
	public long deletePanicLicenseAssociation(PanicLicense license){
		license.setRemoved();
		return persistPanicLicense(license, true);
	}
	
	/**
	 * Uses the standard counter scheme and update-or-insert rule; the update is keyed by _id.
	 */
	public long persistPanicLicense(PanicLicense license, boolean sync, SQLiteDatabase database) {
		
		long result;
		
		
		ContentValues values = license.toContentValues(); 
		
		if(sync) {
			values.put("_counter", license.get_counter());
		} else {
			long counter = this.getGlobalCounter(database);
			values.put("_counter", counter+1);			
		}
		
		if(license.getId() != null && (!sync || getPanicLicense(license.getId(), database) != null) ){
			//Atualiza
			result = database.update("Panic_License", values, "_id = ?", new String[]{String.valueOf(license.getId())});
		}else{
			//Insere
			result = (int) database.insert("Panic_License", null, values);
		}
		
		if (result!=0 && result!=-1 && !sync){
			incGlobalCounter(database);
		}
		
		
		return result;	
	}
	
	/**
	 * Read-only wrapper; returns null when no active link exists.
	 */
	public PanicLicense getPanicLicenseFromLicenseId(Long licenseId) {
		SQLiteDatabase database = null;
		
		try {
			database = this.getReadableDatabase();
			return getPanicLicenseFromLicenseId(licenseId, database);
		} finally {
			if (database != null) {
				database.close();
			}
		}
	}
	
	/**
	 * Returns the first non-deleted panic license that points at the given license id.
	 */
	public PanicLicense getPanicLicenseFromLicenseId(Long licenseId, SQLiteDatabase database) {
		PanicLicense l = null;
		Cursor cursor = null;
		
		try {
			cursor = database.query("Panic_License", null, "idLicense = ? and _deleted=0", new String[]{String.valueOf(licenseId)}, null, null, null);
			if (cursor.getCount()>0){
				cursor.moveToFirst();
				l = new PanicLicense(cursor);
			}
		} finally {
			if (cursor!=null){
				cursor.close();
			}
		}
		
		return l;
	}
	
	
	/**
	 * Read-only wrapper around the lookup by panic-license id.
	 */
	public PanicLicense getPanicLicense(Long panicLicenseId) {
		SQLiteDatabase database = null;
		
		try {
			database = this.getReadableDatabase();
			return getPanicLicense(panicLicenseId, database);
		} finally {
			if (database != null) {
				database.close();
			}
		}
	}
	
	/**
	 * Looks up by _id with no _deleted filter; a null id is bound as "null".
	 */
	public PanicLicense getPanicLicense(Long panicLicenseId, SQLiteDatabase database) {
		PanicLicense l = null;
		Cursor cursor = null;
		
		try {
			cursor = database.query("Panic_License", null, "_id = ?", new String[]{String.valueOf(panicLicenseId)}, null, null, null);
			
			if (cursor.getCount()>0){
				cursor.moveToFirst();
				l = new PanicLicense(cursor);
			}
		} finally {
			if (cursor!=null){
				cursor.close();
			}
		}
		
		return l;
	}
	
	/**
	 * Read-only wrapper that delegates to getAccessProfileById.
	 */
	public AccessProfile getAccessProfile(Long profileId) {
		SQLiteDatabase database = null;
		
		try {
			database = this.getReadableDatabase();
			return getAccessProfileById(profileId, database);
		} finally {
			if (database != null) {
				database.close();
			}
		}
	}
	
	/**
	 * Looks up by _id including soft-deleted profiles, which persistAccessProfile relies on during
	 * sync.
	 */
	public AccessProfile getAccessProfileById(Long profileId, SQLiteDatabase database) {
		AccessProfile profile = null;
		Cursor cursor = null;
		
		try {
			cursor = database.query("AccessProfile", null, "_id = ?", new String[]{String.valueOf(profileId)}, null, null, null);
			
			if (cursor.getCount()>0){
				cursor.moveToFirst();
				profile = new AccessProfile(cursor);
			}
		} finally {
			if (cursor!=null){
				cursor.close();
			}
		}
		
		return profile;
	}
	
	/**
	 * Returns the first non-deleted profile with this exact name, or null.
	 */
	public AccessProfile getAccessProfileByName(String name) {
		AccessProfile profile = null;
		SQLiteDatabase database = null;
		Cursor cursor = null;
		
		try {
			database = this.getWritableDatabase();
			cursor = database.query("AccessProfile", null, "name = ? and _deleted=0", new String[]{name}, null, null, null);
			
			if (cursor.getCount()>0){
				cursor.moveToFirst();
				profile = new AccessProfile(cursor);
			}
		} finally {
			if (cursor!=null){
				cursor.close();
			}
			if (database != null) {
				database.close();
			}
		}
		
		return profile;
	}
	
	/**
	 * Read-only wrapper that forwards onlyActive.
	 */
	public List getAccessProfilesSchedules(Long profileId, boolean onlyActive) {
		SQLiteDatabase database = null;
		
		try {
			database = this.getReadableDatabase();
			return getAccessProfilesSchedules(profileId, onlyActive, database);
		} finally {
			if (database != null) {
				database.close();
			}
		}
	}
	
	/**
	 * Shorthand that passes onlyActive as false.
	 */
	public List getAccessProfilesSchedules(Long profileId, SQLiteDatabase database) {
		return getAccessProfilesSchedules(profileId, false, database);
	}
	
	/**
	 * Returns schedules linked to the profile through non-deleted AccessProfile_Schedule rows; the
	 * schedules' own _deleted flag is not part of the filter.
	 */
	public List getAccessProfilesSchedules(Long profileId, boolean onlyActive, SQLiteDatabase database) {
		List schedules = new ArrayList();
		Cursor cursor = null;
		
		try {
			cursor = database.query("AccessSchedule", null, "_id in (select id_schedule from AccessProfile_Schedule where id_profile=? and _deleted=0)", new String[]{""+profileId}, null, null, null);
			
			if (cursor.getCount()>0){
				cursor.moveToFirst();
				while (!cursor.isAfterLast()){
					schedules.add(new AccessSchedules(cursor));
					cursor.moveToNext();
				}
			}
		} finally {
			if (cursor!=null){
				cursor.close();
			}
		}
		
		return schedules;
	}
	
	/**
	 * Returns every link row of the profile, soft-deleted ones included, as
	 * AssociationAccessProfilesSchedules objects.
	 */
	public List getAssociationProfilesSchedules(Long profileId) {
		SQLiteDatabase database = null;
		Cursor cursor = null;
		List associations;
		
		try {
			database = this.getReadableDatabase();
			cursor = database.query("AccessProfile_Schedule", null, "id_profile = ?", new String[]{String.valueOf(profileId)}, null, null, null);
			associations = new ArrayList();
			
			if (cursor.getCount()>0){
				cursor.moveToFirst();
				while (!cursor.isAfterLast()){
					associations.add(new AssociationAccessProfilesSchedules(cursor));
					cursor.moveToNext();
				}
			}
		} finally {
			if (cursor!=null){
				cursor.close();
			}
			if (database != null) {
				database.close();
			}
		}
		
		return associations;
	}
	
	/**
	 * Checks whether the schedule and profile pair exists. With onlyActive false, soft-deleted
	 * links count too. Both ids must be non-null.
	 */
	public boolean hasAssociation(Long scheduleId, Long profileId, SQLiteDatabase database, boolean onlyActive) {
		Cursor cursor = null;
		
		try {
			cursor = database.query("AccessProfile_Schedule", null, onlyActive?"id_schedule = ? and id_profile=? and _deleted=0":"id_schedule = ? and id_profile=?", new String[]{scheduleId.toString(), profileId.toString()}, null, null, null);
			return cursor.getCount() > 0;
		} finally {
			if (cursor!=null){
				cursor.close();
			}
		}
	}
	
	/**
	 * Returns the number of Gate_Device rows, deleted ones included, that reference the profile; 0
	 * means it is unused.
	 */
	public int isAccessProfileBeingUsedByAnyDevice(Long profileId) {
		SQLiteDatabase database = null;
		Cursor cursor = null;
		
		try {
			database = this.getReadableDatabase();
			cursor = database.query("Gate_Device", new String[]{"idDevice"}, "idAccessProfile=?", new String[]{profileId.toString()}, null, null, null);
			return cursor.getCount();
		} finally {
			if (cursor!=null){
				cursor.close();
			}
			if (database != null) {
				database.close();
			}
		}
	}
	
	/**
	 * Creates or revives an active link (_deleted 0) with sync false, then closes the handle.
	 */
	public void associateScheduleToProfile(Long scheduleId, Long profileId) {
		SQLiteDatabase database = null;
		
		try {
			database = this.getReadableDatabase();
			associateScheduleToProfile(scheduleId, profileId, 0, false, database);
		} finally {
			if (database != null) {
				database.close();
			}
		}
	}
	
	/**
	 * Looks up the pair including soft-deleted links, so a link removed earlier is revived by an
	 * update instead of being inserted a second time.
	 */
	public void associateScheduleToProfile(Long scheduleId, Long profileId, int deleted, boolean sync, SQLiteDatabase database) {
		ContentValues values = new ContentValues();
		values.put("id_schedule", scheduleId);
		values.put("id_profile", profileId);
		values.put("_deleted", deleted);
		
		if (!associationExists(scheduleId, profileId, database)){
			database.insert("AccessProfile_Schedule", null, values);
		} else {
			database.update("AccessProfile_Schedule", values, "id_schedule = ? and id_profile=?", new String[]{scheduleId.toString(), profileId.toString()});
		}
	}
	
	/**
	 * Verifica se existe associacao entre agendamento e perfil, incluindo as removidas
	 */
	private boolean associationExists(Long scheduleId, Long profileId, SQLiteDatabase database) {
		// Passes onlyActive false so removed links count as existing.
		return hasAssociation(scheduleId, profileId, database, false);
	}
	
	/**
	 * Soft-deletes the link. If no link exists for the pair, the update changes zero rows.
	 */
	public void removeScheduleFromProfile(Long scheduleId, Long profileId, boolean sync, SQLiteDatabase database) {
		ContentValues values = new ContentValues();
		values.put("_deleted", 1);
		database.update("AccessProfile_Schedule", values, "id_schedule = ? and id_profile = ?", new String[]{scheduleId.toString(), profileId.toString()});
	}
	
	/**
	 * Opens a handle, soft-deletes the link, and closes the handle.
	 */
	public void removeScheduleFromProfile(Long scheduleId, Long profileId, boolean sync) {
		SQLiteDatabase database = null;
		
		try {
			database = this.getReadableDatabase();
			removeScheduleFromProfile(scheduleId, profileId, sync, database);
		} finally {
			if (database != null) {
				database.close();
			}
		}
	}
	
	/**
	 * Looks up by _id including soft-deleted schedules.
	 */
	public AccessSchedules getAccessSchedule(Long scheduleId, SQLiteDatabase database) {
		AccessSchedules schedules = null;
		Cursor cursor = null;
		
		try {
			cursor = database.query("AccessSchedule", null, "_id = ?", new String[]{""+scheduleId}, null, null, null);
			
			if (cursor.getCount()>0){
				cursor.moveToFirst();
				schedules = new AccessSchedules(cursor);
			}
		} finally {
			if (cursor!=null){
				cursor.close();
			}
		}
		
		return schedules;
	}
	
	/**
	 * Returns the first non-deleted schedule with this exact name, or null.
	 */
	public AccessSchedules getAccessScheduleByName(String name) {
		AccessSchedules schedules = null;
		Cursor cursor = null;
		SQLiteDatabase database = null;
		
		try {
			database = this.getWritableDatabase();
			cursor = database.query("AccessSchedule", null, "name = ? and _deleted=0", new String[]{name}, null, null, null);
			
			if (cursor.getCount()>0){
				cursor.moveToFirst();
				schedules = new AccessSchedules(cursor);
			}
		} finally {
			if (cursor!=null){
				cursor.close();
			}
			if (database != null) {
				database.close();
			}
		}
		
		return schedules;
	}
	
	/**
	 * Looks up by _id including deleted rows; used only for the existence check in
	 * persistPanicActivator.
	 */
	private PanicActivator getPanicActivator(long id, SQLiteDatabase database) {
		PanicActivator act = null;
		Cursor cursor = null;
		
		try {
			cursor = database.query("Panic_Activator", null, "_id = ?", new String[]{String.valueOf(id)}, null, null, null);
			
			if (cursor.getCount()>0){
				cursor.moveToFirst();
				act = new PanicActivator(cursor);
			}
		} finally {
			if (cursor!=null){
				cursor.close();
			}
		}
		
		return act;
	}
	
	/**
	 * The handle from the first call is replaced by a writable one before the lookup, and that
	 * handle is closed in finally.
	 */
	public PanicTrigger getPanicTrigger(long id) {
		SQLiteDatabase database = this.getReadableDatabase();
		
		try {
			database = this.getWritableDatabase();
			return getPanicTrigger(id, database);
		} finally {
			if (database != null) {
				database.close();
			}
		}
	}
	
	/**
	 * Looks up by _id including soft-deleted triggers.
	 */
	public PanicTrigger getPanicTrigger(long id, SQLiteDatabase database) {
		PanicTrigger trigger = null;
		Cursor cursor = null;
		
		try {
			cursor = database.query("Panic_Trigger", null, "_id = ?", new String[]{String.valueOf(id)}, null, null, null);
			
			if (cursor.getCount()>0){
				cursor.moveToFirst();
				trigger = new PanicTrigger(cursor);
			}
		} finally {
			if (cursor!=null){
				cursor.close();
			}
		}
		
		return trigger;
	}
	
	/**
	 * Shorthand for triggers of one type, active only.
	 */
	public List listPanicTriggers(PanicTriggerType type) {
		return this.listPanicTriggers(type, true);
	}
	
	/**
	 * Shorthand for triggers of all types.
	 */
	public List listPanicTriggers(boolean onlyActive) {
		return this.listPanicTriggers(null, onlyActive);
	}
	
	/**
	 * Shorthand for active triggers of all types.
	 */
	public List listPanicTriggers() {
		return this.listPanicTriggers(null, true);
	}
	
	/**
	 * Builds the where clause from the two filters. Example: a type plus onlyActive gives
	 * "_deleted=0 AND type=?" with the type's name as the argument. No type and onlyActive false
	 * give a null clause and an empty argument array, which returns every row.
	 */
	public List listPanicTriggers(PanicTriggerType type, boolean onlyActive) {
		SQLiteDatabase database = null;
		List triggers = new ArrayList();
		Cursor c = null;
		
		try {
			database = this.getReadableDatabase();
			String[] args = new String[0];
			String where;
			if (onlyActive){
				where = "_deleted=0";
			} else {
				where = null;
			}
			if (type != null){
				args = new String[]{type.name()};
				String prefix = where != null ? where+" AND " : "";
				where = prefix+"type=?";
			}
			c = database.query("Panic_Trigger", null, where, args, null, null, null);
			
			if(c.getCount() > 0) {
				c.moveToFirst();

				do {
					triggers.add(new PanicTrigger(c));
				} while (c.moveToNext());
			}
		} finally {
			if(c != null) {
				c.close();
			}
			if(database != null) {
				database.close();
			}
		}
		return triggers;
	}
	
	/**
	 * Returns every panic activator, or only non-deleted ones when onlyActive is set.
	 */
	public List listPanicActivators(boolean onlyActive) {
		SQLiteDatabase database = null;
		List activators = new ArrayList();
		Cursor c = null;
		
		try {
			database = this.getReadableDatabase();
			c = database.query("Panic_Activator", null, onlyActive?"_deleted=0":null, null, null, null, null);
			
			if(c.getCount() > 0) {
				c.moveToFirst();

				do {
					activators.add(new PanicActivator(c));
				} while (c.moveToNext());
			}
		} finally {
			if(c != null) {
				c.close();
			}
			if(database != null) {
				database.close();
			}
		}
		return activators;
	}
	

	//Metodos de Holiday
	/**
	 * Insere um registro de feriado no BD, ou atualiza caso ja exista (chave primaria)
	 * @param holiday o feriado a ser gravado no BD
	 * @return o id do nro do registro inserido, ou 0 em caso de falha
	 */
	public long persistHoliday(Holiday holiday, boolean sync) {
		// Opens a writable handle, delegates, and closes the handle in finally.
		SQLiteDatabase database = null;

		try {
			database = this.getWritableDatabase();
			return persistHoliday(holiday, sync, database);
		} finally {
			if (database != null) {
				database.close();
			}
		}
		
	}
	
	/**
	 * No _counter is set here. The existence check includes deleted rows, so a soft-deleted
	 * holiday is updated during sync. global_time is raised on every update, sync or not and
	 * whatever update returns, and never on insert.
	 */
	public long persistHoliday(Holiday holiday, boolean sync, SQLiteDatabase database) {
		
		long result;
		
		ContentValues values = holiday.toContentValues(); 
		
		if(holiday.getId() != null && (!sync || getHoliday(holiday.getId(), database, true) != null) ){
			//Atualiza
			result = database.update("Holiday", values, "_id = ?", new String[]{String.valueOf(holiday.getId())});
			this.incGlobalCounter(database);
		}else{
			//Insere
			result = (int) database.insert("Holiday", null, values);
		}
		
		
		return result;	
	}
	
	/**
	 * Opens a writable handle, delegates, and closes the handle in finally.
	 */
	public long persistGateHoliday(GateHoliday holiday, boolean sync) {
		SQLiteDatabase database = null;

		try {
			database = this.getWritableDatabase();
			return persistGateHoliday(holiday, sync, database);
		} finally {
			if (database != null) {
				database.close();
			}
		}
	
	}
	
	/**
	 * Follows persistHoliday, except that the existence check skips soft-deleted rows, so during
	 * sync a deleted GateHoliday is not found and an insert is attempted.
	 */
	public long persistGateHoliday(GateHoliday holiday, boolean sync, SQLiteDatabase database) {
		
		long result;
		
		ContentValues values = holiday.toContentValues(); 
		
		if(holiday.getId() != null && (!sync || getGateHoliday(holiday.getId(),database)!=null) ){
			//Atualiza
			result = database.update("GateHoliday", values, "_id = ?", new String[]{String.valueOf(holiday.getId())});
			this.incGlobalCounter(database);
		}else{
			//Insere
			result = (int) database.insert("GateHoliday", null, values);
		}
		
		
		return result;	
	}
	
	/**
	 * Read-only wrapper that forwards onlyActive.
	 */
	public List getGateHolidaysFromGate(long gateId, boolean onlyActive) {
		SQLiteDatabase database = null;
		
		try {
			database = this.getReadableDatabase();
			return getGateHolidaysFromGate(gateId, onlyActive, database);
		} finally {
			if (database != null) {
				database.close();
			}
		}
	}
	
	/**
	 * Shorthand that passes onlyActive as false.
	 */
	public List getGateHolidaysFromGate(long gateId, SQLiteDatabase database) {
		return getGateHolidaysFromGate(gateId, false, database);
	}
	
	/**
	 * Appends the deleted filter only when asked. Example: onlyActive gives "id_gate = ? AND
	 * _deleted = 0".
	 */
	public List getGateHolidaysFromGate(long gateId, boolean onlyActive, SQLiteDatabase database) {
		String where = "id_gate = ?";
		if (onlyActive){
			where += " AND _deleted = 0";
		}
		List gateHolidays = new ArrayList();
		Cursor cursor = null;
		try {
			cursor = database.query("GateHoliday", null, where, new String[]{gateId+""}, null, null, null);
			
			if(cursor.getCount() > 0) {
				cursor.moveToFirst();

				do {
					gateHolidays.add(new GateHoliday(cursor));
				} while (cursor.moveToNext());
			
			}
		} finally {

			if(cursor != null) {
				cursor.close();
			}
		}		
		return gateHolidays;
	}
	
	/**
	 * Returns only a non-deleted row with this id, or null.
	 */
	public GateHoliday getGateHoliday(long id, SQLiteDatabase database) {
		GateHoliday h = null;
		Cursor cursor = null;
		
		try {
			cursor = database.query("GateHoliday", null, "_id = ? AND _deleted = 0", new String[]{String.valueOf(id)}, null, null, null);

			if(cursor.getCount() > 0) {
				cursor.moveToFirst();
				h = new GateHoliday(cursor);
			}
			
		} finally {

			if(cursor != null) {
				cursor.close();
			}
		}
		return h;
	}

	
	/**
	 * Matches description, day and month among non-deleted rows; year and gate are not compared,
	 * so the first matching row from any gate or year is returned.
	 */
	public GateHoliday getGateHolidayByDescriptionAndDate(String description, int day, int month, SQLiteDatabase database) {
		GateHoliday h = null;
		Cursor cursor = null;
		try {
			cursor = database.query("GateHoliday", null, "description = ? AND _deleted = 0 AND day = ? AND month=?", 
					new String[]{description, day+"", month+""}, null, null, null);

			if(cursor.getCount() > 0) {
				cursor.moveToFirst();
				h = new GateHoliday(cursor);
			}
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		return h;
	}
	
	/**
	 * Same match as for GateHoliday, applied to the Holiday table.
	 */
	public Holiday getHolidayByDescriptionAndDate(String description, int day, int month, SQLiteDatabase database) {
		Holiday h = null;
		Cursor cursor = null;
		try {
			cursor = database.query("Holiday", null, "description = ? AND _deleted = 0 AND day = ? AND month=?", 
					new String[]{description, day+"", month+""}, null, null, null);

			if(cursor.getCount() > 0) {
				cursor.moveToFirst();
				h = new Holiday(cursor);
			}
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		return h;
	}
	
	/**
	 * Read-only wrapper that excludes soft-deleted holidays.
	 */
	public Holiday getHoliday(long id) {
		SQLiteDatabase database = null;

		try {
			database = this.getReadableDatabase();
			return getHoliday(id, database);
		} finally {
			if (database != null) {
				database.close();
			}
		}
	}

	/**
	 * Shorthand that passes includeDeleted as false.
	 */
	public Holiday getHoliday(long id, SQLiteDatabase database) {
		return this.getHoliday(id, database, false);
	}

	/**
	 * includeDeleted removes the _deleted condition; persistHoliday passes true.
	 */
	public Holiday getHoliday(long id, SQLiteDatabase database, boolean includeDeleted) {
		Cursor c = null;
		Holiday h = null;

		try {
			c = database.query("Holiday", null, includeDeleted?"_id = ? ":"_id = ? AND _deleted =0" , new String[]{String.valueOf(id)}, null, null, null);
			
			if(c.getCount() > 0) {
				c.moveToFirst();
				h = new Holiday(c);
			}
		} finally {
			if(c != null) {
				c.close();
			}
		}
		return h;
	}

	/**
	 * Shorthand that lists only active holidays.
	 */
	public List listHoliday() {
		return this.listHoliday(true);
	}
	
	/**
	 * Sorted by month and then day, so holidays come out in calendar order whatever the year.
	 */
	public List listHoliday(boolean onlyActive) {
		SQLiteDatabase database = null;
		List holidays = new ArrayList();		
		Cursor c = null;
		
		try {
			database = this.getReadableDatabase();
			c = database.query("Holiday", null, onlyActive?"_deleted=0":null, null, null, null,"month,day");
			
			if(c.getCount() > 0) {
				c.moveToFirst();

				do {
					holidays.add(new Holiday(c));
				} while (c.moveToNext());
			
			}
		} finally {
			if (c!=null){
				c.close();
			}
			if(database != null) {
				database.close();
			}
		}
		
		return holidays;
	}
	
	/* Fim de Holiday */

	//Metodos de GateDevice
	
	/**
	 * Insere um registro de Gate_Device no BD, ou atualiza caso ja exista (chave primaria)
	 * @param device a associacao a ser gravado no BD
	 * @return o id do nro do registro inserido, ou 0 em caso de falha
	 */
	public long persistGateDevice(GateDevice device, boolean sync) {
		// Opens a writable handle, delegates, and closes the handle in finally.
		SQLiteDatabase database = null;

		try {
			database = this.getWritableDatabase();

			return persistGateDevice(device, sync, database);
		} finally {
			if (database != null) {
				database.close();
			}
		}
	}
	
	/**
	 * A link is identified by gate, device and device user rather than by _id. The lookup includes
	 * deleted links, so saving an existing pair always updates it. Insert returns the row id and
	 * update returns the number of rows changed.
	 */
	public long persistGateDevice(GateDevice device, boolean sync, SQLiteDatabase database) {
		long result;
		
		ContentValues values = device.toContentValues(); 

		if(sync) {
			values.put("_counter", device.get_counter());
		} else {
			long counter = this.getGlobalCounter(database);
			values.put("_counter", counter+1);			
		}
		
		// Arguments follow getGateDevice's order: gate, user, then device.
		GateDevice d = getGateDevice(device.getIdGate(), device.getIdDeviceUser(), device.getIdDevice(), database);

		if(d == null){
			result = database.insert("Gate_Device", null, values);
		}else{
			result = database.update("Gate_Device", values, "idGate = ? and idDevice=? and idDeviceUser=?", new String[]{String.valueOf(device.getIdGate()), String.valueOf(device.getIdDevice()), String.valueOf(device.getIdDeviceUser())});
		}		
	
		if (result!=0 && result!=-1 && !sync){
			incGlobalCounter(database);
		}

		
		return result;	
	}

	/**
	 * Retorna um gate device
	 * @param gateId id do portao
	 * @param deviceId id do dispositivo
	 * @return o gate device encontrado, ou null
	 */
	public GateDevice getGateDevice(long gateId, long userId, long deviceId) {
		// Read-only wrapper; the parameter order is gate, user, device.
		SQLiteDatabase database = null;
		
		try {
			database = this.getReadableDatabase();
			return getGateDevice(gateId, userId, deviceId, database);
		} finally {
			if (database!=null){
				database.close();
			}
		}
	}
	

	
	/**
	 * Matches the full triple with no _deleted filter; returns the first row or null.
	 */
	public GateDevice getGateDevice(long gateId, long userId, long deviceId, SQLiteDatabase database) {
		GateDevice device = null;
		Cursor c = null;
		
		try {
			c = database.query("Gate_Device", null, "idGate = ? and idDeviceUser=? and idDevice=?", new String[]{String.valueOf(gateId), String.valueOf(userId), String.valueOf(deviceId)}, null, null, null);

			if(c.getCount() > 0) {
				c.moveToFirst();
				device = new GateDevice(c);
			}
		} finally {
			if (c!=null){
				c.close();
			}
		}
		
		return device;
	}
	
	/**
	 * Retorna um gate device
	 * @param gateId id do portao
	 * @param deviceId id do dispositivo
	 * @return o gate device encontrado, ou null
	 */
	public GateDevice getGateDeviceForGateAndDevice(long gateId, long deviceId, long userId) {
		// Same lookup as getGateDevice, but with parameters ordered gate, device, user.
		SQLiteDatabase database = null;

		
		try {
			database = this.getReadableDatabase();
			return getGateDeviceForGateAndDevice(gateId, deviceId, userId, database);
		} finally {
			if (database!=null){
				database.close();
			}
		}
	}
	/**
	 * Matches the same three columns as getGateDevice, including deleted links.
	 */
	public GateDevice getGateDeviceForGateAndDevice(long gateId, long deviceId, long userId, SQLiteDatabase database) {
		GateDevice device = null;
		Cursor c = null;
		try {
			c = database.query("Gate_Device", null, "idGate = ? AND idDevice = ? and idDeviceUser=?"
					, new String[]{""+gateId, ""+deviceId, ""+userId}, null, null, null);

			if(c.getCount() > 0) {
				c.moveToFirst();
				device = new GateDevice(c);
			} 
		} finally {
			if (c!=null){
				c.close();
			}
		}
		
		return device;
	}
	
	
	/**
	 * Returns all links between one gate and one user's devices, deleted ones included.
	 */
	public List getGateDeviceForGateAndUser(long gateId, long userId, SQLiteDatabase database) {
		Cursor c = null;
		List dev = new ArrayList();
		try {
			c = database.query("Gate_Device", null, "idGate = ? and idDeviceUser=?"
					, new String[]{""+gateId, ""+userId}, null, null, null);

			if(c.getCount() > 0) {
				c.moveToFirst();
				
				do { 
					dev.add(new GateDevice(c));
				} while (c.moveToNext());
			} 
		} finally {
			if (c!=null){
				c.close();
			}
		}
		return dev;
	}
	
	
	/**
	 * Matches ble_info including deleted devices; the first match wins.
	 */
	public Device getDeviceForAddress(String address){
		Cursor c = null;
		Device device = null;
		SQLiteDatabase database = null;
		
		try {
			database = this.getReadableDatabase();
			c = database.query("Device", null, "ble_info = ?", 
					new String[]{address+""}, null, null, null);
			
			if (c.getCount()>0){
				c.moveToFirst();
				device = new Device(c);
			}
			
			c.close();
		} finally {
			if (database!=null){
				database.close();
			}
		}

		return device;
	}
	
	/**
	 * Treats both _deleted and removed_date as active when they are 0 or NULL, so devices whose
	 * columns were never set still match.
	 */
	public Device getActiveDeviceForAddress(String address){
		Cursor c = null;
		Device device = null;
		SQLiteDatabase database = null;
		
		try {
			database = this.getReadableDatabase();
			c = database.query("Device", null, "ble_info = ? and (_deleted = 0 or _deleted is null) and (removed_date = 0 or removed_date is null) ", 
					new String[]{address+""}, null, null, null);

			if (c.getCount()>0){
				c.moveToFirst();
				device = new Device(c);
			}
			
			c.close();
		} finally {
			if (database!=null){
				database.close();
			}
		}
		
		return device;
	}

	/* Fim de GateDevice */

	/**
	 * Retorna o contador global de eventos
	 */
	public long getGlobalCounter() {
		// Opens a readable handle and closes it after reading. get...Database throws rather than
		// returning null, so no null check is needed.
		SQLiteDatabase database = this.getReadableDatabase();

		try {
			return getGlobalCounter(database);
		} finally {
			database.close();
		}
	}
	/**
	 * Retorna o contador global de eventos
	 */
	public long getGlobalCounter(SQLiteDatabase database) {

		// Reads global_time from the first Counter row (limit "1"). If the table is empty, it
		// inserts a row holding 0 and returns 0, so the first call creates the single row and this
		// read can write.
		Cursor cursor = null;
		long result=0;
		
		try {
			cursor = database.query( "Counter", null, null, null, 
					null, null,null,"1");
			if (cursor.getCount()>0){
				cursor.moveToFirst();
				result = cursor.getLong(cursor.getColumnIndex("global_time"));
			} else {
				result = 0;
				ContentValues values = new ContentValues();
				values.put("global_time", 0L);
				database.insert("Counter", null, values);
			}
		} finally {
			if (cursor!=null){
				cursor.close();
			}
		}
		
		return result;
	}


	/**
	 * Incrementa o contador global de eventos
	 */
	public long incGlobalCounter(SQLiteDatabase database) {

		// Reads global_time, adds 1, and writes it to every Counter row, since the update has no
		// where clause. Example: 41 becomes 42. Because the read inserts the row when it is
		// missing, the update always has a row to change.
		long result = this.getGlobalCounter(database)+1;

		ContentValues values = new ContentValues();
		values.put("global_time", result);
		database.update("Counter", values, null, null);

		return result;
	}
	
	/**
	 * Lista os eventos de panico com data acima de um certo valor
	 * @param lastCounter valor a partir do qual os eventos serao trazidos; se 0, usa a data do ultimo fim de panico
	 */
	public List listCurrentPanicEvents(long lastCounter) {
		// When lastCounter is 0, the start is moved to the date of the latest Panic_End event, so
		// only the current panic episode is returned. Example: the last Panic_End is at date 1000,
		// so the panic events after 1000 come back and that end event itself is excluded. "event"
		// matches the Event table because SQLite table names ignore case.
		SQLiteDatabase database = null;
		List events = new ArrayList();
		Cursor maxDateCursor = null;
		Cursor cursor = null;
		long newCounter = lastCounter;
		
		try {
			database = this.getReadableDatabase();
			
			if (newCounter==0){
				maxDateCursor = database.rawQuery("select max(date) from event where type=?", new String[]{EventTypeName.Panic_End.name()});
				if (maxDateCursor.getCount()>0){
					maxDateCursor.moveToFirst();
					newCounter = maxDateCursor.getLong(0);
					Log.i("MySafety_DB", "Ajustando ultimo counter para "+newCounter);
				} 
			}
			// Eight placeholders follow the date: one for each panic event type name in the array.
			cursor = database.query("Event", null, "date>? and type in (?,?,?,?,?,?,?,?)", 
					new String[]{newCounter+"", 
						EventTypeName.Panic_End.name(), 
						EventTypeName.Panic_GPS_Event.name(),
						EventTypeName.Panic_GPS_No_Info.name(),
						EventTypeName.Panic_GPS_Off.name(),
						EventTypeName.Panic_GPS_On.name(),
						EventTypeName.Panic_Net_Off.name(),
						EventTypeName.Panic_Net_On.name(),
						EventTypeName.Panic_Start.name()
						}	
					, null, null, null);

			if(cursor.getCount() > 0) {
				cursor.moveToFirst();

				do {
					events.add(new Event(cursor));
				} while (cursor.moveToNext());
			}
		} finally {
			if (maxDateCursor!=null){
				maxDateCursor.close();
			}
			if (cursor!=null){
				cursor.close();
			}
			if(database != null) {
				database.close();
			}
		}
		
		return events;		
	}
	
	/**
	 * Retorna a licenca associada ao portao
	 * @param gateBle identificador BLE do portao
	 */

	public License getNumLicenseForGate(String gateBle) {
		// Returns the first license of any type whose gateBle matches, including deleted ones. The
		// cursor is closed inside try.
		License license = null;
		Cursor c = null;
		SQLiteDatabase database = null;
		
		try {
			database = this.getReadableDatabase();
			c = database.query( "License", null, "gateBle = ?", new String[]{gateBle}, 
					null, null, null);
			if (c.getCount()>0){
				c.moveToFirst();
				license = new License(c);
			}
			c.close();
		} finally {	
			if (database!=null){
				database.close();
			}
		}
		
		return license;
	}
	
	/**
	 * Counts non-deleted Gate_Device links that use the profile.
	 */
	public int profileHasGateDeviceAssociation(Long profileId, SQLiteDatabase database) {
		Cursor c = null;
		
		try {
			c = database.query("Gate_Device", null, "idAccessProfile=? and _deleted=0", new String[]{profileId+""}, null, null, null);
			return c.getCount();
		} finally {
			if (c!=null){
				c.close();
			}
		}		
	}
	
	/**
	 * Remove todas as licenças delegadas
	 */
	public void deleteDelegatedLicenses(String cpfUsuarioAtual, SQLiteDatabase database) {
		// Hard-deletes PANIC licenses whose cpf differs from the one given, unless some
		// Panic_License row (deleted or not) references them. If any idLicense in that subquery is
		// NULL, NOT IN is never true and nothing is deleted.
		database.delete("License", "cpf<>? and licenseType=? and _id not in (select idLicense from Panic_License)", new String[]{cpfUsuarioAtual, LicenseType.PANIC.name()});
	}

	/**
	 * Remove todas as licenças de pânico
	 */
	public void deletePanicLicenses(SQLiteDatabase database) {
		// Hard-deletes every panic license row, ignoring _deleted.
		database.delete("Panic_License", null, null);		
	}
	
	/**
	 * Retorna true se o usuário tiver licença de pânico
	 * @param id id do usuario
	 */
	public boolean userHasPanicLicense(long id) {
		// Counts panic licenses whose email equals the user's email, deleted ones included. For an
		// unknown user the subquery is NULL, the count is 0, and the result is false.
		Cursor c = null;
		SQLiteDatabase database = null;
		int total = 0;
		
		try {
			database = this.getReadableDatabase();
			c = database.rawQuery("select count(*) from Panic_License where email=(select email from User where _id=?)", new String[]{String.valueOf(id)});
			if (c.getCount()>0){
				c.moveToFirst();
				total = c.getInt(0);
			}
			c.close();
		} finally {
			if (database!=null){
				database.close();
			}			
		}
		return total>0;
	}
	
	/**
	 * Counts non-deleted GATE_CONTROL licenses that expire after the current time in milliseconds
	 * and allow at least the given number of elements. Example: with classics 20, a 50-element
	 * license counts.
	 */
	public int getGateControlLicenseCount(int classics) {  
		Cursor c = null;
		SQLiteDatabase database = null;
		
		try {
			database = this.getReadableDatabase();
			c = database.rawQuery("select count(*) from License where licenseType = ? and expireDate>? and _deleted=0 and elementCount>=?", new String[]{LicenseType.GATE_CONTROL.name(), System.currentTimeMillis()+"", classics+""});
			c.moveToFirst();
			return c.getInt(0);
		} finally {
			if (c!=null){
				c.close();
			}
			if (database!=null){
				database.close();
			}
		}
	}
	
	/**
	 * Hard-deletes events dated at or before the value given, the complement of what listEvents
	 * returns for the same value.
	 */
	public void deleteEvents(long oldCounter) {
		SQLiteDatabase database = null;

		try {
			database = this.getWritableDatabase();
			database.delete("Event", "date<=?", new String[]{String.valueOf(oldCounter)});
		} finally {
			if (database != null) {
				database.close();
			}
		}
	}
	
	
	/**
	 * Each element's string form is used as a trigger _id, and each delete runs on its own.
	 */
	public void deletePanicTriggers(List oldTriggers) {
		SQLiteDatabase database = null;

		try {
			database = this.getWritableDatabase();
			Iterator it = oldTriggers.iterator();
			while (it.hasNext()){
				database.delete("Panic_Trigger",  "_id=?",  new String[]{String.valueOf(it.next())});
			}
			
		} finally {
			if (database != null) {
				database.close();
			}
		}
	}
	
	/**
	 * Deletes holidays by the string form of each element, one statement per element.
	 */
	public void deleteHolidays(List oldHolidays) {
		SQLiteDatabase database = null;

		try {
			database = this.getWritableDatabase();
			Iterator it = oldHolidays.iterator();
			while (it.hasNext()){
				database.delete("Holiday", "_id=?", new String[]{String.valueOf(it.next())});
			}
			
		} finally {
			if (database != null) {
				database.close();
			}
		}
	}
	
	/**
	 * Deletes activators by the string form of each element; unknown ids delete nothing.
	 */
	public void deletePanicActivators(List oldActivators) {
		SQLiteDatabase database = null;

		try {
			database = this.getWritableDatabase();
			Iterator it = oldActivators.iterator();
			while (it.hasNext()){
				database.delete("Panic_Activator", "_id=?", new String[]{String.valueOf(it.next())});
			}
			
		} finally {
			if (database != null) {
				database.close();
			}
		}
	}
}
