/*
 * Drives the phone's Bluetooth LE links to the user's key device (myKey) and to gate controllers:
 * scanning, connecting, reading and writing GATT characteristics, and reporting progress as
 * broadcasts limited to this package. Every GATT operation goes through enqueueRequest into
 * requestQueue, and processNextRequest issues one request at a time and arms a RetryTask timer for
 * it. Received values reach processCharacteristic (notifications through
 * CharacteristicChangedTask), which parses key buttons and battery, gate status frames and flash
 * blocks. A gate session runs sendTime, then status replies lead to event download (startDescarga,
 * readFlash) and whitelist upload (sendListaBranca, with the image built by preparaListaBranca).
 * All state lives in this instance, which the helper tasks posted on the main-looper handler share
 * and which is reachable through the static field all.
 */
package GalnoRa;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Timer;
import java.util.UUID;
import java.util.Vector;

public class GalnoRa {
   public static final String ACTION_CRB_NEW_RSSI = "GalnoRa.ACTION_CRB_NEW_RSSI";
   public static final String ACTION_MYCRBDISCONNECTION = "GalnoRa.MYCRBDISCONNECTION_ACTION";
   public static final String ACTION_MYCRB_LOWBAT = "GalnoRa.ACTION_MYCRB_LOWBAT_ACTION";
   public static final String ACTION_CRB_KEEP_ALIVE = "GalnoRa.KEEP_ALIVE";
   public static final String ACTION_PANICO = "GalnoRa.ACTION_PANICO";
   public static final String ACTION_DEBUG = "GalnoRa.ACTION_DEBUG";
   public static final String ACTION_FIND_CELL_PHONE = "GalnoRa.ACTION_FIND_CELL_PHONE";
   public static final String ACTION_SCAN = "GalnoRa.ACTION_SCAN";
   public static final String ACTION_SCAN1 = "GalnoRa.ACTION_SCAN1";
   public static final String ACTION_CRB_COM_RSSI_BAIXO = "GalnoRa.ACTION_CRB_COM_RSSI_BAIXO";
   public static String ACTION_STATUS_CONEXAO_PORTAO = "GalnoRa.ACTION_STATUS_CONEXAO_PORTAO";
   public static final String ACTION_NOVOS_EVENTOS = "GalnoRa.ACTION_NOVOS_EVENTOS";
   public static final String ACTION_NOVO_DEVICE_NAME = "GalnoRa.ACTION_NOVO_DEVICE_NAME";
   public static final String EXTRA_DATA = "GalnoRa.EXTRA_DATA";
   public static final String EXTRA_DATA_TESTES = "GalnoRa.EXTRA_DATA_TESTES";
   public static final String DEVICE_ADDRESS = "GalnoRa.DEVICE_ADDRESS";
   /**
    * Indexed by the low three bits of the first byte of a 2-byte status reply (value[0] & 7), so
    * it must keep exactly eight entries; a first byte of 0x03, for example, selects
    * MASTER_VALIDADE, which is then broadcast as the extra.
    */
   public static final String[] STATUS_CONEXAO_PORTAO = new String[]{"NC0", "MASTER_CODIFICACAO_INVALIDA", "MASTER_ANTERIOR", "MASTER_VALIDADE", "ACESSIVEL_CODIFICACAO_INVALIDA", "NC5", "NC6", "NC7"};
   /**
    * Result codes returned by tentaAcionarPortao, acionaOutputCRB and checkBleState.
    */
   public static final int OK = 0;
   public static final int SEM_CADASTRO = 1;
   public static final int DESCONECTADO = 2;
   public static final int BLUETOOTH_OFF = 3;
   public static final int SEM_GATT = 4;
   public static final int OUTROS_ERROS = 5;
   public static final int SEM_AUTORIZACAO = 6;
   /**
    * Users whose profile description equals this name are written to the whitelist with the two
    * bytes FF FF, and their profile and time ranges are not validated.
    */
   public static final Perfil PERFIL_LIBERADO_GERAL = new Perfil("PERFIL_LIBERADO_GERAL", null, 3);
   /**
    * Static, so tasks and other classes can reach the current key; close(address) clears it when
    * that address is closed.
    */
   public static BleDevice myKey = null;
   static String TAG = "GalnoRa";
   /**
    * Scan retry budget shared with the scan tasks. tentaAcionarPortao sets it to 16, and each scan
    * stop in scheduleScanStop takes one away, restarting the scan after 2 s until it reaches zero
    * and TIMEOUT is broadcast. checkRssi does nothing while it is above zero.
    */
   static int retryCount = 0;
   /**
    * Set by the constructor to the newest instance and nulled by close(null).
    */
   public static GalnoRa all = null;
   /**
    * Flash record range given to preparaTeste and written by testeArmazenamento.
    */
   int registroInicio;
   int registroFim;
   /**
    * Timeout timer for the request in flight; processNextRequest cancels it and arms a new one for
    * each request.
    */
   private Timer scanTimer = null;
   /**
    * Devices seen by the current scan; it is cleared whenever a scan starts or stops, unless
    * listaLimpa is set.
    */
   Vector scanList = new Vector();
   /**
    * Command bytes waiting for any gate when tentaAcionarPortao gets a null device; they are
    * copied into each connected, authorized gate it finds and are dropped when the scan retries
    * run out.
    */
   byte[] pendingAcionamento = null;
   long lastAcionamentoTime = -1L;
   boolean listaLimpa = false;
   /**
    * Address of the gate last targeted; retries reconnect to it, and scheduleScanStop reports
    * timeouts for it.
    */
   String currentGateAddress = null;
   /**
    * When more than this many requests are pending while one is in flight, enqueueRequest drops
    * all pending requests.
    */
   private final int maxRequests = 10;
   public BluetoothAdapter bleAdapter = null;
   /**
    * Readable text for the last reply. It is reset to null at the start of each
    * processCharacteristic call and is attached to broadcasts only for devices in test mode.
    */
   String lastStatusMessage = null;
   public boolean isScanning = false;
   boolean scanActive = false;
   public Hashtable<String, BleDevice> meusBLEs = new Hashtable<String, BleDevice>();
   /**
    * Read in processCharacteristic: a battery notification that comes within 4 s of this time
    * counts as recent, and in that case the gate buttons do not send a command.
    */
   long lastRssiTime = 0L;
   /**
    * Must be exactly 8 hex characters for preparaListaBranca to build a list; it is written as 4
    * raw bytes.
    */
   public String horariosVerao = null;
   /**
    * Ten hex characters, written as 5 bytes right after horariosVerao in the whitelist header.
    */
   public String releAuxiliar = "0000000000";
   /**
    * Format for event times and for the low-battery day key, which uses the first 10 characters
    * (the date part).
    */
   private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
   /**
    * Date of the last low-battery broadcast, so that broadcast goes out at most once per day.
    */
   private String lastBatteryDate = "";
   /**
    * Set when a key button press led to a gate command; processAcionamentoResult then signals the
    * outcome on the key and clears it.
    */
   boolean acionarPedido = false;
   /**
    * True while a command waits for any gate (null device in tentaAcionarPortao); cleared when the
    * retries time out.
    */
   boolean acionando = false;
   /**
    * Set by close(null), after which scheduleScanStop neither reposts nor retries.
    */
   private boolean closing = false;
   boolean flagC = false;
   /**
    * The last gate that sent a 17-byte status reply; cleared each time a new command is requested.
    */
   public BleDevice bleConectado = null;
   /**
    * Hex string of twelve bytes that acionaOutputCRB cuts into three 4-byte commands, at offsets
    * 0, 4 and 8.
    */
   private final String defaultCode = "03112101021131010411290A";
   /**
    * Fixed time that sendTime sends instead of the clock in test mode; preparaTeste sets it only
    * for a known device.
    */
   Calendar acertoCalendar = null;
   /**
    * True unless preparaTeste received a debugLista above 10; in test mode it makes sendTime
    * overwrite two clock bytes with 85.
    */
   boolean apenasLeitura = false;
   /**
    * When false, status replies that report pending records do not start a download. preparaTeste
    * sets it to true only for debugLista 1, and disconnect always restores it to true.
    */
   boolean descargaAutomatica = true;
   BluetoothAdapter.LeScanCallback scanCallback = new LeScanListener(this);
   final BluetoothGattCallback gattCallback = new GattCallback(this);
   private BroadcastReceiver keepAliveReceiver = new KeepAliveReceiver(this);
   /**
    * Indexed by Calendar.DAY_OF_WEEK - 1, so Sunday maps to 1 and Saturday to 64; the trailing 0
    * is never reached because DAY_OF_WEEK is at most 7.
    */
   final byte[] bitMasks = new byte[]{1, 2, 4, 8, 16, 32, 64, 0};
   /**
    * The request waiting for its GATT callback; while it is null, enqueueRequest starts a new
    * request at once.
    */
   BleRequest currentRequest = null;
   /**
    * FIFO of BleRequest, with index 0 issued next.
    */
   Vector requestQueue = new Vector(20);
   private BluetoothManager bluetoothManager;
   Context context;
   Handler handler;

   public GalnoRa(Context context) {
      // The newest instance replaces the static all, and handler runs posted tasks on the main
      // thread.
      all = this;
      this.context = context;
      this.bluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
      this.bleAdapter = this.bluetoothManager.getAdapter();
      this.handler = new Handler(context.getMainLooper());
      Log.i(TAG, "getLocalBleAddress:" + this.getLocalBleAddress());
      // On API 33 and later the receiver is registered with RECEIVER_NOT_EXPORTED, so only this
      // app's broadcasts reach it; close(null) unregisters it.
      if (android.os.Build.VERSION.SDK_INT >= 33) {
         context.registerReceiver(this.keepAliveReceiver, new IntentFilter(ACTION_CRB_KEEP_ALIVE), Context.RECEIVER_NOT_EXPORTED);
      } else {
         context.registerReceiver(this.keepAliveReceiver, new IntentFilter(ACTION_CRB_KEEP_ALIVE));
      }
   }

   /**
    * Makes key the user's key device. An entry already in meusBLEs for that address is reused, so
    * its connection state and GATT are kept; only linkLossCRB is copied over and the type is set
    * to 1. Unless the address is all zeros or the key is already connected, it is removed from
    * scanList and a scan is started.
    */
   public BleDevice setaMyKey(BleDevice key) {
      BleDevice existing = this.meusBLEs.get(key.deviceAddress);
      if (existing == null) {
         myKey = key;
         this.meusBLEs.put(myKey.deviceAddress, myKey);
      } else {
         myKey = existing;
      }

      myKey.linkLossCRB = key.linkLossCRB;
      myKey.tipoBle = 1;
      if (!myKey.deviceAddress.equalsIgnoreCase("00:00:00:00:00:00") && !myKey.state.equalsIgnoreCase("Conectado") && this.bleAdapter != null && this.bleAdapter.isEnabled()) {
         int index = this.scanList.indexOf(myKey);
         if (index != -1) {
            this.scanList.remove(index);
         }

         this.scanBleDevice(true);
      }

      return myKey;
   }

   /**
    * Registers device as a gate (type 2), reusing any existing entry. randomID is set to the
    * address, which connectGate requires to be non-null, and the authorization code is taken from
    * the argument, replacing any stored one.
    */
   public BleDevice setaPortao(BleDevice device) {
      BleDevice portao = this.meusBLEs.get(device.deviceAddress);
      if (portao == null) {
         this.meusBLEs.put(device.deviceAddress, device);
         portao = device;
      }

      portao.isPortao = true;
      portao.tipoBle = 2;
      portao.randomID = device.deviceAddress;
      portao.codigoAutorizacao = device.codigoAutorizacao;
      return portao;
   }

   /**
    * Test-mode status write: an 8-byte little-endian frame holding the record count, start address
    * and end address, an XOR of the first six bytes, and a zero byte. The count is 100 only for
    * debugLista 1 with a non-empty range, otherwise 0. For example, count 100, start 0x0800 and
    * end 0x0900 give 64 00 00 08 00 09 with checksum 0x64^0x08^0x09 = 0x65.
    */
   public void testeArmazenamento(BleDevice device) {
      byte[] bytes = new byte[8];
      ByteBuffer buffer = ByteBuffer.wrap(bytes);
      buffer.order(ByteOrder.LITTLE_ENDIAN);
      int qteRegs;
      if (device.debugLista == 1 && this.registroInicio != this.registroFim) {
         qteRegs = 100;
      } else {
         qteRegs = 0;
      }

      buffer.putShort((short)qteRegs);
      buffer.putShort((short)this.registroInicio);
      buffer.putShort((short)this.registroFim);
      byte checksum = 0;

      for(int n = 0; n < 6; ++n) {
         checksum = (byte)(checksum ^ bytes[n]);
      }

      buffer.put(checksum);
      buffer.put((byte)0);
      if (this.writeStatus(bytes, device)) {
         // Mode 2 only reads the status back. Any other mode moves the device to test mode 3 and
         // makes the written range its record range.
         if (device.debugLista == 2) {
            this.scheduleStatusRead(device);
         } else {
            device.debugLista = 3;
            device.qteRegs = qteRegs;
            device.inicioRegistros = this.registroInicio;
            device.fimRegistros = this.registroFim;
            device.comEventos = true;
            if (this.descargaAutomatica) {
               this.startDescarga(device);
            }
         }
      }
   }

   /**
    * Sets the test parameters. A debugLista above 10 makes time writes real (apenasLeitura false)
    * and subtracts 10, so 12 becomes mode 2 with writes; 10 or less only reads the gate clock. The
    * calendar, mode and range apply only when the address is known, and the range is kept
    * unchanged for mode 3.
    */
   public BleDevice preparaTeste(String address, Calendar calendar, int debugLista, int inicio, int fim) {
      BleDevice device = this.meusBLEs.get(address);
      if (debugLista > 10) {
         this.apenasLeitura = false;
         debugLista -= 10;
      } else {
         this.apenasLeitura = true;
      }

      // Cleared first, so an unknown address leaves sendTime using the phone clock.
      this.acertoCalendar = null;
      if (device != null) {
         this.acertoCalendar = calendar;
         device.debugLista = debugLista;
         if (device.debugLista != 3) {
            this.registroInicio = inicio;
            this.registroFim = fim;
         }

         if (device.debugLista == 1) {
            this.descargaAutomatica = true;
         } else {
            this.descargaAutomatica = false;
         }
      }

      return device;
   }

   /**
    * Confirms a download to the gate with the same 8-byte frame as testeArmazenamento, now
    * starting at proximoEndRdFlash, and then reads the status back. If reading stopped exactly at
    * fimRegistros the count sent is 0; otherwise a count of 0 is replaced by 100.
    */
   public void eventosProcessados(BleDevice device) {
      this.lastStatusMessage = null;
      this.sendExtraBroadcast(GalnoRa.ExtraData.EVENTOS_EM_RX.name(), ACTION_STATUS_CONEXAO_PORTAO, device.deviceAddress);
      device.comEventos = false;
      if (device.proximoEndRdFlash == device.fimRegistros) {
         device.qteRegs = 0;
      } else if (device.qteRegs == 0) {
         Log.e(TAG, "A quantidade de eventos informada nao era real.....");
         device.qteRegs = 100;
      }

      byte[] bytes = new byte[8];
      ByteBuffer buffer = ByteBuffer.wrap(bytes);
      buffer.order(ByteOrder.LITTLE_ENDIAN);
      buffer.putShort((short)device.qteRegs);
      buffer.putShort((short)device.proximoEndRdFlash);
      buffer.putShort((short)device.fimRegistros);
      byte checksum = 0;

      for(int n = 0; n < 6; ++n) {
         checksum = (byte)(checksum ^ bytes[n]);
      }

      buffer.put(checksum);
      buffer.put((byte)0);
      if (this.writeStatus(bytes, device)) {
         Log.i(TAG, "Confirmando descarga de registros, e pedindo Status, qteRegs=" + device.qteRegs + "  inicio=" + Integer.toHexString(device.proximoEndRdFlash) + "  fim=" + Integer.toHexString(device.fimRegistros));
         this.scheduleStatusRead(device);
      } else {
         Log.d(TAG, "Recusado envio de confirmação de descarga de registros");
      }

   }

   /**
    * Returns true while the adapter is on. When the adapter is off or missing, every device is
    * marked Desconectado, its GATT handle is dropped (closed only when there is no adapter at all)
    * and its randomID is cleared, so connectGate refuses it until randomID is set again. The retry
    * budget, the queue and the current request are then reset and false is returned. An exception
    * during this returns true.
    */
   public boolean gattOk() {
      try {
         if (this.bleAdapter != null && this.bleAdapter.isEnabled()) {
            return true;
         } else {
            Enumeration devices = this.meusBLEs.elements();
            boolean closed = false;

            while(devices.hasMoreElements()) {
               BleDevice device = (BleDevice)devices.nextElement();
               BluetoothGatt gatt = device.gatt;
               device.state = "Desconectado";
               if (gatt != null) {
                  if (this.bleAdapter == null) {
                     gatt.close();
                  }

                  device.gatt = null;
                  device.randomID = null;
                  closed = true;
               }
            }

            if (closed) {
               Log.e(TAG, "No Bluetooth, Closing Gatts");
            }

            retryCount = 0;
            this.listaLimpa = false;
            this.requestQueue.clear();
            this.currentRequest = null;
            return false;
         }
      } catch (Exception e) {
         return true;
      }
   }

   /**
    * Starts or stops the LE scan with no UUID filter. Starting needs the adapter on and resets
    * retryCount to 0; if no scan is marked running, it stops the callback, starts a new scan and
    * asks scheduleScanStop to check again after 12 s. Stopping clears the flags and calls
    * stopLeScan only when a scan is marked running.
    */
   public void scanBleDevice(boolean start) {
      if (start) {
         if (this.bleAdapter.isEnabled()) {
            this.scanActive = true;
            retryCount = 0;
            // listaLimpa keeps scanList across scan starts and stops.
            if (!this.listaLimpa) {
               this.scanList.clear();
            }

            if (!this.isScanning) {
               Log.i(TAG, "Iniciando Scan...");
               this.bleAdapter.stopLeScan(this.scanCallback);
               this.isScanning = true;
               this.bleAdapter.startLeScan(BleAttr.UUIDS_SCAN, this.scanCallback);
               this.scheduleScanStop(12000);
            } else {
               Log.i(TAG, "Scan ja iniciado!!");
            }
         }
      } else {
         if (!this.listaLimpa) {
            this.scanList.clear();
         }

         this.scanActive = false;
         if (this.isScanning) {
            this.isScanning = false;
            this.bleAdapter.stopLeScan(this.scanCallback);
         }
      }

   }

   /**
    * A connected key (type 1) is first sent output 10 through acionaOutputCRB, which addresses
    * myKey, and DisconnectTask is posted for 5 s later; the method then returns without changing
    * the state. Gates and keys that are not connected are disconnected at once. Every other path,
    * including a null gatt, ends with the state set to Desconectado, and descargaAutomatica is
    * always restored to true.
    */
   public void disconnect(BleDevice device) {
      this.descargaAutomatica = true;
      if (device.gatt != null) {
         if (device.tipoBle == 1 && device.state.equalsIgnoreCase("Conectado")) {
            this.acionaOutputCRB(10);
            this.handler.postDelayed(new DisconnectTask(this, device), 5000L);
            return;
         }

         if (device.isPortao) {
            device.state = "Desconectado";
         }

         Log.i(TAG, "Disconnecting from " + device);
         device.gatt.disconnect();
         device.momentoDesconexao = 0L;
      } else {
         Log.e(TAG, "gatt null Disconnecting " + device);
      }

      device.state = "Desconectado";
   }

   /**
    * A null address shuts everything down: scanning stops, the keep-alive receiver is
    * unregistered, and closing is set so that scheduleScanStop stops rescheduling. Gate GATTs are
    * closed directly, while keys are disconnected with a ReleaseKeyTask 5 s later, and meusBLEs is
    * nulled at once only when no key disconnect is pending. With an address given, only that
    * device's GATT is closed and the device forgotten, and currentGateAddress and myKey are
    * cleared if they point to it.
    */
   public void close(String address) {
      BleDevice device;
      if (address == null) {
         Log.d(TAG, "Close all bles");
         all = null;
         this.isScanning = false;
         this.bleAdapter.stopLeScan(this.scanCallback);

         try {
            // An exception from unregistering, for example when the receiver is no longer
            // registered, is ignored.
            this.context.unregisterReceiver(this.keepAliveReceiver);
         } catch (Exception e) {
            ;
         }

         this.closing = true;
         Enumeration devices = this.meusBLEs.elements();
         boolean pendingDisconnect = false;

         while(devices.hasMoreElements()) {
            device = (BleDevice)devices.nextElement();
            if (device.gatt != null) {
               if (!device.isPortao) {
                  this.disconnect(device);
                  // One ReleaseKeyTask is posted for each key being disconnected.
                  this.handler.postDelayed(new ReleaseKeyTask(this), 5000L);
                  pendingDisconnect = true;
               } else {
                  device.gatt.close();
                  device.gatt = null;
               }
            }
         }

         if (!pendingDisconnect) {
            this.meusBLEs = null;
         }

      } else {
         device = this.meusBLEs.get(address);
         if (device != null) {
            if (device.gatt != null) {
               device.gatt.close();
            }

            device.gatt = null;
            this.meusBLEs.remove(address);
            if (!this.listaLimpa) {
               this.scanList.clear();
            }

            this.listaLimpa = false;
            if (address.equalsIgnoreCase(this.currentGateAddress)) {
               this.currentGateAddress = null;
            }

            if (myKey != null && myKey.deviceAddress.equalsIgnoreCase(address)) {
               myKey = null;
            }
         }

      }
   }

   /**
    * Builds gate.listaBranca, the whitelist image that sendListaBranca uploads, and returns null
    * on success or an error text. The checks run in this order: gate known, horariosVerao of 8
    * characters, valid key and gate addresses, gate authorized, at most 2000 users and 200 holiday
    * bytes. Users are sorted, and their profiles and time ranges are deduplicated into tables. The
    * image is then laid out as header, holidays, profiles, ranges and 8-byte user entries, with a
    * hash of everything after the first 4 bytes stored in those bytes. A null lista counts as
    * empty.
    */
   public String preparaListaBranca(BleDevice portao, Vector lista) {
      if (portao != null) {
         BleDevice gate = this.meusBLEs.get(portao.deviceAddress);
         if (gate != null) {
            Log.i(TAG, "Montando lista," + gate + "  codigoAutorizacao: " + (gate.codigoAutorizacao != null ? "****" : null) + "  myKey:" + myKey);
            Vector faixas = new Vector(256);
            Vector perfis = new Vector(50, 50);
            if (lista == null) {
               lista = new Vector();
            }

            int qteFeriados = 0;
            if (this.horariosVerao != null && this.horariosVerao.length() == 8) {
               Log.d(TAG, "Horario Verao," + this.horariosVerao);
               if (myKey != null && myKey.deviceAddress != null) {
                  if (!BluetoothAdapter.checkBluetoothAddress(myKey.deviceAddress)) {
                     return "Id do myKey invalido:" + myKey.deviceAddress;
                  }
               } else {
                  // When no key is set, an all-zero key is stored in the static myKey so that its
                  // address can still be written to the header; that address passes
                  // checkBluetoothAddress.
                  myKey = new BleDevice("00:00:00:00:00:00", "Sem nome");
               }

               if (!BluetoothAdapter.checkBluetoothAddress(gate.deviceAddress)) {
                  return "Id do portao Ble invalido:" + gate.deviceAddress;
               }

               if ("03112101021131010411290A" != null && "03112101021131010411290A".length() >= 16) {
                  if (gate.isAutorizado()) {
                     // maximoLista records the user count, and processCharacteristic refuses the
                     // upload when the gate reports a smaller maximum.
                     gate.maximoLista = lista.size();
                     if (lista.size() > 2000) {
                        return "size invalido da lista";
                     }

                     if (gate.feriados != null) {
                        // Each holiday is 4 decimal digits forming two 2-digit numbers, one byte
                        // each, so qteFeriados counts bytes rather than holidays: "01120512" has 8
                        // characters, two holidays and qteFeriados 4. The length must be a
                        // multiple of 4 and at most 400 characters.
                        qteFeriados = gate.feriados.length() / 2;
                        if (gate.feriados.length() % 4 > 0 || qteFeriados > 200) {
                           return "Erro no string feriados, ?size=" + gate.feriados.length();
                        }

                        Log.d(TAG, "Feriados:" + gate.feriados);
                     }

                     // Sorting uses BleDevice's natural order, and the user entries appear in the
                     // image in that order.
                     Collections.sort(lista);
                     Enumeration usuarios = lista.elements();

                     // collects the distinct profiles and time ranges used by the list
                     while(usuarios.hasMoreElements()) {
                        BleDevice usuario = (BleDevice)usuarios.nextElement();
                        if (usuario.perfil == null) {
                           return "Sem perfil para " + usuario;
                        }

                        // Blocked users and open-to-all users skip the profile checks and take no
                        // slot in the profile table.
                        if (!usuario.perfil.description.equalsIgnoreCase("BLOQUEADO") && !usuario.perfil.description.equalsIgnoreCase("PERFIL_LIBERADO_GERAL")) {
                           String erro = usuario.perfil.inValid();
                           if (erro != null && erro.length() > 0) {
                              return erro;
                           }

                           // Profiles that are equal under Perfil.equals share one slot. The first
                           // one gets pos equal to its table index, and later equal ones are
                           // replaced on the user by that first instance, so its pos is the one
                           // written.
                           int indexPerfil = perfis.indexOf(usuario.perfil);
                           if (indexPerfil == -1) {
                              usuario.perfil.pos = perfis.size();
                              perfis.add(usuario.perfil);
                           } else {
                              usuario.perfil = (Perfil)perfis.elementAt(indexPerfil);
                           }

                           if (erro == null) {
                              int qteFaixas = usuario.perfil.faixas.size();

                              for(int n = 0; n < qteFaixas; ++n) {
                                 FaixaHorario faixa = (FaixaHorario)usuario.perfil.faixas.elementAt(n);
                                 erro = faixa.inValid();
                                 if (erro != null) {
                                    return erro;
                                 }

                                 // Ranges are deduplicated the same way across all profiles, and
                                 // the profile's own vector is updated in place to point at the
                                 // shared instance, whose pos is the one written.
                                 int indexFaixa = faixas.indexOf(faixa);
                                 if (indexFaixa == -1) {
                                    faixa.pos = faixas.size();
                                    faixas.add(faixa);
                                 } else {
                                    usuario.perfil.faixas.setElementAt(faixas.elementAt(indexFaixa), n);
                                 }
                              }
                           }
                        }
                     }

                     // Keeping at most 255 ranges keeps every range index (0 to 254) distinct from
                     // the 0xFF written for an empty slot.
                     if (faixas.size() > 255) {
                        return "total de faixasHorario invalido: " + faixas.size();
                     }

                     if (perfis.size() > 64) {
                        return "total de perfil invalido:" + perfis.size();
                     }

                     // Sizes: a 48-byte header, the holiday bytes, 12 bytes per profile (4 of
                     // validity and 8 range slots), 5 per range (start 2, end 2, days 1) and 8 per
                     // user (6 of address and 2 more). For example, 4 holiday bytes, 2 profiles, 3
                     // ranges and 10 users give inicioUsuarios = 4+48+24+15 = 91 and tamanho =
                     // 80+91 = 171.
                     int inicioUsuarios = qteFeriados + 48 + perfis.size() * 12 + faixas.size() * 5;
                     int tamanho = lista.size() * 8 + inicioUsuarios;
                     gate.listaBranca = new byte[tamanho];
                     ByteBuffer buffer = ByteBuffer.wrap(gate.listaBranca);
                     // the first 4 bytes are filled with the hash of the rest at the end
                     ((Buffer)buffer).position(4);
                     buffer.order(ByteOrder.LITTLE_ENDIAN);
                     // After the hash the header holds the holiday byte count, the profile count,
                     // the range count, the user count, the user area offset and the total size,
                     // followed by two fixed values.
                     buffer.put((byte)qteFeriados);
                     buffer.put((byte)perfis.size());
                     buffer.put((byte)faixas.size());
                     buffer.putShort((short)lista.size());
                     buffer.putShort((short)inicioUsuarios);
                     buffer.putShort((short)tamanho);
                     buffer.putShort((short)21930);
                     buffer.put((byte)12);
                     int pos = 15;
                     // Address strings have 17 characters; index 15 is the first digit of the last
                     // pair, and each step of 3 goes back over one pair and its colon.
                     byte[] keyAddress = myKey.deviceAddress.getBytes();

                     // MAC addresses are written from the last octet to the first
                     for(int n = 0; n < 6; ++n) {
                        buffer.put(this.hexPairToByte(keyAddress[pos], keyAddress[pos + 1]));
                        pos -= 3;
                     }

                     // Only the first 16 hex digits (8 bytes) of the code go into the header.
                     buffer.put(this.hexToBytes("03112101021131010411290A".substring(0, 16)));
                     buffer.put((byte)0);
                     buffer.put((byte)0);
                     int localPos = 15;
                     byte[] localAddress = this.getLocalBleAddress().getBytes();

                     for(int n = 0; n < 6; ++n) {
                        buffer.put(this.hexPairToByte(localAddress[localPos], localAddress[localPos + 1]));
                        localPos -= 3;
                     }

                     Log.i(TAG, "HVerao:" + this.horariosVerao + "Saida Aux:" + this.releAuxiliar);
                     // hexToBytes turns the 8-character horariosVerao into 4 bytes and the
                     // 10-character releAuxiliar into 5, and a zero byte then closes the 48-byte
                     // header.
                     buffer.put(this.hexToBytes(this.horariosVerao));
                     buffer.put(this.hexToBytes(this.releAuxiliar));
                     buffer.put((byte)0);
                     if (qteFeriados > 0) {
                        byte[] feriados = gate.feriados.getBytes();
                        int length = gate.feriados.length();

                        for(int n = 0; n < length; n += 4) {
                           // Each 2-digit decimal number is stored minus one, so "01" becomes 0
                           // and "12" becomes 11; a "00" wraps to 255 through & 255.
                           buffer.put((byte)(this.hexDigitValue(feriados[n]) * 10 + this.hexDigitValue(feriados[n + 1]) - 1 & 255));
                           buffer.put((byte)(this.hexDigitValue(feriados[n + 2]) * 10 + this.hexDigitValue(feriados[n + 3]) - 1 & 255));
                        }
                     }

                     Enumeration perfisEnum = perfis.elements();

                     while(perfisEnum.hasMoreElements()) {
                        Perfil perfil = (Perfil)perfisEnum.nextElement();
                        // validity is six decimal digits read as three pairs. The first two pairs
                        // are stored minus one, and the third is written as a little-endian short
                        // plus 2000; for example "150625" gives 14, 5 and 2025 (E9 07).
                        byte[] data = perfil.validity.getBytes();
                        buffer.put((byte)(this.decimalPairToByte(data[0], data[1]) - 1));
                        buffer.put((byte)(this.decimalPairToByte(data[2], data[3]) - 1));
                        buffer.putShort((short)((this.decimalPairToByte(data[4], data[5]) & 255) + 2000));
                        StringBuffer log = new StringBuffer();
                        log.append(perfil);
                        log.append(" faixas:");
                        Vector faixasPerfil = perfil.faixas;

                        // Every profile gets exactly 8 range slots, each holding a range's table
                        // index or 0xFF when unused; ranges beyond the eighth are not written.
                        for(int n = 0; n < 8; ++n) {
                           if (faixasPerfil.size() > n) {
                              buffer.put((byte)((FaixaHorario)faixasPerfil.elementAt(n)).pos);
                              log.append(((FaixaHorario)faixasPerfil.elementAt(n)).pos + " ");
                           } else {
                              buffer.put((byte)-1);
                           }
                        }

                        Log.d(TAG, log.toString());
                     }

                     Enumeration faixasEnum = faixas.elements();

                     while(faixasEnum.hasMoreElements()) {
                        FaixaHorario faixa = (FaixaHorario)faixasEnum.nextElement();
                        // The joined text must have at least 16 characters: 4 start digits, 4 end
                        // digits and 8 day flags.
                        byte[] texto = (faixa.startTime + faixa.endTime + faixa.weekDays).getBytes();
                        // Each time is two decimal pairs packed high byte first, so "0830" gives
                        // 0x081E, which putShort writes little-endian as 1E 08.
                        int inicio = this.decimalPairToByte(texto[0], texto[1]) << 8 | this.decimalPairToByte(texto[2], texto[3]);
                        int fim = this.decimalPairToByte(texto[4], texto[5]) << 8 | this.decimalPairToByte(texto[6], texto[7]);
                        buffer.putShort((short)inicio);
                        buffer.putShort((short)fim);
                        byte dias = 0;
                        // Any day flag other than '0' sets a bit: the first flag sets bit 7 (0x80)
                        // and the next seven set bits 0 to 6, so the flags "01111100" give 0x1F.
                        if (texto[8] != '0') {
                           dias = Byte.MIN_VALUE;
                        }

                        if (texto[9] != '0') {
                           dias = (byte)(dias | 1);
                        }

                        if (texto[10] != '0') {
                           dias = (byte)(dias | 2);
                        }

                        if (texto[11] != '0') {
                           dias = (byte)(dias | 4);
                        }

                        if (texto[12] != '0') {
                           dias = (byte)(dias | 8);
                        }

                        if (texto[13] != '0') {
                           dias = (byte)(dias | 16);
                        }

                        if (texto[14] != '0') {
                           dias = (byte)(dias | 32);
                        }

                        if (texto[15] != '0') {
                           dias = (byte)(dias | 64);
                        }

                        buffer.put(dias);
                        Log.d(TAG, faixa + "    " + faixa.startTime + "  às  " + faixa.endTime + "  " + faixa.weekDays + " = " + String.format("%02X", dias));
                     }

                     // A second pass over the sorted users writes one 8-byte entry per user.
                     usuarios = lista.elements();

                     while(usuarios.hasMoreElements()) {
                        BleDevice usuario = (BleDevice)usuarios.nextElement();
                        Log.d(TAG, "Na lista," + usuario + " perfil[" + usuario.perfil.pos + "],  " + usuario.perfil.description);
                        byte[] userAddress = usuario.deviceAddress.getBytes();
                        if (!BluetoothAdapter.checkBluetoothAddress(usuario.deviceAddress)) {
                           return "Id do user Ble invalido:" + usuario.deviceAddress;
                        }

                        StringBuilder builder = new StringBuilder();

                        // Same reversed octet order as the header addresses, followed by two
                        // bytes: the permission type and the profile index, or 00 FF for blocked
                        // users and FF FF for open-to-all users.
                        for(int n = 15; n >= 0; n -= 3) {
                           byte octeto = this.hexPairToByte(userAddress[n], userAddress[n + 1]);
                           buffer.put(octeto);
                           builder.append(String.format("%02X ", octeto));
                        }

                        if (usuario.perfil.description.equalsIgnoreCase("BLOQUEADO")) {
                           buffer.put((byte)0);
                           buffer.put((byte)-1);
                        } else if (usuario.perfil.description.equalsIgnoreCase("PERFIL_LIBERADO_GERAL")) {
                           buffer.put((byte)-1);
                           buffer.put((byte)-1);
                        } else {
                           buffer.put(usuario.perfil.tipoPermissao);
                           buffer.put((byte)usuario.perfil.pos);
                        }
                     }

                     // Computes h = h*31 + b over bytes 4 onward, with each byte taken as 0 to
                     // 255. The buffer is little-endian, so the hash lands little-endian in bytes
                     // 0 to 3; processCharacteristic compares these four bytes with bytes of the
                     // gate's status replies to decide whether the list must be sent.
                     int hash = 0;
                     int length = gate.listaBranca.length;

                     for(int n = 4; n < length; ++n) {
                        hash = hash * 31 + (gate.listaBranca[n] & 255);
                     }

                     // remaining is read before rewinding, and a non-zero value means the computed
                     // size and the bytes written disagree, which is returned as an error.
                     int remaining = buffer.remaining();
                     ((Buffer)buffer).position(0);
                     buffer.putInt(hash);
                     if (remaining > 0) {
                        return remaining + " = lista.remaining() > 0 ";
                     }

                     Log.i(TAG, "White list " + length + "  bytes");
                     return null;
                  }

                  return "Sem codigoAutorizacao";
               }

               return "Erro no string feedBackCRB ? 03112101021131010411290A";
            }

            return "size horariosVerao != 8";
         }
      }

      return "Portão inexistente?:" + portao;
   }

   public String getLocalBleAddress() {
      return this.bleAdapter.getAddress();
   }

   /**
    * Sends a command to one gate, or to any authorized gate when device is null. The 6-byte
    * command holds only comando when hora is null; otherwise it holds comando, valor as a
    * little-endian short, and the 4-digit hora packed as two decimal bytes. A connected,
    * authorized and idle gate gets it at once through enviarAcionamento. Otherwise the bytes are
    * parked, retryCount is set to 16, a scan starts and a connect attempt is posted 2 s later.
    * Returns OK, a checkBleState error, or SEM_AUTORIZACAO.
    */
   public int tentaAcionarPortao(BleDevice device, int comando, int valor, String hora) {
      // Checked before the device is looked up. An unknown device is added to meusBLEs and checked
      // again, because the first check gives SEM_CADASTRO for it.
      int resultado = this.checkBleState(device, true);
      if (device == null) {
         if (resultado == BLUETOOTH_OFF) {
            return resultado;
         }
      } else if (this.meusBLEs.containsKey(device.deviceAddress)) {
         // The registered instance is used, so its connection state and GATT are kept.
         device = this.meusBLEs.get(device.deviceAddress);
      } else {
         this.meusBLEs.put(device.deviceAddress, device);
         resultado = this.checkBleState(device, true);
      }

      if (resultado != OK) {
         Log.e(TAG, "Erro tentaAcionarPortao.....................: " + resultado);
      } else {
         this.acionando = false;
         byte[] acionamento = new byte[6];
         if (comando != -1) {
            if (hora == null) {
               acionamento[0] = (byte)comando;
            } else {
               ByteBuffer buffer = ByteBuffer.wrap(acionamento);
               buffer.order(ByteOrder.LITTLE_ENDIAN);
               buffer.put((byte)comando);
               buffer.putShort((short)valor);
               byte[] horaBytes = hora.getBytes();
               byte alto = this.decimalPairToByte(horaBytes[0], horaBytes[1]);
               byte baixo = this.decimalPairToByte(horaBytes[2], horaBytes[3]);
               // hora "0930" packs to (9 << 8) | 30 = 0x091E, stored as 1E 09, and the sixth byte
               // stays 0.
               buffer.putShort((short)(alto << 8 | baixo));
            }
         }

         this.bleConectado = null;
         BleDevice gate;
         if (device == null) {
            this.acionando = true;
            this.pendingAcionamento = acionamento;
            // When a retry is already under way and a gate is known, that gate is reconnected
            // directly instead of searching again.
            if (retryCount > 0) {
               retryCount = 16;
               if (this.currentGateAddress != null) {
                  this.connectGate(this.currentGateAddress);
                  this.sendExtraBroadcast(GalnoRa.ExtraData.CONECTANDO.name(), ACTION_STATUS_CONEXAO_PORTAO, this.currentGateAddress);
                  return OK;
               }
            }

            Enumeration devices = this.meusBLEs.elements();

            while(devices.hasMoreElements()) {
               gate = (BleDevice)devices.nextElement();
               // Every connected, authorized gate gets the command parked in acionarPortao, but
               // only one with no download or list upload running is sent it now.
               if (gate.isPortao && gate.isAutorizado() && gate.state.equalsIgnoreCase("Conectado")) {
                  gate.timeoutDesconectar = 10;
                  Log.d(TAG, "Sending to Gate " + gate + " " + gate.autorizado + "  " + gate.comEventos + "  " + gate.enviandoLista);
                  gate.acionarPortao = this.pendingAcionamento;
                  if (gate.autorizado && !gate.comEventos && !gate.enviandoLista) {
                     this.enviarAcionamento(gate);
                     this.sendExtraBroadcast(GalnoRa.ExtraData.ACIONANDO.name(), ACTION_STATUS_CONEXAO_PORTAO, gate.deviceAddress);
                     return OK;
                  }
               }
            }

            Log.i(TAG, "Scan para tentar acionar qualquer portao......");
            // No connected gate could take the command, so a search starts with the full retry
            // budget, and currentGateAddress is tried after 2 s.
            retryCount = 16;
            this.startScan();
            if (this.currentGateAddress != null) {
               gate = this.meusBLEs.get(this.currentGateAddress);
               gate.tentouConectar = false;
               this.handler.postDelayed(new GateConnectTask(this, gate), 2000L);
            }

            return OK;
         }

         // isAutorizadoSecundario is enough to park the command, but only isAutorizado sends it at
         // once to a connected gate.
         if (!device.isAutorizado() && !device.isAutorizadoSecundario()) {
            Log.e(TAG, "Sem autorização para acionamento de portão");
            this.sendExtraBroadcast(GalnoRa.ExtraData.SEM_AUTORIZACAO.name(), ACTION_STATUS_CONEXAO_PORTAO, null);
            resultado = SEM_AUTORIZACAO;
         } else {
            this.pendingAcionamento = null;
            device.acionarPortao = acionamento;
            this.currentGateAddress = device.deviceAddress;
            // comAcionamento makes the next 17-byte status reply report the command result through
            // processAcionamentoResult.
            if (device.isAutorizado() && device.state.equalsIgnoreCase("Conectado")) {
               device.timeoutDesconectar = 10;
               device.comAcionamento = true;
               Log.d(TAG, "vai acionar portao conectado");
               if (device.autorizado && !device.comEventos && !device.enviandoLista) this.enviarAcionamento(device);
               this.sendExtraBroadcast(GalnoRa.ExtraData.ACIONANDO.name(), ACTION_STATUS_CONEXAO_PORTAO, device.deviceAddress);
               resultado = OK;
            } else {
               if (!this.acionando) {
                  Log.i(TAG, "Scan to  " + device);
               } else {
                  Log.i(TAG, "Scan para tentar acionar qualquer portao......");
               }

               retryCount = 16;
               this.scanList.clear();
               this.startScan();
               this.currentGateAddress = device.deviceAddress;
               device.tentouConectar = false;
               this.handler.postDelayed(new ConnectingStatusTask(this, device), 2000L);
               resultado = OK;
            }
         }
      }

      return resultado;
   }

   /**
    * While a scan is still marked running, delay is positive and closing is not set,
    * ResetStateTask is posted to run after delay ms. Otherwise the scan is stopped and one retry
    * is used up. At zero the parked command is removed from every gate and TIMEOUT is broadcast
    * for currentGateAddress; above zero, RestartScanTask runs after 2 s.
    */
   void scheduleScanStop(int delay) {
      if (this.bleAdapter.isEnabled() && (this.isScanning || this.bleAdapter.isDiscovering()) && delay > 0 && !this.closing) {
         this.handler.postDelayed(new ResetStateTask(this), delay);
      } else {
         if (!this.listaLimpa) {
            this.scanList.clear();
         }

         if (this.isScanning) {
            this.isScanning = false;
            this.bleAdapter.stopLeScan(this.scanCallback);
         }

         if (!this.closing && retryCount > 0) {
            --retryCount;
            if (retryCount == 0) {
               this.acionando = false;
               this.pendingAcionamento = null;
               this.listaLimpa = false;
               Log.i(TAG, "Timeout qq Gate");
               this.sendExtraBroadcast(GalnoRa.ExtraData.TIMEOUT.name(), ACTION_STATUS_CONEXAO_PORTAO, this.currentGateAddress);
               Enumeration devices = this.meusBLEs.elements();

               while(devices.hasMoreElements()) {
                  BleDevice device = (BleDevice)devices.nextElement();
                  if (device.isPortao) {
                     device.acionarPortao = null;
                  }
               }
            } else if (retryCount > 0) {
               Log.i(TAG, "Scan Pause...");
               this.handler.postDelayed(new RestartScanTask(this), 2000L);
            } else {
               Log.i(TAG, "Scan End...");
            }
         }
      }

   }

   /**
    * Broadcasts PROCURANDO and starts the scan on the main thread through ScanRestarter.
    */
   final void startScan() {
      this.sendExtraBroadcast(GalnoRa.ExtraData.PROCURANDO.name(), ACTION_STATUS_CONEXAO_PORTAO, null);
      this.handler.post(new ScanRestarter(this));
   }

   /**
    * Writes the parked command to the gate's Status characteristic. Once the write is queued, the
    * command is cleared so it is not sent twice, and a status read is scheduled to pick up the
    * result; if queueing fails, the command stays parked.
    */
   private void enviarAcionamento(BleDevice device) {
      if (this.writeStatus(device.acionarPortao, device)) {
         device.acionarPortao = null;
         Log.i(TAG, "sending to gate " + device.deviceAddress);
         device.timeoutDesconectar = 10;
         this.scheduleStatusRead(device);
      } else {
         Log.e(TAG, "Refused for gate" + device.deviceAddress);
      }

   }

   /**
    * setPackage limits delivery to this app's receivers, and the extra carries the device address.
    */
   void sendBroadcast(String action, String address) {
      Intent intent = new Intent(action);
      intent.setPackage(this.context.getPackageName());
      intent.putExtra(DEVICE_ADDRESS, address);
      this.context.sendBroadcast(intent);
   }

   /**
    * Dispatches one received value by the lookup description of its characteristic. Battery
    * notifications from the key carry the level and a button code; Tx Power and Device Name update
    * the device; Read Flash blocks feed the event download. Gate Status replies are told apart by
    * length: 17 for status, 18 for list check, 2 for refusal and 14 for confirmation. Empty values
    * go through no branch, and at the end the accumulated lastStatusMessage is logged in test
    * mode.
    */
   void processCharacteristic(BluetoothGattCharacteristic characteristic, BleDevice device) {
      String address = device.deviceAddress;
      byte[] value = characteristic.getValue();
      StringBuilder hex = this.bytesToHex(value);
      String hexValue = hex.toString();
      this.lastStatusMessage = null;
      if (value != null && value.length > 0) {
         String descricao = BleAttr.lookup(characteristic.getUuid().toString(), false);
         if (descricao.indexOf(BleAttr.BATTERY_LEVEL_VALUE) != -1) {
            if (value.length > 1) {
               // Byte 0 is the battery level in percent, and the optional byte 1 is the button
               // code.
               device.tecla = value[1] & 255;
            }

            device.nivelBateria = value[0] & 255;
            this.sendBroadcast(ACTION_CRB_NEW_RSSI, device.deviceAddress);
            boolean recente = true;
            int tecla = device.tecla;
            // Low battery is reported only for the user's key, only for levels 6 to 29, and at
            // most once per calendar day as tracked by lastBatteryDate; 20% reported twice on the
            // same day broadcasts once.
            if (myKey != null && myKey.deviceAddress.equalsIgnoreCase(address) && device.nivelBateria < 30 && device.nivelBateria > 5) {
               String hoje = this.dateFormat.format(Calendar.getInstance().getTime()).substring(0, 10);
               Log.e(TAG, hoje + " info Bat low???" + device.nivelBateria);
               if (!this.lastBatteryDate.equalsIgnoreCase(hoje)) {
                  this.lastBatteryDate = hoje;
                  this.sendBroadcast(ACTION_MYCRB_LOWBAT, address);
               }
            }

            // recente becomes false when more than 4 s have passed since lastRssiTime, and buttons
            // 2 and 3 send a gate command only in that case.
            if (System.currentTimeMillis() - this.lastRssiTime > 4000L) {
               recente = false;
            }

            int contador = device.contador;
            device.contador = contador + 1;
            this.lastStatusMessage = contador + "  " + BleAttr.BATTERY_LEVEL_VALUE + ":" + device.nivelBateria + "%   teclas:" + device.tecla;
            if (tecla > 0) {
               // Button codes: 1 sends a panic broadcast, 2 sends gate command 1, 3 sends gate
               // command 2, and 4 or above sends a find-phone broadcast plus key output 8. Codes 1
               // and 4 or above return before the final test-mode log.
               switch(tecla) {
               case 0:
                  break;
               case 1:
                  this.sendBroadcast(ACTION_PANICO, address);
                  device.comm = "Panico acionado";
                  return;
               case 2:
                  // acionarPedido is set only when the command was accepted for sending, so that
                  // processAcionamentoResult signals the outcome on the key.
                  if (recente || this.tentaAcionarPortao(null, 1, 0, null) != OK) {
                     break;
                  }

                  this.acionarPedido = true;
                  break;
               case 3:
                  if (!recente) {
                     int resultado = this.tentaAcionarPortao(null, 2, 0, null);
                     if (resultado == OK) {
                        this.acionarPedido = true;
                     }
                  }
                  break;
               default:
                  this.sendBroadcast(ACTION_FIND_CELL_PHONE, address);
                  device.comm = "Find Cell acionado";
                  this.acionaOutputCRB(8);
                  return;
               }
            }
         } else if (descricao.indexOf(BleAttr.TX_POWER_LEVEL_VALUE) != -1) {
            // value[0] is taken as a signed byte, so 0xFC shows as -4 dBm.
            this.lastStatusMessage = BleAttr.TX_POWER_LEVEL_VALUE + ":" + value[0] + " dBm";
            device.dadoTxpower = value[0] + " dBm";
         } else if (descricao.indexOf(BleAttr.DEVICE_NAME_VALUE) != -1) {
            device.deviceName = new String(value);
            this.lastStatusMessage = BleAttr.DEVICE_NAME_VALUE + ":" + device.deviceName;
            this.sendBroadcast(ACTION_NOVO_DEVICE_NAME, address);
         } else if (descricao.indexOf("Read Flash") != -1) {
            // Handled only while a download is running; a Read Flash value at any other time is
            // ignored.
            if (device.descarregandoRegistros) {
               device.timeoutDesconectar = 10;
               int endAtual = this.readLittleEndianShort(value, 0);
               // Each block is 18 bytes: a little-endian flash address, which must equal
               // proximoEndRdFlash, followed by 16 data bytes, which must fit in the 1024-byte
               // descarga buffer. Any mismatch ends the download.
               if (device.proximoEndRdFlash == endAtual && value.length == 18 && device.posDescarga + 16 <= device.descarga.length) {
                  System.arraycopy(value, 2, device.descarga, device.posDescarga, 16);
                  if (device.debugLista > 0) {
                     byte[] bloco = new byte[8];
                     System.arraycopy(value, 2, bloco, 0, 8);
                     String linha = Integer.toHexString(endAtual) + ": " + this.bytesToHex(bloco).toString();
                     System.arraycopy(value, 10, bloco, 0, 8);
                     Log.d(TAG, linha + "   " + this.bytesToHex(bloco).toString());
                  }

                  ++device.qteBlocos;
                  boolean fimLeitura = false;
                  // Addresses advance by 16 and wrap from 0x8000 back to
                  // inicioBufferRegistrosFlash, which is taken from an 18-byte status reply.
                  device.proximoEndRdFlash += 16;
                  if (device.proximoEndRdFlash >= 32768) {
                     device.proximoEndRdFlash = device.inicioBufferRegistrosFlash;
                  }

                  // Detects passing the end of the records. In a linear range (inicio <= fim), any
                  // address beyond fim ends reading; in a wrapped range, that holds only after the
                  // wrap (address below inicio). At the end, only 8 of the last 16 bytes are kept
                  // and the address is set to fimRegistros. For example, inicio 0x0800, fim 0x0838
                  // and next 0x0840 keep 8 bytes and stop at 0x0838.
                  if ((device.inicioRegistros <= device.fimRegistros || device.inicioRegistros > device.fimRegistros && device.proximoEndRdFlash < device.inicioRegistros) && device.proximoEndRdFlash > device.fimRegistros) {
                     device.posDescarga += 8;
                     device.proximoEndRdFlash = device.fimRegistros;
                     fimLeitura = true;
                  }

                  if (!fimLeitura) {
                     device.posDescarga += 16;
                     // After 16 blocks (256 bytes), a batch also ends when the address reaches a
                     // 256-byte boundary, or when its low byte is 8, in which case it is rounded
                     // down to a multiple of 16 (0x0908 becomes 0x0900). eventosProcessados then
                     // confirms up to that address.
                     if (device.qteBlocos >= 16) {
                        if ((device.proximoEndRdFlash & 255) == 0) {
                           fimLeitura = true;
                        } else if ((device.proximoEndRdFlash & 255) == 8) {
                           fimLeitura = true;
                           device.proximoEndRdFlash &= 0xfff0;
                        }
                     }
                  }

                  // A batch also ends when the address lands exactly on fimRegistros.
                  if (fimLeitura || device.proximoEndRdFlash == device.fimRegistros) {
                     boolean comData = false;
                     GregorianCalendar calendar = null;
                     int qteEventos = 0;
                     StringBuilder builder = new StringBuilder(6);
                     byte[] userAddress = new byte[6];

                     // 8-byte records: 0x7F sets the date, others are events of that date
                     for(int pos = 0; pos < device.posDescarga; pos += 8) {
                        // Records whose first byte is 0xFF are empty and skipped, and events that
                        // come before the first date record are dropped.
                        if (device.descarga[pos] != -1) {
                           if (device.descarga[pos] == 127) {
                              // Date record bytes: 1 second, 2 minute, 3 hour, 4 day minus one, 5
                              // zero-based month, 6 and 7 the year as a little-endian short.
                              int ano = this.readLittleEndianShort(device.descarga, pos + 6);

                              try {
                                 calendar = new GregorianCalendar(ano, device.descarga[pos + 5], device.descarga[pos + 4] + 1, device.descarga[pos + 3], device.descarga[pos + 2], device.descarga[pos + 1]);
                                 comData = true;
                              } catch (Exception e) {
                                 Log.e(TAG, "Data de registro invalida....");
                              }
                           } else if (comData) {
                              ++qteEventos;
                              // qteRegs counts down once per event, and eventosProcessados reports
                              // the remaining count to the gate.
                              if (device.qteRegs > 0) {
                                 --device.qteRegs;
                                 --device.cpy_qteRegs;
                              }

                              // Event record bytes: 0 the event code, 1 the minute, 2 to 7 the
                              // user address in reverse order.
                              System.arraycopy(device.descarga, pos + 2, userAddress, 0, 6);
                              builder.setLength(0);

                              // The reversed bytes become a colon-separated address: FF EE DD CC
                              // BB AA gives AA:BB:CC:DD:EE:FF once the trailing colon is cut.
                              for(int n = 5; n >= 0; --n) {
                                 builder.append(String.format("%02X:", userAddress[n]));
                              }

                              String mac = builder.toString();
                              String usuario = mac.substring(0, mac.length() - 1);
                              // The event's minute replaces the minute of the last date record, so
                              // each event is stamped within that date's hour.
                              calendar.set(Calendar.MINUTE, device.descarga[pos + 1]);
                              String momento = this.dateFormat.format(calendar.getTime());
                              // Codes that map to NULO are logged and not stored.
                              Evento.Tipo evento = Evento.getEvento(device.descarga[pos] & 255);
                              if (evento != Evento.Tipo.NULO) {
                                 device.eventos.add(new Evento(momento, evento, usuario));
                                 if (device.debugLista > 0) {
                                    Log.d(TAG, " Evento:" + evento.name() + "  " + momento + "  " + usuario);
                                 }
                              } else {
                                 Log.e(TAG, "Evento fora da tabela???" + Integer.toHexString(device.descarga[pos] & 255) + " " + momento + "  " + usuario);
                              }
                           }
                        }
                     }

                     device.descarregandoRegistros = false;
                     // The whitelist upload is tried right after the download, before the events
                     // are handed on.
                     if (this.sendListaBranca(device)) {
                        device.timeoutDesconectar = 10;
                     }

                     // With no usable events the gate is confirmed at once. Otherwise comEventos
                     // stays set, which holds back commands to this gate until eventosProcessados
                     // clears it, and ACTION_NOVOS_EVENTOS is broadcast.
                     if (device.eventos.size() <= 0) {
                        Log.e(TAG, "Descarga sem eventos?");
                        this.eventosProcessados(device);
                        return;
                     }

                     device.comEventos = true;
                     if (device.debugLista > 0) {
                        this.lastStatusMessage = null;
                        device.inicioRegistros = device.proximoEndRdFlash;
                     }

                     this.sendBroadcast(ACTION_NOVOS_EVENTOS, address);
                     this.lastStatusMessage = qteEventos + " Eventos recebidos de portão";
                  } else {
                     // Reading is not finished, so the next block is queued.
                     device.timeoutDesconectar = 10;
                     this.readFlash(device);
                  }
               } else {
                  device.descarregandoRegistros = false;
                  Log.e(TAG, "?????? proximoEndRdFlash=" + device.proximoEndRdFlash + "  addAtual=" + endAtual + "   len=" + value.length + "  " + device.posDescarga + "  " + device.descarga.length + " Houve quebra de sequencia em descarga de registros," + device);
               }

               // While the download goes on, the final test-mode log is skipped.
               if (device.descarregandoRegistros) {
                  return;
               }
            }
         } else {
            if (descricao.indexOf("Status") == -1) {
               Log.e(TAG, " Descritor nao esperado:" + descricao);
               return;
            }

            // 17-byte reply: bytes 0 and 1 are the pending record count, 2 and 3 the record start,
            // 4 and 5 the record end, 6 to 9 the gate's list hash, 10 and 11 the list size, 12 and
            // 13 the maximum list size, and 15 the last command result. Getting it marks the gate
            // authorized.
            if (value.length == 17) {
               device.autorizado = true;
               device.qteRegs = this.readLittleEndianShort(value, 0);
               device.cpy_qteRegs = this.readLittleEndianShort(value, 0);
               int maxLista = this.readLittleEndianShort(value, 12);
               device.inicioRegistros = this.readLittleEndianShort(value, 2);
               device.fimRegistros = this.readLittleEndianShort(value, 4);
               byte acionamento = value[15];
               Evento.Tipo evento = Evento.getEvento(acionamento);
               this.bleConectado = device;
               if (device.debugLista > 0) {
                  this.lastStatusMessage = "Status: qte_regs=" + device.qteRegs + " inic_armaze=" + Integer.toHexString(device.inicioRegistros) + " fim_armaze=" + Integer.toHexString(device.fimRegistros) + " hashLista=" + hexValue.substring(18, 30) + " sizeLista=" + this.readLittleEndianShort(value, 10) + " MaxLista=" + maxLista;
                  Log.e(TAG, this.lastStatusMessage);
                  if (device.debugLista == 3) {
                     this.lastStatusMessage = null;
                     this.sendExtraBroadcast(GalnoRa.ExtraData.EVENTOS_EM_RX.name(), ACTION_STATUS_CONEXAO_PORTAO, address);
                  }
               }

               // comAcionamento is cleared after this, whether or not a result byte was present.
               if (device.comAcionamento) {
                  if (acionamento > 0) {
                     this.processAcionamentoResult(acionamento, device);
                  } else {
                     Log.i(TAG, "Sem Acionamento????");
                  }
               }

               device.comAcionamento = false;
               // A maxLista of 0 leads to another status read and then to the disconnect below.
               if (maxLista == 0) {
                  this.scheduleStatusRead(device);
               }

               if (device.isAutorizado() && maxLista != 0) {
                  // Test modes 1 and 2 go to testeArmazenamento instead of the normal list and
                  // download flow.
                  if (device.debugLista != 1 && device.debugLista != 2) {
                     if (device.listaBranca != null) {
                        // The list is resent when the gate reports PORTAO_SEM_CONFIGURACAO or when
                        // its hash bytes differ from listaBranca[0..3]. If the gate's maximum is
                        // below the prepared user count, nothing is sent and MAX_LISTA_EXCEDIDO is
                        // broadcast.
                        if (evento.equals(Evento.Tipo.PORTAO_SEM_CONFIGURACAO) || value[6] != device.listaBranca[0] || value[7] != device.listaBranca[1] || value[8] != device.listaBranca[2] || value[9] != device.listaBranca[3]) {
                           if (device.maximoLista > maxLista) {
                              Log.e(TAG, "Autorização aceita, envio de lista rejeitado, maximoLista=" + maxLista + " < lista preparada=" + device.maximoLista);
                              this.sendExtraBroadcast(GalnoRa.ExtraData.MAX_LISTA_EXCEDIDO.name(), ACTION_STATUS_CONEXAO_PORTAO, device.deviceAddress);
                              return;
                           }

                           device.listaAtualizada = false;
                           device.listaEnviada = false;
                           Log.e(TAG, "Autorização aceita. Lista desatualizada!!");
                        } else {
                           Log.i(TAG, device.comAcionamento + "Autorização aceita, lista branca correta");
                           // In normal mode a current list with no pending records disconnects the
                           // gate, and the checks below still run.
                           if (device.debugLista == 0 && device.qteRegs == 0) {
                              this.disconnect(device);
                           }
                        }
                     } else {
                        Log.e(TAG, "Autorização aceita,sem lista branca para enviar??");
                        if (device.debugLista == 0 && device.qteRegs == 0) {
                           this.disconnect(device);
                        }
                     }

                     // A record start of 0 is treated as an unconfigured gate: the list is sent
                     // and no download is started.
                     if (device.inicioRegistros == 0) {
                        this.sendExtraBroadcast(GalnoRa.ExtraData.PORTAO_SEM_CONFIGURACAO.name(), ACTION_STATUS_CONEXAO_PORTAO, device.deviceAddress);
                        this.sendListaBranca(device);
                        return;
                     }

                     if (device.qteRegs > 0 && this.descargaAutomatica) {
                        this.startDescarga(device);
                        return;
                     }

                     // In test mode, status polling continues when there is no list to send.
                     if (!this.sendListaBranca(device) && device.debugLista > 0) {
                        this.scheduleStatusRead(device);
                     }

                     return;
                  }

                  this.testeArmazenamento(device);
                  return;
               }

               this.disconnect(device);
               Log.i(TAG, "Esse celular não gerencia esse portão");
               return;
            }

            // 18-byte reply after a list upload: bytes 0 to 3 are the gate's list hash, 4 and 5
            // the list size, 6 and 7 the maximum, 8 the battery, 9 to 15 the gate clock, and 17 is
            // non-zero on success. The list size rounded up to a multiple of 2048 gives the record
            // area start; size 3000 gives (3000+2047) & 0xF800 = 4096.
            if (value.length == 18) {
               int sizeLista = this.readLittleEndianShort(value, 4);
               device.inicioBufferRegistrosFlash = sizeLista + 2047 & 0xf800;
               this.lastStatusMessage = value[12] + 1 + "." + (value[13] + 1) + "." + (this.readLittleEndianShort(value, 14) - 2000) + " " + value[11] + ":" + value[10] + ":" + value[9] + " hashLista=" + hexValue.substring(0, 12) + " sizeLista=" + sizeLista + " MaxLista=" + this.readLittleEndianShort(value, 6) + " Bateria=" + value[8];
               // With no command in progress, the gate is disconnected before the result is
               // examined.
               if (!device.comAcionamento) {
                  this.disconnect(device);
               }

               // Success needs a non-zero byte 17 and the first four bytes equal to the local
               // hash, after which listaAtualizada stops further uploads.
               if (value[17] != 0 && value[0] == device.listaBranca[0] && value[1] == device.listaBranca[1] && value[2] == device.listaBranca[2] && value[3] == device.listaBranca[3]) {
                  Log.d(TAG, "Lista atualizada ok:" + this.lastStatusMessage);
                  device.listaAtualizada = true;
                  this.sendExtraBroadcast(GalnoRa.ExtraData.LISTA_ENVIADA.name(), ACTION_STATUS_CONEXAO_PORTAO, address);
                  return;
               }

               this.lastStatusMessage = "Não foi possivel atualizar a lista:" + this.lastStatusMessage;
               this.sendExtraBroadcast(GalnoRa.ExtraData.LISTA_ERRO.name(), ACTION_STATUS_CONEXAO_PORTAO, address);
            } else if (value.length == 2) {
               // A 2-byte reply is a refusal. Its reason is the name at index value[0] & 7,
               // broadcast as the extra, and the gate is then disconnected and marked
               // unauthorized.
               String status = STATUS_CONEXAO_PORTAO[value[0] & 7];
               Log.e(TAG, "Autorização de comunicaço com portão negada:" + status);
               this.sendExtraBroadcast(status, ACTION_STATUS_CONEXAO_PORTAO, address);
               device.comm = "Autorização recusada: " + status;
               this.disconnect(device);
               device.autorizado = false;
               return;
            } else {
               // A 14-byte reply confirms a time or command write: bytes 0 to 6 are the gate
               // clock, 7 and 8 the record count, 9 to 12 the record start and end, and 13 a
               // command result when non-zero.
               if (value.length != 14) {
                  hex = this.bytesToHex(value);
                  Log.e(TAG, value.length + " Status nao esperado:" + hex.toString());
                  return;
               }

               if (value[13] != 0) {
                  this.processAcionamentoResult(value[13], device);
               }

               device.qteRegs = this.readLittleEndianShort(value, 7);
               device.cpy_qteRegs = this.readLittleEndianShort(value, 7);
               device.inicioRegistros = this.readLittleEndianShort(value, 9);
               device.fimRegistros = this.readLittleEndianShort(value, 11);
               this.lastStatusMessage = value[3] + 1 + "." + (value[4] + 1) + "." + (this.readLittleEndianShort(value, 5) - 2000) + " " + value[2] + ":" + value[1] + ":" + value[0] + " qte_regs=" + device.qteRegs + " inic_armaze=" + Integer.toHexString(device.inicioRegistros) + " fim_armaze=" + Integer.toHexString(device.fimRegistros);
               String confirmacao = "Confirmaçao:" + this.lastStatusMessage;
               // Pending records restart the download when it is automatic; with no records, the
               // gate is disconnected if no list upload starts.
               if (device.qteRegs > 0) {
                  Log.i(TAG, "ainda tem eventos para descarregar......" + device.qteRegs);
                  if (this.descargaAutomatica) {
                     this.startDescarga(device);
                  }
               } else if (!this.sendListaBranca(device)) {
                  this.disconnect(device);
               }

               // In test mode every confirmation is reported as LISTA_ENVIADA.
               if (device.debugLista != 0) {
                  Log.i(TAG, confirmacao);
                  this.sendExtraBroadcast(GalnoRa.ExtraData.LISTA_ENVIADA.name(), ACTION_STATUS_CONEXAO_PORTAO, address);
                  return;
               }
            }
         }
      }

      if (device.debugLista > 0 && this.lastStatusMessage != null) {
         Log.d(TAG, this.lastStatusMessage);
      }

   }

   /**
    * Codes of 90 and above, PORTAO_SEM_AC and PORTAO_SEM_CONFIGURACAO count as refused
    * (ACESSO_NEGADO), and everything else as accepted. When the command came from a key button and
    * panic is off, the key gets output 4 for a refusal or output 3 for acceptance. acionarPedido
    * is always cleared.
    */
   private void processAcionamentoResult(int resultado, BleDevice device) {
      Evento.Tipo evento = Evento.getEvento(resultado);
      if (resultado >= 90 || evento.equals(Evento.Tipo.PORTAO_SEM_AC) || evento.equals(Evento.Tipo.PORTAO_SEM_CONFIGURACAO)) {
         this.sendExtraBroadcast(GalnoRa.ExtraData.ACESSO_NEGADO.name(), ACTION_STATUS_CONEXAO_PORTAO, device.deviceAddress);
         Log.e(TAG, "Acionamento negado:" + evento.name() + "  " + resultado);
         if (this.acionarPedido && !myKey.panicOn) {
            this.acionaOutputCRB(4);
         }
      } else {
         this.sendExtraBroadcast(GalnoRa.ExtraData.ACESSO_ACEITO.name(), ACTION_STATUS_CONEXAO_PORTAO, device.deviceAddress);
         Log.i(TAG, "Acionamento aceito:" + evento.name());
         if (this.acionarPedido && !myKey.panicOn) {
            this.acionaOutputCRB(3);
         }
      }

      this.acionarPedido = false;
   }

   /**
    * Sent as an ordered broadcast limited to this package. lastStatusMessage is attached as
    * EXTRA_DATA_TESTES only for a device in test mode, found by randomID.
    */
   void sendExtraBroadcast(String extra, String action, String address) {
      Intent intent = new Intent(action);
      intent.setPackage(this.context.getPackageName());
      intent.putExtra(EXTRA_DATA, extra);
      intent.putExtra(DEVICE_ADDRESS, address);
      if (this.lastStatusMessage != null) {
         BleDevice device = this.getMeuBle(address);
         if (device != null && device.debugLista > 0) {
            intent.putExtra(EXTRA_DATA_TESTES, this.lastStatusMessage);
         }
      }

      this.context.sendOrderedBroadcast(intent, null);
   }

   /**
    * Starts an event download: it resets the 1024-byte buffer and the counters, writes the 2-byte
    * little-endian start address to Status and queues the first Read Flash, after which each reply
    * queues the next one through processCharacteristic. A start of 0x0A30 is written as 30 0A.
    */
   private void startDescarga(BleDevice device) {
      this.lastStatusMessage = null;
      this.sendExtraBroadcast(GalnoRa.ExtraData.EVENTOS_EM_RX.name(), ACTION_STATUS_CONEXAO_PORTAO, device.deviceAddress);
      device.timeoutDesconectar = 10;
      device.qteBlocos = 0;

      try {
         device.descarga = new byte[1024];
         device.descarregandoRegistros = true;
         device.posDescarga = 0;
         device.proximoEndRdFlash = device.inicioRegistros;
         byte[] inicio = new byte[]{(byte)(device.inicioRegistros & 255), (byte)(device.inicioRegistros >> 8 & 255)};
         boolean enviado = this.writeStatus(inicio, device);
         if (enviado) {
            this.readFlash(device);
            Log.i(TAG, "Iniciando Descarga de Registros, " + device);
         } else {
            Log.e(TAG, "Recusado inicio de  descarga de Registros, " + device);
         }
      } catch (Exception e) {
         Log.e(TAG, "Erro em iniciaEnvioLista(),  portao.inicioArmaz=" + device.inicioBufferRegistrosFlash + "  portao.inicioRegistros=" + device.inicioRegistros + "  portao.fimRegistros=" + device.fimRegistros);
      }

   }

   /**
    * Starts the upload only when the list is neither current nor already sent and is longer than
    * 16 bytes. The first Write Flash chunk is 18 bytes: two zero bytes followed by list bytes 0 to
    * 15. pntLista = 16 marks where the next chunk starts.
    */
   private boolean sendListaBranca(BleDevice device) {
      boolean iniciado = true;
      if (device.listaAtualizada || device.listaEnviada || device.listaBranca.length <= 16) {
         iniciado = false;
      }

      if (iniciado) {
         this.sendExtraBroadcast(GalnoRa.ExtraData.LISTA_EM_TX.name(), ACTION_STATUS_CONEXAO_PORTAO, device.deviceAddress);
         Log.i(TAG, "Iniciando envio de Lista");
         device.timeoutDesconectar = 10;
         device.enviandoLista = true;
         byte[] bloco = new byte[18];
         System.arraycopy(device.listaBranca, 0, bloco, 2, 16);
         device.pntLista = 16;
         this.writeFlash(bloco, device);
      }

      return iniciado;
   }

   /**
    * Any failure along the chain (unknown device, no GATT, or missing service or characteristic)
    * returns null and marks the device Desconectado, which makes processNextRequest drop that
    * device's queued requests.
    */
   BluetoothGattCharacteristic getCharacteristic(BleDevice device, String service, String characteristicUuid) {
      BluetoothGattCharacteristic characteristic;
      try {
         characteristic = this.getGattByAddress(device.deviceAddress).getService(UUID.fromString(service)).getCharacteristic(UUID.fromString(characteristicUuid));
      } catch (Exception e) {
         Log.e(TAG, "getCharacteristic(), Impossivel montar caracteristica de:" + device.deviceAddress);
         device.state = "Desconectado";
         characteristic = null;
      }

      return characteristic;
   }

   private BluetoothGatt getGattByAddress(String address) {
      BleDevice device = this.meusBLEs.get(address);
      return device != null ? device.gatt : null;
   }

   /**
    * Returns OK when the adapter is on and the device, if given, is registered, and also connected
    * when allowAny is false; a null device is accepted only with allowAny. With the adapter off,
    * the device's GATT is closed and BLUETOOTH_OFF is returned.
    */
   private int checkBleState(BleDevice device, boolean allowAny) {
      int state = SEM_CADASTRO;
      if (this.bleAdapter != null && this.bleAdapter.isEnabled()) {
         if (device == null && !allowAny) {
            Log.e(TAG, "Sem BLE para acionar");
         } else {
            if (device != null) {
               if (device.deviceAddress == null || this.meusBLEs.get(device.deviceAddress) == null) {
                  Log.e(TAG, "BLE fora da Hash ou sem deviceAddress");
                  return state;
               }

               if (!allowAny && !device.state.equalsIgnoreCase("Conectado")) {
                  return DESCONECTADO;
               }
            }

            state = OK;
         }
      } else {
         if (device != null) {
            if (device.gatt != null) {
               device.gatt.close();
            }

            device.conectando = false;
            device.gatt = null;
         }

         Log.e(TAG, "Adaptador Bluetooth desligado");
         state = BLUETOOTH_OFF;
      }

      return state;
   }

   /**
    * Needs a registered device with a non-null randomID; the connect itself runs in
    * GattConnectTask on the main thread.
    */
   void connectGate(String address) {
      if (this.bleAdapter != null && address != null && this.bleAdapter.isEnabled()) {
         BleDevice device = this.meusBLEs.get(address);
         if (device == null) {
            Log.e(TAG, "Ble não cadastrado");
         } else if (device.randomID == null) {
            Log.e(TAG, "Tem que fazer Scan para conectar");
         } else {
            this.sendExtraBroadcast(GalnoRa.ExtraData.CONECTANDO.name(), ACTION_STATUS_CONEXAO_PORTAO, address);
            this.handler.post(new GattConnectTask(this, device));
         }
      } else {
         Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
      }

   }

   /**
    * Does nothing while scanning, retrying, connecting or with Bluetooth off (in which case gattOk
    * resets the state). A connected key gets an RSSI read queued; otherwise MyKeyScanStarter is
    * posted to look for the key.
    */
   final void checkRssi() {
      if (myKey != null && myKey.deviceAddress.indexOf("00:00:00:00:00:00") == -1) {
         if (this.isScanning || !this.gattOk() || retryCount > 0 || myKey.conectando) {
            Log.i(TAG, myKey + ".,.," + myKey.conectando + this.isScanning + retryCount);
            return;
         }

         if (myKey.state.equalsIgnoreCase("Conectado")) {
            BleRequest request = new BleRequest(BleRequest.RequestType.READ_RSSI, myKey.deviceAddress, null, null);
            this.enqueueRequest(request);
         } else {
            this.handler.post(new MyKeyScanStarter(this));
            return;
         }
      }

   }

   /**
    * Writes to the key's Alert Level characteristic: listaBranca when the device has one,
    * otherwise the name with "Key-" added if missing and cut to 19 characters, so "Front" becomes
    * "Key-Front". A name write is followed by a read-back, and a listaBranca write by a
    * disconnect. Gates are refused. Returns true only when the write was queued.
    */
   public boolean alteraNomeBle(String deviceName, BleDevice device) {
      BleDevice key;
      if (this.meusBLEs.containsKey(device.deviceAddress)) {
         key = this.meusBLEs.get(device.deviceAddress);
      } else {
         this.meusBLEs.put(device.deviceAddress, device);
         key = device;
      }

      if (key.state.equalsIgnoreCase("Conectado")) {
         Log.d(TAG, "Vai alterar nome de ble");
         BluetoothGattCharacteristic characteristic = this.getCharacteristic(key, BleAttr.IMMEDIATE_ALERT_SERVICE, BleAttr.ALERT_LEVEL);
         if (characteristic != null) {
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
         }

         if (characteristic != null && !key.isPortao && deviceName.length() > 0) {
            // Raises the priority of the calling thread, and it stays raised after this call.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND);
            byte[] dados;
            if (key.listaBranca != null) {
               dados = key.listaBranca;
            } else {
               if (deviceName.length() < 4 || !deviceName.substring(0, 4).equalsIgnoreCase("Key-")) {
                  deviceName = "Key-" + deviceName;
               }

               if (deviceName.length() > 19) {
                  deviceName = deviceName.substring(0, 19);
               }

               dados = deviceName.getBytes();
            }

            BleRequest write = new BleRequest(BleRequest.RequestType.WRITE_CHARACTERISTIC, key.deviceAddress, characteristic, dados);
            if (this.enqueueRequest(write)) {
               if (key.listaBranca == null) {
                  key.deviceName = deviceName;
                  Log.i(TAG, "Sending new name:" + deviceName);
               }

               BleRequest read = new BleRequest(BleRequest.RequestType.READ_CHARACTERISTIC, key.deviceAddress, characteristic, null);
               if (key.listaBranca == null) {
                  this.enqueueRequest(read);
               } else {
                  this.disconnect(key);
               }

               return true;
            }
         } else {
            Log.d(TAG, "BluetoothGattCharacteristic null ao tentar alterar nome de ble");
         }
      } else {
         Log.e(TAG, "Error sending new name");
      }

      return false;
   }

   /**
    * Sends a 4-byte command to the key's Alert Level characteristic. Outputs 3, 4 and 6 copy
    * slices 0, 4 and 8 of defaultCode; output 8 copies slice 0 with byte 2 set to 17; outputs 5
    * and 7 also set or clear linkLossCRB. When the key is connected but the write cannot be
    * queued, a scan for the key starts, MyKeyConnectCheck runs after 500 ms, and OUTROS_ERROS is
    * returned.
    */
   public int acionaOutputCRB(int output) {
      int resultado = this.checkBleState(myKey, false);
      if (resultado == OK) {
         BluetoothGattCharacteristic characteristic = this.getCharacteristic(myKey, BleAttr.IMMEDIATE_ALERT_SERVICE, BleAttr.ALERT_LEVEL);
         if (characteristic != null) {
            byte[] padroes = this.hexToBytes(this.defaultCode);
            byte[] comando = new byte[4];
            comando[0] = (byte)output;
            // Outputs with no case send the output value followed by three zero bytes.
            switch(output) {
            case 2:
               comando[0] = 3;
               comando[1] = 18;
               comando[2] = 17;
               comando[3] = 16;
               break;
            case 3:
               System.arraycopy(padroes, 0, comando, 0, 4);
               break;
            case 4:
               System.arraycopy(padroes, 4, comando, 0, 4);
               break;
            case 5:
               myKey.linkLossCRB = true;
               comando[0] = 5;
               comando[1] = 2;
               comando[3] = 10;
               break;
            case 6:
               System.arraycopy(padroes, 8, comando, 0, 4);
               break;
            case 7:
               myKey.linkLossCRB = false;
               comando[0] = 5;
               comando[1] = 0;
               comando[3] = 0;
               break;
            case 8:
               System.arraycopy(padroes, 0, comando, 0, 4);
               comando[2] = 17;
               break;
            case 9:
               comando[0] = 5;
               comando[1] = 0;
               comando[2] = 1;
               break;
            case 10:
               comando[0] = 5;
               comando[1] = 0;
               comando[2] = 2;
            }

            BleRequest request = new BleRequest(BleRequest.RequestType.WRITE_CHARACTERISTIC, myKey.deviceAddress, characteristic, comando);
            if (this.enqueueRequest(request)) {
               return OK;
            }

            Log.e(TAG, "bleOppRequest refused?");
         }

         if (myKey != null && !myKey.deviceAddress.equalsIgnoreCase("00:00:00:00:00:00")) {
            if (!this.isScanning) {
               int index = this.scanList.indexOf(myKey);
               if (index != -1) {
                  this.scanList.remove(index);
               }

               this.scanBleDevice(true);
            }

            this.handler.postDelayed(new MyKeyConnectCheck(this), 500L);
         }

         resultado = OUTROS_ERROS;
      }

      return resultado;
   }

   /**
    * Sends any hex text to the key's Alert Level characteristic, two characters per byte; unlike
    * the numeric version, it starts no scan on failure.
    */
   public int acionaOutputCRB(String hexCommand) {
      int resultado = this.checkBleState(myKey, false);
      if (resultado == OK) {
         BluetoothGattCharacteristic characteristic = this.getCharacteristic(myKey, BleAttr.IMMEDIATE_ALERT_SERVICE, BleAttr.ALERT_LEVEL);
         if (characteristic != null) {
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            BleRequest request = new BleRequest(BleRequest.RequestType.WRITE_CHARACTERISTIC, myKey.deviceAddress, characteristic, this.hexToBytes(hexCommand));
            if (this.enqueueRequest(request)) {
               return OK;
            }
         } else {
            Log.e(TAG, "characteristic Buzzer = null?");
         }

         resultado = OUTROS_ERROS;
      }

      return resultado;
   }

   /**
    * ReadStatusTask runs on the main thread 200 ms later.
    */
   void scheduleStatusRead(BleDevice device) {
      this.handler.postDelayed(new ReadStatusTask(this, device), 200L);
   }

   /**
    * Queues a write with response (WRITE_TYPE_DEFAULT) to the gate's Status characteristic, and
    * returns false when the characteristic or the GATT is missing.
    */
   private boolean writeStatus(byte[] data, BleDevice device) {
      boolean queued = false;
      BluetoothGattCharacteristic characteristic = this.getCharacteristic(device, BleAttr.WEB_LOCK_SERVICE, BleAttr.STATUS);
      if (characteristic != null) {
         characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
         BleRequest request = new BleRequest(BleRequest.RequestType.WRITE_CHARACTERISTIC, device.deviceAddress, characteristic, data);
         if (this.enqueueRequest(request)) {
            queued = true;
         }
      }

      return queued;
   }

   boolean writeFlash(byte[] data, BleDevice device) {
      boolean queued = false;
      BluetoothGattCharacteristic characteristic = this.getCharacteristic(device, BleAttr.WEB_LOCK_SERVICE, BleAttr.WR_FLASH);
      if (characteristic != null) {
         characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
         BleRequest request = new BleRequest(BleRequest.RequestType.WRITE_CHARACTERISTIC, device.deviceAddress, characteristic, data);
         if (this.enqueueRequest(request)) {
            queued = true;
         }
      }

      return queued;
   }

   private boolean readFlash(BleDevice device) {
      boolean queued = false;
      BluetoothGattCharacteristic characteristic = this.getCharacteristic(device, BleAttr.WEB_LOCK_SERVICE, BleAttr.RD_FLASH);
      if (characteristic != null) {
         BleRequest request = new BleRequest(BleRequest.RequestType.READ_CHARACTERISTIC, device.deviceAddress, characteristic, null);
         if (this.enqueueRequest(request)) {
            queued = true;
         }
      }

      return queued;
   }

   /**
    * Sends one Write Flash chunk, and reads the status to check the result once the list upload is
    * no longer marked active.
    */
   final void executeWriteValue(byte[] value, BleDevice device) {
      this.writeFlash(value, device);
      if (!device.enviandoLista) {
         this.scheduleStatusRead(device);
      }
   }

   /**
    * Writes two frames to Status in order: a 14-byte clock frame and then the 15-byte
    * authorization frame. The authorization frame holds the authorization code, preceded by 4 zero
    * bytes when the gate is not yet authorized, followed by the command. A status read follows
    * after 200 ms, and ClearPendingOpenTask after 250 ms.
    */
   final void sendTime(BleDevice device) {
      try {
         byte[] autorizacao = new byte[15];
         ByteBuffer buffer = ByteBuffer.wrap(autorizacao);
         this.sendExtraBroadcast(GalnoRa.ExtraData.SINCRONIZANDO.name(), ACTION_STATUS_CONEXAO_PORTAO, device.deviceAddress);
         if (device.isAutorizado()) {
            buffer.put(this.hexToBytes(device.codigoAutorizacao));
         } else {
            buffer.put(new byte[4]);
            buffer.put(this.hexToBytes(device.codigoAutorizacao));
         }

         device.timeoutDesconectar = 10;
         Calendar calendar;
         if (device.debugLista != 0 && this.acertoCalendar != null) {
            // The test calendar is used only in test mode and only when preparaTeste supplied one;
            // otherwise the phone's current time is sent.
            calendar = this.acertoCalendar;
            Log.d(TAG, this.dateFormat.format(calendar.getTime()) + "  Dados acerto horario:" + (device.codigoAutorizacao != null ? "****" : null) + " HVerao:" + this.horariosVerao);
         } else {
            calendar = Calendar.getInstance();
         }

         buffer.order(ByteOrder.LITTLE_ENDIAN);
         // Commands above 2 go out as all 6 bytes, with bit 7 set for an authorized gate. A first
         // byte of 2 or less, including one already marked with bit 7, sets comAcionamento and
         // goes out as a 5-byte slot. With no command, the slot is 0x80 (authorized) or 0,
         // followed by four zeros.
         if (device.acionarPortao != null && device.acionarPortao[0] > 2) {
            if (device.isAutorizado()) {
               device.acionarPortao[0] = (byte)(device.acionarPortao[0] | 128);
            }

            buffer.put(device.acionarPortao);
         } else if (device.acionarPortao != null) {
            device.comAcionamento = true;
            if (device.isAutorizado()) {
               device.acionarPortao[0] = (byte)(device.acionarPortao[0] | 128);
               if ((device.acionarPortao[0] & 7) < 3) {
                  buffer.put(device.acionarPortao[0]);
                  buffer.put(new byte[4]);
               } else {
                  byte[] comando = new byte[5];
                  System.arraycopy(device.acionarPortao, 0, comando, 0, 5);
                  buffer.put(comando);
               }
            } else {
               buffer.put(device.acionarPortao[0]);
               buffer.put(new byte[4]);
            }
         } else if (device.isAutorizado()) {
            buffer.put((byte)-128);
            buffer.put(new byte[4]);
         } else {
            buffer.put(new byte[5]);
         }

         // Clock frame: the phone's adapter address reversed, then second, minute, hour, day minus
         // one, zero-based month, year minus 2000 and a weekday bit (a Wednesday gives 8).
         byte[] localAddress = this.getLocalBleAddress().getBytes();
         byte[] horario = new byte[14];
         ByteBuffer horarioBuffer = ByteBuffer.wrap(horario);
         horarioBuffer.order(ByteOrder.LITTLE_ENDIAN);
         int pos = 15;

         for(int n = 0; n < 6; ++n) {
            horarioBuffer.put(this.hexPairToByte(localAddress[pos], localAddress[pos + 1]));
            pos -= 3;
         }

         horarioBuffer.put((byte)calendar.get(Calendar.SECOND));
         horarioBuffer.put((byte)calendar.get(Calendar.MINUTE));
         horarioBuffer.put((byte)calendar.get(Calendar.HOUR_OF_DAY));
         horarioBuffer.put((byte)(calendar.get(Calendar.DAY_OF_MONTH) - 1));
         horarioBuffer.put((byte)calendar.get(Calendar.MONTH));
         horarioBuffer.put((byte)(calendar.get(Calendar.YEAR) - 2000));
         horarioBuffer.put(this.bitMasks[calendar.get(Calendar.DAY_OF_WEEK) - 1]);
         // In read-only test mode, bytes 6 and 7 are set to 85 before encoding.
         if (device.debugLista > 0 && this.apenasLeitura) {
            horario[6] = 85;
            horario[7] = 85;
         }

         // the last byte carries the milliseconds; every byte before is chained by XOR from it
         byte seed = (byte)calendar.get(Calendar.MILLISECOND);
         // Example: millisecond 0x10 gives byte 13 = 0x10 ^ 0x55 = 0x45; byte 0 becomes 0x10 ^
         // byte 0, byte 1 becomes that result ^ byte 1, and so on up to byte 12.
         horario[13] = seed;
         horario[13] = (byte)(horario[13] ^ 85);

         for(int n = 0; n < 13; ++n) {
            seed = (byte)(seed ^ horario[n]);
            horario[n] = seed;
         }

         // The clock frame is queued first, and the authorization frame is queued only if that
         // succeeded, so both go through the queue in that order.
         if (this.writeStatus(horario, device) && this.writeStatus(autorizacao, device)) {
            if (device.debugLista > 0 && this.apenasLeitura) {
               Log.e(TAG, "Apenas lendo horario....");
            } else if (device.acionarPortao == null) {
               Log.d(TAG, "Sending time to gate");
            } else {
               Log.d(TAG, "Sending time & open/close to gate");
            }

            this.scheduleStatusRead(device);
            this.handler.postDelayed(new ClearPendingOpenTask(this, device), 250L);
         } else {
            Log.d(TAG, "Error Sending time to gate... ");
         }
      } catch (Exception e) {
         Log.d(TAG, "Exception Sending time to gate: " + e);
         e.printStackTrace();
      }
   }

   /**
    * Attaches the device's current GATT and appends the request, starting it at once when nothing
    * is in flight. If more than maxRequests are pending while one is in flight, all pending
    * requests are dropped and this one is started at once as the new current request. Returns
    * false for an unknown device or a missing GATT.
    */
   boolean enqueueRequest(BleRequest request) {
      try {
         BleDevice device = null;
         if (request.deviceAddress != null) {
            device = this.meusBLEs.get(request.deviceAddress);
            if (device != null) {
               if (device.gatt != null) {
                  request.gatt = device.gatt;
                  this.requestQueue.add(request);
                  if (this.currentRequest == null) {
                     this.processNextRequest();
                  } else if (this.requestQueue.size() > this.maxRequests) {
                     Log.e(TAG, "****** Limpando Fila ***********");
                     this.requestQueue.clear();
                     this.requestQueue.add(request);
                     this.processNextRequest();
                  } else {
                     Log.d(TAG, this.requestQueue.size() + " Na fila **" + request);
                  }

                  return true;
               }

               Log.e(TAG, "Sem Gatt em bleOppRequest " + device);
               return false;
            }
         }

         Log.e(TAG, "BleDevice sem cadastro em bleOppRequest" + device);
      } catch (Exception e) {
         Log.e(TAG, " bleOppRequest:" + e);
         e.printStackTrace();
      }

      return false;
   }

   /**
    * Takes the head request and issues it on its GATT, then arms a RetryTask with the request's
    * sequence number: 5 s for keys, 300 ms for gates. A request for a device no longer Conectado,
    * or one whose call throws, is skipped by recursing to the next one. An empty queue resets
    * BleRequest.seqGeral.
    */
   final void processNextRequest() {
      this.currentRequest = null;
      if (this.requestQueue.size() == 0) {
         BleRequest.seqGeral = 0;
      } else {
         // Only one timer exists at a time: the previous request's timer is cancelled before a new
         // request starts.
         if (this.scanTimer != null) {
            try {
               this.scanTimer.cancel();
               this.scanTimer = null;
            } catch (Exception e) {
               ;
            }
         }

         String tipo = "";
         this.currentRequest = (BleRequest)this.requestQueue.remove(0);
         BleDevice device = this.meusBLEs.get(this.currentRequest.deviceAddress);
         if (device != null && device.state.equalsIgnoreCase("Conectado")) {
            try {
               tipo = this.currentRequest.type.name();
               switch(this.currentRequest.type) {
               case READ_CHARACTERISTIC:
                  this.currentRequest.gatt.readCharacteristic((BluetoothGattCharacteristic)this.currentRequest.request);
                  break;
               case WRITE_CHARACTERISTIC:
                  BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic)this.currentRequest.request;
                  characteristic.setValue(this.currentRequest.value);
                  this.currentRequest.gatt.writeCharacteristic(characteristic);
                  break;
               case READ_DESCRIPTOR:
                  this.currentRequest.gatt.readDescriptor((BluetoothGattDescriptor)this.currentRequest.request);
                  break;
               case WRITE_DESCRIPTOR:
                  BluetoothGattDescriptor descriptor = (BluetoothGattDescriptor)this.currentRequest.request;
                  descriptor.setValue(this.currentRequest.value);
                  this.currentRequest.gatt.writeDescriptor(descriptor);
                  break;
               case READ_RSSI:
                  // RSSI reads get no timer. A refused read moves straight to the next request,
                  // and an accepted one returns with currentRequest still set.
                  if (!this.currentRequest.gatt.readRemoteRssi()) {
                     this.processNextRequest();
                  }

                  return;
               default:
                  break;
               }
            } catch (Exception e) {
               Log.e(TAG, tipo + " Erro em processNextRequest():" + e);
               this.processNextRequest();
               return;
            }

            if (this.currentRequest != null) {
               int seq = this.currentRequest.seq;

               try {
                  this.scanTimer = new Timer();
                  int timeout = !device.isPortao ? 5000 : 300;
                  this.scanTimer.schedule(new RetryTask(this, seq), timeout);
               } catch (Exception e) {
                  ;
               }
            }
         } else {
            Log.e(TAG, "Retirando request de desconectado da fila...." + this.currentRequest);
            this.processNextRequest();
         }

      }
   }

   /**
    * Returns characters 4 to 7 of the UUID string, which is the 16-bit part of a UUID on the SIG
    * base; for example 00002a19-... gives "2a19".
    */
   protected static String subUUID(UUID uuid) {
      return uuid != null ? (uuid.toString() != null && uuid.toString().length() > 8 ? uuid.toString().substring(4, 8) : "") : "";
   }

   /**
    * Reads two characters per byte and ignores an odd trailing character; "0A1f" gives 0x0A, 0x1F.
    */
   private byte[] hexToBytes(String hex) {
      int length = hex.length() / 2;
      byte[] result = new byte[length];
      byte[] chars = hex.getBytes();
      int pos = 0;

      for(int n = 0; n < length; ++n) {
         result[n] = this.hexPairToByte(chars[pos], chars[pos + 1]);
         pos += 2;
      }

      return result;
   }

   /**
    * Joins two hex characters, high first; '4','1' give 0x41.
    */
   private byte hexPairToByte(byte high, byte low) {
      return (byte)(this.hexDigitValue(high) * 16 + this.hexDigitValue(low) & 255);
   }

   /**
    * Reads two decimal digits; '2','5' give 25.
    */
   private byte decimalPairToByte(byte tens, byte units) {
      return (byte)(this.hexDigitValue(tens) * 10 + this.hexDigitValue(units) & 255);
   }

   /**
    * OR with 32 lower-cases letters and leaves digits unchanged, and anything above '9' is counted
    * from 'a': 'F' (0x46) becomes 'f' (0x66) and gives 15. Other characters are not rejected.
    */
   private int hexDigitValue(byte digit) {
      int value = digit | 32;
      if (value > 57) {
         value += -97;
         value += 10;
      } else {
         value += -48;
      }

      return value;
   }

   /**
    * Unsigned 16-bit read; the bytes 30 0A give 0x0A30 = 2608.
    */
   int readLittleEndianShort(byte[] bytes, int offset) {
      return (bytes[offset] & 255) + ((bytes[offset + 1] & 255) << 8);
   }

   /**
    * Upper-case pairs, each followed by a space, so {0x0A, 0xFF} gives "0A FF ". The substring
    * offsets in processCharacteristic rely on 3 characters per byte, as in 18 to 30 for bytes 6 to
    * 9.
    */
   private StringBuilder bytesToHex(byte[] bytes) {
      StringBuilder builder = new StringBuilder(bytes.length);
      int length = bytes.length;

      for(int n = 0; n < length; ++n) {
         builder.append(String.format("%02X ", bytes[n]));
      }

      return builder;
   }

   /**
    * Finds a device by randomID, ignoring case, and not by its meusBLEs key; setaPortao gives
    * gates a randomID equal to their address.
    */
   protected BleDevice getMeuBle(String randomId) {
      if (randomId == null) {
         return null;
      } else {
         Enumeration devices = this.meusBLEs.elements();

         BleDevice device;
         do {
            if (!devices.hasMoreElements()) {
               return null;
            }

            device = (BleDevice)devices.nextElement();
         } while(device.randomID == null || !device.randomID.equalsIgnoreCase(randomId));

         return device;
      }
   }

   /**
    * Names sent as EXTRA_DATA of ACTION_STATUS_CONEXAO_PORTAO. Refusal statuses are sent as
    * entries of STATUS_CONEXAO_PORTAO, and four of those entries share names with constants here.
    */
   public static enum ExtraData {
      MASTER_CODIFICACAO_INVALIDA,
      MASTER_ANTERIOR,
      MASTER_VALIDADE,
      ACESSIVEL_CODIFICACAO_INVALIDA,
      SEM_AUTORIZACAO,
      MAX_LISTA_EXCEDIDO,
      ERRO,
      TIMEOUT,
      DESCONECTADO,
      PROCURANDO,
      CONECTANDO,
      CONECTADO,
      SINCRONIZANDO,
      ACIONANDO,
      LISTA_ERRO,
      EVENTOS_EM_RX,
      LISTA_EM_TX,
      PORTAO_SEM_CONFIGURACAO,
      LISTA_ENVIADA,
      ACESSO_NEGADO,
      ACESSO_ACEITO;
   }
}
