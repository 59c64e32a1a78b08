/*
 * Models a link between a gate, a device and a device user, with an access code, an access profile
 * and two descriptions. It is stored in Gate_Device and exchanged as JSON. Objects are built from
 * a cursor or from JSON and written back through toContentValues and toJson. Removal is a soft
 * delete: setRemoved sets the deleted flag and the removal time and keeps the object.
 * avoidControls is held only in memory and is written by neither output.
 */
package com.gardera.ineltec.vo;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

public class GateDevice {

/**
 * No primary key is declared. The UNIQUE triple (idDevice, idGate, idDeviceUser) lets each device
 * user be linked to a given gate on a given device only once.
 */
public static String CREATE_TABLE = "create table Gate_Device( idDevice INTEGER not null"+
                                                         ",idDeviceUser INTEGER not null"+
                                                         ",idGate INTEGER not null"+
                                                         ",accessCode text"+
                                                         ",descriptionManager text"+
                                                         ",descriptionAuth text"+
                                                         ",idAccessProfile INTEGER not null"+
                                                         ",createdDate INTEGER not null"+
                                                         ",removedDate INTEGER null"+
                                                         ",_counter INTEGER not null"+
                                                         ",_deleted  integer DEFAULT 0"+
                                                         ",UNIQUE (idDevice,idGate,idDeviceUser)"+
                                                         "FOREIGN KEY(idGate) REFERENCES Gate(_id)"+
                                                         ",FOREIGN KEY(idDevice) REFERENCES Device(_id)"+
                                       ");";

public static final String TABLE_NAME = "Gate_Device";

    
    

    long idGate;
    long idDeviceUser;
    long idDevice;
    long createdDate;
    /**
     * A primitive long, so "not removed" is held as 0, not null.
     */
    long removedDate;
    long idAccessProfile;
    long counter;
    short deleted;
    
    String accessCode;
    String descriptionManager;
    String descriptionAuth;       
    
    /**
     * Starts false and becomes true only through setAvoidControl; nothing resets it.
     */
    boolean avoidControls = false;
    
    
    
    /**
     * All three ids must be non-null because they are unboxed into long fields. Access profile,
     * counter and removal time start at 0.
     */
    public GateDevice(Long idDeviceUser, Long idGate, Long idDevice) {
        super();
        this.idGate = idGate;
        this.idDeviceUser = idDeviceUser;
        this.idDevice = idDevice;
        this.createdDate = System.currentTimeMillis();
        deleted = 0;                
    }

    
    
    /**
     * Reads every column that toContentValues writes, so a row saved and loaded again keeps all
     * its stored fields. The string columns may come back null.
     */
    public GateDevice(Cursor c) {
        
        setIdGate(c.getLong(c.getColumnIndex("idGate")));
        setIdDeviceUser(c.getLong(c.getColumnIndex("idDeviceUser")));
        setIdDevice(c.getLong(c.getColumnIndex("idDevice")));
        setCreatedDate(c.getLong(c.getColumnIndex("createdDate")));
        setRemovedDate(c.getLong(c.getColumnIndex("removedDate")));
        setIdAccessProfile(c.getLong(c.getColumnIndex("idAccessProfile")));
        setAccessCode(c.getString(c.getColumnIndex("accessCode")));
        setDescriptionAuth(c.getString(c.getColumnIndex("descriptionAuth")));
        setDescriptionManager(c.getString(c.getColumnIndex("descriptionManager")));
        set_counter(c.getLong(c.getColumnIndex("_counter")));
        set_deleted(c.getShort(c.getColumnIndex("_deleted")));
              
    }
    

    /**
     * A missing or null removedDate leaves 0. idAccessProfile is checked with has, not isNull, so
     * a key present with JSON null still reaches getLong; an absent key leaves the profile at 0.
     * All other keys are required, and their getters throw JSONException when one is missing.
     */
    public GateDevice(JSONObject jsonObj) throws JSONException {
             
         setIdGate(jsonObj.getLong("idGate"));
         setIdDeviceUser(jsonObj.getLong("idDeviceUser"));
         setIdDevice(jsonObj.getLong("idDevice"));
         setCreatedDate(jsonObj.getLong("createdDate"));
         if (!jsonObj.isNull("removedDate")) {
            setRemovedDate(jsonObj.getLong("removedDate"));
        } 
         if (jsonObj.has("idAccessProfile")) {
            setIdAccessProfile(jsonObj.getLong("idAccessProfile"));  
         }
         setAccessCode(jsonObj.getString("accessCode"));
         setDescriptionAuth(jsonObj.getString("descriptionAuth"));
         setDescriptionManager(jsonObj.getString("descriptionManager"));
         set_counter(jsonObj.getLong("counter"));
         set_deleted((short)jsonObj.getInt("deleted"));
        
        
     }

    /**
     * Besides the flat fields, adds the ids again as nested objects: device with id and idUser,
     * and gate with id. A null string removes its key, so unset descriptions or access codes are
     * absent.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject ret = new JSONObject() ;
    
        ret.put("idGate", getIdGate());
        ret.put("idDeviceUser", getIdDeviceUser());  
        ret.put("idDevice", getIdDevice());
        ret.put("createdDate", getCreatedDate());
        ret.put("removedDate", getRemovedDate());
        ret.put("idAccessProfile", getIdAccessProfile());
        ret.put("accessCode", getAccessCode());
        ret.put("descriptionAuth", getDescriptionAuth());
        ret.put("descriptionManager", getDescriptionManager());
        ret.put("counter", get_counter());
        ret.put("deleted", get_deleted());
        
        JSONObject gateDevice = new JSONObject();
        gateDevice.put("id", getIdDevice());
        gateDevice.put("idUser", getIdDeviceUser());
        
        ret.put("device", gateDevice);
        
        JSONObject gate = new JSONObject();
        gate.put("id",getIdGate());
        
        ret.put("gate",gate);
         
        return ret;
  
    }
    
    
    
    /**
     * Writes all eleven columns. removedDate is 0 for links never removed, and _counter is always
     * present, which its NOT NULL column needs.
     */
    public ContentValues toContentValues() {


        ContentValues values = new ContentValues();
        values.put("idGate",getIdGate());
        values.put("idDeviceUser", getIdDeviceUser());

        values.put("idDevice", getIdDevice());
        values.put("createdDate", getCreatedDate());

        values.put("removedDate", getRemovedDate());        

        values.put("idAccessProfile", getIdAccessProfile());
       
        values.put("accessCode", getAccessCode());
        values.put("descriptionAuth", getDescriptionAuth());
        values.put("descriptionManager", getDescriptionManager());
        values.put("_counter", get_counter());
        values.put("_deleted", get_deleted());
        
        return values;
         
        
        
    }



    public long getIdDevice() {
        return idDevice;
    }

    public void setIdDevice(long idDevice) {
        this.idDevice = idDevice;
    }

    public long getIdDeviceUser() {
        return idDeviceUser;
    }

    public void setIdDeviceUser(long idDeviceUser) {
        this.idDeviceUser = idDeviceUser;
    }

    public long getIdGate() {
        return idGate;
    }

    public void setIdGate(long idGate) {
        this.idGate = idGate;
    }

    


    public long getIdAccessProfile() {
        return idAccessProfile;
    }

    public void setIdAccessProfile(long idAccessProfile) {
        this.idAccessProfile = idAccessProfile;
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
    
    /**
     * Soft delete: sets the flag to 1 and records the current time as the removal time. The
     * counter is not changed.
     */
    public void setRemoved() {
        this.deleted = 1;
        this.removedDate = System.currentTimeMillis();
    }

    public long get_counter() {
        return counter;
    }

    public void set_counter(long counter) {
        this.counter = counter;
    }

    public short get_deleted() {
        return deleted;
    }

    public void set_deleted(short deleted) {
        this.deleted = deleted;
    }

    public String getAccessCode() {
        return accessCode;
    }

    public void setAccessCode(String accessCode) {
        this.accessCode = accessCode;
    }

    public String getDescriptionAuth() {
        return descriptionAuth;
    }

    public void setDescriptionAuth(String descriptionAuth) {
        this.descriptionAuth = descriptionAuth;
    }

    public String getDescriptionManager() {
        return descriptionManager;
    }

    public void setDescriptionManager(String descriptionManager) {
        this.descriptionManager = descriptionManager;
    }

    public void setAvoidControl() {
        avoidControls  = true;
        
    }

    public boolean isAvoidControls() {
        return avoidControls;        
    }


    
    
    
}
