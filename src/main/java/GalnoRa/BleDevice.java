package GalnoRa;

import android.bluetooth.BluetoothGatt;

import java.util.Timer;
import java.util.Vector;

/**
 * Devices are identified by address only: equals compares it exactly, while compareTo ignores case
 * and throws if either address is null.
 */
public  class BleDevice implements Comparable{
	 
	 public String deviceName,deviceAddress;			// ble's name and address
	 /**
	  * Initial capacity 100, grown by 100 at a time.
	  */
	 public Vector eventos=new Vector(100,100);
	 protected boolean comEventos=false;
	 protected boolean comAcionamento=false;
	 protected boolean conectando=false; // sinaliza que uma conexao foi solicitada
	 protected boolean tentouConectar=false; // flag para indicar se já houve uma tentativa de connectGatt()
	 public int debugLista=0;
	 protected boolean comRespOk=false;
	 public boolean panicOn=false;
	 public int tipoBle=0;
	 public String randomID=null;
	 protected String diaBatBaixa=null;
	 public boolean isPortao=false;
	 public byte[] listaBranca=null;
	 public String feriados=null;
	 public Perfil perfil;		// perfil associado com a chave
	 protected int qteBlocos;
	 protected int qteRegs;
	 public int cpy_qteRegs;
	 protected boolean descarregandoRegistros=false;
	 protected byte[] descarga=null;
	 protected int proximoEndRdFlash;
	 protected int posDescarga;
	 public int fimRegistros=0;
	 public int inicioRegistros=0;
	 protected int inicioBufferRegistrosFlash=0;
	 protected int timeoutDesconectar=-1;
	 protected Timer timerDesconectar;
	 protected long momentoDesconexao=0;
	 protected boolean enviandoLista=false;
	 protected boolean listaEnviada=false;
	 protected int pntLista=0;
	 protected byte[] acionarPortao=null;
	 public String codigoAutorizacao=null;
	 protected boolean autorizado=false;
	 public int maximoLista=-1;
	 protected boolean listaAtualizada=true;	// true quando a lista NÃO precisa ser atualizada
	 public int rssi=0;
	 public String comm="sem dado";
	 public String dadoTxpower="-3";
	 public int nivelBateria=-1;
	 public String state="Desconectado";
    protected BluetoothGatt gatt=null;
    protected int contador=0;	// usado pela Key para controlar o envio ou recepção de várias mensagens
    public boolean linkLossCRB=true;	// indica se o serviço primário de link loss deve ser usado em ambos lados
    public int tecla=0;		// Para tratar telas de app. isolados
    public boolean apenasScan=true;	// true enquanto o dispositivo foi criado apenas pelo scan

    // cria e inicializa um BleDevice
     public BleDevice(String address,String name)
     {	 if(name==null) deviceName="Key-";
         else deviceName=name;
     	 deviceAddress=address;
     	 // Only this constructor clears apenasScan; devices built by the scan constructor keep it
     	 // true.
     	 apenasScan=false; 
     }
	 
	 // Construtor usado durante o scan
     protected BleDevice(String addrRnd,String address,String name,int rssi)
     {	 this.randomID=addrRnd;
     	 // A null name falls back to "Key-", as in the public constructor.
     	 if(name==null) deviceName="Key-";
         else deviceName=name;
     	 deviceAddress=address;
     	 this.rssi=rssi;
     }

	public String toString()
	 {	if(!isPortao)
		 return deviceName+" "+deviceAddress+" rnd:"+this.randomID;
	 	return "Gate "+deviceName+" "+deviceAddress;
	 }

	public boolean equals(Object obj)
	 { if(obj==null || this.getClass()!= obj.getClass()) return false;
       // Two devices with null addresses are equal; a subclass instance is never equal to a plain
       // BleDevice.
       return (deviceAddress == null ? ((BleDevice)obj).deviceAddress == null : deviceAddress.equals(((BleDevice)obj).deviceAddress) );
	 }

	public int compareTo(Object other) {
		  return compareTo((BleDevice)other);
  }

	// ordena os dispositivos por ordem crescente de address.
   public int compareTo(BleDevice other)
   {
     return deviceAddress.compareToIgnoreCase(other.deviceAddress);
	 }
   
   // verifica se a chave está autorizada a operar (código de 20 caracteres)
   public boolean isAutorizado()
   {		
  		// Side effect: a 20-character code marks the device as a gate. A failed check never resets
  		// isPortao to false.
  		if( codigoAutorizacao!=null && codigoAutorizacao.length()==20)	isPortao=true;
  		else return false;
  		return true;
   }
   
   // verifica o código de autorização no formato secundário (12 caracteres)
   public boolean isAutorizadoSecundario()
   {		
   		// Same rule for a 12-character code; either check can set isPortao.
   		if( codigoAutorizacao!=null && codigoAutorizacao.length()==12)	isPortao=true;
  		else return false;
  		return true;
   }
   
   
}
