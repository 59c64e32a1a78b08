/*
 * Adds a gate id to the inherited holiday data, so a holiday is stored in GateHoliday and sent as
 * JSON tied to one gate. Each constructor and output first calls Holiday and then adds the gate
 * id. In the table this is column id_gate; in JSON it is key idGate plus a nested gate object.
 */
package com.gardera.ineltec.vo;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

public class GateHoliday extends Holiday {
    
    public static final String CREATE_TABLE = "create table GateHoliday ( _id INTEGER PRIMARY KEY,day INTEGER not null"+
            ",month INTEGER not null"+
            ",year INTEGER"+
            ",recurrent INTEGER not null"+
            ",description text null"+
            ",_counter integer not null"+
            ",_deleted integer DEFAULT 0"+
            ",id_user text not null "+
            ",id_gate INTEGER not null"+
            ",FOREIGN KEY(id_gate) REFERENCES Gate(_id)"+
            ",FOREIGN KEY(id_user) REFERENCES User(_id)"+
            ");";
    
    public static final String TABLE_NAME = "GateHoliday";

    long idGate;

    
    
    public GateHoliday(Cursor c) {
        super(c);
        idGate = c.getLong(c.getColumnIndex("id_gate"));
        
    }
    
    /**
     * Both arguments must be non-null, because they are unboxed.
     */
    public GateHoliday(Long idHoliday,Long idGate) {
        super(idHoliday.longValue());
        this.idGate = idGate;
    }
    
    
    public long getIdGate() {
        return idGate;
    }
    

    public void setIdGate(long idGate) {
        this.idGate = idGate;
    }

    /**
     * The JSON constructor reads only idGate and ignores the nested gate object written here.
     */
    @Override
    public JSONObject toJson() throws JSONException {
       JSONObject ret =  super.toJson();
       ret.put("idGate", getIdGate());
       
       JSONObject gate = new JSONObject();
       gate.put("id", getIdGate());
       ret.put("gate", gate );
       
       return ret;
    }

    public GateHoliday(JSONObject jsonObj) throws JSONException {
        super(jsonObj);
        
        setIdGate(jsonObj.getLong("idGate"));

    }
    
    @Override
    public ContentValues toContentValues() {
        ContentValues contentValues = super.toContentValues();
        contentValues.put("id_gate", getIdGate());
        return contentValues;
    }

}
