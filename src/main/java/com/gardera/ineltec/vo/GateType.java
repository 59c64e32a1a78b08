/*
 * Maps gate kinds to integer codes 0 to 3 and back.
 */
package com.gardera.ineltec.vo;

public enum GateType {
    
    Both(3),
    Pedestrian(2),
    Car(1),
    None(0);
    
    int type = 0;
    
    private GateType(int type) {
     this.type = type;     
    }
    
    public int getType() {    
        return this.type;    
    }
    
    /**
     * Reverse of getType. Any code outside 0 to 3, such as 4 or -1, returns null instead of
     * throwing.
     */
    public static GateType valueOf(int type) {
        
        switch (type) {
        case 0:
            
            return None;    
        case 1:
            return Car;    
        case 2:
            return Pedestrian;
        case 3:
            return Both;
            
        }
        
        return null;
        
    }

}
