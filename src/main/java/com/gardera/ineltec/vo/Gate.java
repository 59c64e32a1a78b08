/*
 * Models a gate and converts it between a SQLite row, a JSON object and a Bluetooth device entry.
 * The cursor and JSON constructors fill the fields through the setters, and toContentValues and
 * toJson write them back out. The JSON uses camelCase keys, while the table uses snake_case
 * columns. getBleDevice looks up the bleInfo address in the Bluetooth service's device map and
 * keeps the result in bleDevice until the address changes. The two-argument toJson adds the gate's
 * holidays to the plain JSON.
 */
package com.gardera.ineltec.vo;

import GalnoRa.BleDevice;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.gardera.ineltec.services.BluetoothService;
import com.gardera.ineltec.utils.Constants;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Gate implements Serializable {

/**
 * ble_info is UNIQUE, so two gate rows cannot hold the same Bluetooth address, while any number of
 * rows may leave it NULL.
 */
public static String CREATE_TABLE = "create table Gate( _id INTEGER PRIMARY KEY "+
                                       ",name text not null"+
                                       ",description text null"+ 
                                       ",created_date text not null"+
                                       ",removed_date text null"+
                                       ",_counter text null"+
                                       ",_deleted integer DEFAULT 0"+
                                       ",ble_info text null UNIQUE" +
                                       ",current_activation_code integer null" +
                                       ",activation_code_expire_date integer null" +                                              
                                     ");";

public static final String TABLE_GATE = "Gate";


    private BleDevice bleDevice;

    /**
     * Boxed so that a gate not yet inserted has no id; toContentValues then leaves out _id.
     */
    Long id;
    long createdDate;
    Long removedDate;
    long counter;
    short deleted ;

    String bleInfo;
    String name;
    String description;
    Long activationCodeExpireDate;
    Integer currentActivationCode ;
    
    private License license;
    
    
    
    
    public void setBleDevice(BleDevice device) {
        this.bleDevice = device;
        
    }

    /**
     * A new gate gets the current time as its creation date and starts not deleted; id stays null
     * until it is set.
     */
    public Gate() {
        createdDate = System.currentTimeMillis() ;
        deleted=0;
        bleDevice = null;
        bleInfo=null;
    }
    

    /**
     * A NULL removed_date, activation_code_expire_date or current_activation_code leaves its
     * field null.
     */
    public Gate(Cursor c) {
        
        setId(c.getLong(c.getColumnIndex("_id")));
        setName(c.getString(c.getColumnIndex("name")));
        setDescription(c.getString(c.getColumnIndex("description")));
        setBleInfo(c.getString(c.getColumnIndex("ble_info")));
        set_deleted(c.getShort(c.getColumnIndex("_deleted")));
        if (!c.isNull(c.getColumnIndex("removed_date")))
            setRemovedDate(c.getLong(c.getColumnIndex("removed_date")));
        setCounter(c.getLong(c.getColumnIndex("_counter")));
        if (!c.isNull(c.getColumnIndex("activation_code_expire_date")))
            setActivationCodeExpireDate(c.getLong(c.getColumnIndex("activation_code_expire_date")));
        if (!c.isNull(c.getColumnIndex("current_activation_code")))
            setCurrentActivationCode(c.getInt(c.getColumnIndex("current_activation_code")));
        setCreatedDate(c.getLong(c.getColumnIndex("created_date")));
              
    }
    

    /**
     * description, createdDate, bleInfo, id and deleted are required, and the getters throw
     * JSONException when one is missing. isNull is true for an absent key as well as for JSON
     * null. A missing name becomes "" and a missing counter becomes 0.
     */
    public Gate(JSONObject jsonObj) throws JSONException {
             
        
        if (!jsonObj.isNull("removedDate")) {
            setRemovedDate(jsonObj.getLong("removedDate"));
        }

        setDescription(jsonObj.getString("description"));


        setCreatedDate(jsonObj.getLong("createdDate"));

        setBleInfo(jsonObj.getString("bleInfo"));

        if (! jsonObj.isNull("activationCodeExpireDate")) {
            setActivationCodeExpireDate(jsonObj.getLong("activationCodeExpireDate"));
        }

        if (! jsonObj.isNull("activationCode")) {
            setCurrentActivationCode(jsonObj.getInt("activationCode"));
        }

        if (! jsonObj.isNull("name")) {
            setName(jsonObj.getString("name"));

        } else {
            setName("");
        }


        setId(jsonObj.getLong("id"));

        if (! jsonObj.isNull("counter")) {
            setCounter(jsonObj.getLong("counter"));
        }  else {
            setCounter(0);
        }

        set_deleted((short)jsonObj.getInt("deleted"));
   
     }

    /**
     * Writes the activation code under key activationCode, which the JSON constructor reads back.
     * A null value removes its key, so unset fields are absent. removedDate is not written, so a
     * gate rebuilt from this JSON has a null removed date.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject ret = new JSONObject() ;
        ret.put("id", getId());
        ret.put("name", getName());                       
        ret.put("description", getDescription());
        ret.put("bleInfo", getBleInfo());
        ret.put("activationCodeExpireDate",getActivationCodeExpireDate());
        ret.put("activationCode",getCurrentActivationCode());    
        ret.put("createdDate", getCreated_date());
        ret.put("counter", getCounter());
        ret.put("deleted", get_deleted()); 

        
        return ret;
  
    }
    
    
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getBleInfo() {
        return bleInfo;
    }

    public void setBleInfo(String bleInfo) {
        this.bleInfo = bleInfo;
    }

    public Long getId() {
        return id;
    }

    /**
     * Takes a primitive, so this setter cannot reset id to null.
     */
    public void setId(long id) {
        this.id = id;
    }

    public long getCreated_date() {
        return createdDate;
    }

    public void setCreatedDate(long created_date) {
        this.createdDate = created_date;
    }

    public Long getRemovedDate() {
        return removedDate;
    }

    public void setRemovedDate(long removed_date) {
        this.removedDate = removed_date;
    }


    public long getCounter() {
        return counter;
    }


    public Long getActivationCodeExpireDate() {
        return activationCodeExpireDate;
    }

    public void setActivationCodeExpireDate(Long activationCodeExpireDate) {
        this.activationCodeExpireDate = activationCodeExpireDate;
    }

    public Integer getCurrentActivationCode() {
        return currentActivationCode;
    }

    public void setCurrentActivationCode(Integer currentActivationCode) {
        this.currentActivationCode = currentActivationCode;
    }

    public void setCounter(long counter) {
        this.counter = counter;
    }

    

    public long get_deleted() {
        return deleted;
    }

    /**
     * Package-private, so code outside the package sets the deleted flag only through the
     * constructors.
     */
    void set_deleted(short is_deleted) {
        this.deleted = is_deleted;
    }

    /**
     * Logs and returns null when the gate has no address or the service has no galnoRa. Otherwise
     * it reuses the cached device while its deviceAddress matches bleInfo, ignoring case.
     */
    public BleDevice getBleDevice(BluetoothService btService) {
        
        if (getBleInfo()!=null   && btService.galnoRa!= null) {
            // Looks the device up again when nothing is cached or the cached device is for another
            // address, for example after setBleInfo changed it.
            if ( (bleDevice == null) ||( !getBleInfo().equalsIgnoreCase(bleDevice.deviceAddress) )  ) { 
                // Uses the device the service already knows, keyed by the exact bleInfo string.
                bleDevice = btService.galnoRa
                                                  .meusBLEs
                                                  .get(getBleInfo()); 
                                
                // For an unknown address, builds a device from the address and gate name and flags
                // it as a gate; it is not added to meusBLEs.
                if (bleDevice==null) {
                    
                    bleDevice = new BleDevice(getBleInfo(),getName());
                    bleDevice.isPortao = true ;
                    bleDevice.tipoBle = Constants.BLE_DEVICE_TYPE_GATE ;
                    
                }
            
            }
           
        } else {
            Log.e("MySafety_BT", "Null Em getBleDevice()??????: " + getBleInfo() +  "   " + btService.galnoRa );
            return null;
        }

        return bleDevice;

    }

       
    /**
     * Puts _id only when an id exists, so inserting a new gate lets SQLite assign the key.
     * _counter is never put, so an insert leaves it NULL and an update leaves it unchanged.
     */
    public ContentValues toContentValues() {


        ContentValues values = new ContentValues();
        
       
        if (id!=null)
            values.put("_id",getId());
        
        values.put("name", getName());

        values.put("description", getDescription());

        // A null Long is stored as SQL NULL, which the cursor constructor reads back as a null
        // field.
        values.put("removed_date", getRemovedDate());        
        values.put("created_date", getCreated_date());

        values.put("activation_code_expire_date",getActivationCodeExpireDate());
        
        values.put("current_activation_code", getCurrentActivationCode());
       
        values.put("ble_info", getBleInfo());
        
        values.put("_deleted", get_deleted());
        
        return values;
         
        
        
    }


    public Object toJson(List<GateHoliday> gateHolidays, List<?> schedules) throws JSONException {
        
        JSONObject ret = toJson();
                
        JSONArray arr = new JSONArray();

        // Adds one holiday JSON object per list entry, in list order; an empty list gives an empty
        // gateHolidays array.
        for (Iterator<GateHoliday> iterator = gateHolidays.iterator(); iterator.hasNext();) {
            GateHoliday holiday = iterator.next();
            arr.put(holiday.toJson());
        }
        
        ret.put("gateHolidays",arr);
        

        return ret;
        
    }
    
    public License getLicense() {
        return license;
    }
    
    public void setLicense(License licence) {
        this.license = licence;
        
    }

}
