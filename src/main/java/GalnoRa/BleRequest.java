/*
 * Holds one queued GATT operation on a device address: a characteristic or descriptor read or
 * write, or an RSSI read, with an optional value. Equality compares only the sequence number, so
 * two requests with the same target and value still differ.
 */
package GalnoRa;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

public class BleRequest
{ protected  enum RequestType
	{	READ_CHARACTERISTIC,
		WRITE_CHARACTERISTIC,
		READ_DESCRIPTOR,
		WRITE_DESCRIPTOR,
		READ_RSSI;
	}
	
  protected RequestType type;
  protected String deviceAddress;
  protected Object request;	// BLE característica ou descriptor
  protected byte[] value;
  protected BluetoothGatt gatt;
  protected int seq=0;
  /**
   * Shared by all requests; each constructor call takes the current value and then increments it,
   * so the first request gets 0 and the next gets 1.
   */
  protected static int seqGeral=0;
  protected boolean retry=false;
  protected BleRequest(RequestType type,String deviceAddress,Object request, byte[] value)
  { this.type=type;
	this.deviceAddress=deviceAddress;
    this.request=request;
    this.value=value;
    seq=seqGeral++;
  }
  public boolean equals(Object o)
   { if(o==null || !o.getClass().equals(this.getClass())) return false;
     return ((BleRequest)o).seq==seq;
   }
  
  
  public String toString()
  { String s="";
    // READ_RSSI matches neither type name, so its text shows no UUID.
    if(type.name().indexOf("CHARACTERISTIC")!=-1) s=GalnoRa.subUUID(((BluetoothGattCharacteristic)request).getUuid());
    else if(type.name().indexOf("DESCRIPTOR")!=-1) s=GalnoRa.subUUID(((BluetoothGattDescriptor)request).getUuid());
    return seq+" BleRequest:"+s+"  "+type.name()+"   "+this.deviceAddress;
  }
}
