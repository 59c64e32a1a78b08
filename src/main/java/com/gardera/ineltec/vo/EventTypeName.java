package com.gardera.ineltec.vo;

import GalnoRa.Evento;

public enum EventTypeName {
    
    Unknown_EventType,
    
    Panic_Start,
    Panic_End,
    Panic_Net_Off,               // Panic Became Offline
    Panic_Net_On,                // Panic Became Online

    Panic_GPS_Turned_Off,
    Panic_GPS_Turned_On,         // We Had GPS Off And now we have GPS On

    Panic_GPS_Off,               // Panic Has No GPS
    Panic_GPS_On,                // Panic Has GPS On
    Panic_GPS_Event,             // GPS Position Available
    Panic_GPS_No_Info,



    CRB_Connect,                 // Crb Connected
    CRB_Disconnect,              // Crb Has Disconnected
    CRB_Battery,                 // CRB Battery State
    
    Gate_Activation,
    Gate_Activation_Accepted,
    Gate_New_Manager,
    Gate_Update_Authorizations,
    Gate_Sync, 
    Gate_RefusedAccess,
    Gate_AcessRefused,
    
    CRB_Bluetooth_On,
    CRB_Bluetooth_Off,

    Gate_Generic;

    
    /**
     * Only low CRB battery and CRB disconnection are mapped; every other API type returns null,
     * not Unknown_EventType, so callers must check for null. A null argument throws
     * NullPointerException in the switch.
     */
    public static EventTypeName translateFromApi(Evento.Tipo tipo) {
        EventTypeName result = null;
           
        switch (tipo) {
        
        case BATERIA_BAIXA_CRB:
            result = CRB_Battery ;
            break;
        case DESCONEXAO_CRB:
            result = CRB_Disconnect ;
            break;
        default:
            break;
        }
        
        return result;
        
        
    }

}
