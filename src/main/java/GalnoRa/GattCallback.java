/*
 * Receives GATT events and maps each one to the manager's BleDevice by address through getMeuBle.
 * A successful connect schedules ServiceDiscoverTask, a successful discovery schedules
 * ServicesReadyTask, and notifications and reads are passed to the manager's handler as tasks. The
 * read, write and RSSI callbacks clear manager.currentRequest, the single request in flight. These
 * callbacks and onDescriptorWrite then call processNextRequest, except after a successful read,
 * while a failed read or write is retried once after 300 ms, or while a list upload is running.
 * Disconnects close the GATT, update the state strings and schedule reconnects for gates and the
 * key.
 */
package GalnoRa;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

class GattCallback extends BluetoothGattCallback {
    final GalnoRa manager;

    GattCallback(GalnoRa manager) {
        this.manager = manager;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        BleDevice meuble = manager.getMeuBle(gatt.getDevice().getAddress());
        if (meuble != null) {
            // Any state change ends the connecting phase, which lets ScanResultTask start a new
            // key connection on the next advertisement.
            meuble.conectando = false;
            if (status != BluetoothGatt.GATT_SUCCESS) {
                if (meuble.isPortao) {
                    Log.e(GalnoRa.TAG, "Gate connection error....");
                    manager.sendExtraBroadcast(GalnoRa.ExtraData.ERRO.name(),
                            GalnoRa.ACTION_STATUS_CONEXAO_PORTAO, null);
                    // GattConnectTask sets listaLimpa when it starts a gate connection, so an
                    // error while it is still set is the first failure of that attempt: the flag
                    // and a matching currentGateAddress are cleared, and newState is not handled.
                    if (manager.listaLimpa) {
                        manager.listaLimpa = false;
                        if (meuble.deviceAddress.equalsIgnoreCase(manager.currentGateAddress))
                            manager.currentGateAddress = null;
                        return;
                    }
                }
            }
            // Every event that gets past the check above clears listaLimpa, after which
            // ScanRestarter and MyKeyScanStarter clear scanList again.
            manager.listaLimpa = false;
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    meuble.gatt = gatt;
                    meuble.state = "Conectado";
                    // Only for the key: lastRssiTime restarts, acionarPedido resets, and a set
                    // flagC is consumed by a single ACTION_MYCRBDISCONNECTION broadcast.
                    if (GalnoRa.myKey != null && meuble.deviceAddress.equalsIgnoreCase(GalnoRa.myKey.deviceAddress)) {
                        manager.lastRssiTime = System.currentTimeMillis();
                        manager.acionarPedido = false;
                        if (manager.flagC) {
                            manager.flagC = false;
                            manager.sendBroadcast(GalnoRa.ACTION_MYCRBDISCONNECTION, meuble.deviceAddress);
                        }
                    }
                    // Zero marks a live link; the disconnect branch stores the disconnect time
                    // here instead.
                    meuble.momentoDesconexao = 0;
                    // Discovery starts 100 ms later from the handler rather than inside this
                    // callback.
                    manager.handler.postDelayed(new ServiceDiscoverTask(this, meuble), 100);
                } else {
                    // A connected state with a failing status is handled as a disconnect; for a
                    // gate it also sets descargaAutomatica and broadcasts DESCONECTADO.
                    meuble.state = "Desconectado";
                    if (meuble.isPortao) {
                        manager.descargaAutomatica = true;
                        manager.sendExtraBroadcast(GalnoRa.ExtraData.DESCONECTADO
                                .name(), GalnoRa.ACTION_STATUS_CONEXAO_PORTAO, null);
                    }
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                if (gatt != null) {
                    // ScanResultTask calls connect() on a non-null key gatt, so clearing the
                    // handle here makes the next key attempt open a fresh connection.
                    gatt.close();
                    meuble.gatt = null;
                }
                if (manager.listaLimpa && meuble.deviceAddress.equalsIgnoreCase(manager.currentGateAddress)) {
                    manager.listaLimpa = false;
                    manager.currentGateAddress = null;
                }
                meuble.momentoDesconexao = System.currentTimeMillis();

                // A request in flight for this device is dropped and the queue moves on, because
                // its completion would have to arrive through the connection that was just closed.
                if (manager.currentRequest != null
                        && manager.currentRequest.deviceAddress
                        .equalsIgnoreCase(meuble.deviceAddress)) {
                    manager.currentRequest = null;
                    manager.processNextRequest();
                }
                if (meuble.isPortao) {
                    if (meuble.timerDesconectar != null) {
                        try {
                            meuble.timerDesconectar.cancel();
                        } catch (Exception e) {
                        }
                    }
                    // The state is still "Conectado" when nothing has marked the gate down, so the
                    // drop is logged as unintended; if acionarPortao is still set, retryCount
                    // becomes 16, a scan starts and GateReconnectTask runs 500 ms later.
                    if (manager.gattOk()
                            && meuble.state.equalsIgnoreCase("Conectado")) {
                        Log.e(GalnoRa.TAG, "desconexão não intencional??...");
                        if (meuble.acionarPortao != null) {
                            // retry connect
                            GalnoRa.retryCount = 16;
                            if (meuble.acionarPortao != null) {
                                manager.startScan();
                                manager.handler.postDelayed(new GateReconnectTask(this, meuble), 500);
                            }

                        }
                    } else {
                        // When gattOk() is false or the gate was already marked down, the gate is
                        // set to "Desconectado" and DESCONECTADO is broadcast.
                        meuble.state = "Desconectado";
                        manager.sendExtraBroadcast(GalnoRa.ExtraData.DESCONECTADO
                                .name(), GalnoRa.ACTION_STATUS_CONEXAO_PORTAO, null);
                    }
                } else if (GalnoRa.myKey != null
                        && meuble.deviceAddress.equalsIgnoreCase(GalnoRa.myKey.deviceAddress)
                        && GalnoRa.myKey.state.equalsIgnoreCase("Conectado")) {
                    // If the key drops while "Conectado", a reconnect runs after 200 ms and
                    // MyKeyReconnectTimeoutTask after 20 s; the return skips the rssi reset below.
                    meuble.state = "Desconectado";
                    Log.i(GalnoRa.TAG, "Desconectado CRB? ");
                    manager.acionarPedido = false;
                    manager.handler.postDelayed(new MyKeyReconnectTask(this, meuble), 200);
                    manager.handler.postDelayed(new MyKeyReconnectTimeoutTask(this, meuble), 20000);
                    return;
                }
                // Gates and all other devices end here, with state and rssi reset.
                Log.i(GalnoRa.TAG, "Desconectado de " + meuble);
                meuble.state = "Desconectado";
                meuble.rssi = 0;

            }
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        BleDevice meuble = manager.getMeuBle(gatt.getDevice().getAddress());
        if (meuble != null) {
            // On success, ServicesReadyTask uses the services 100 ms later; a failure is only
            // logged, and nothing here retries discovery.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                meuble.gatt = gatt;
                manager.handler.postDelayed(new ServicesReadyTask(this, meuble),
                        100);
            } else {
                Log.e(GalnoRa.TAG, "Error onServicesDiscovered: " + status);
            }
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt,
                                        BluetoothGattCharacteristic characteristic
    ) {
        BleDevice meuble = manager.getMeuBle(gatt.getDevice().getAddress());
        if (meuble != null) {
            // The stored gatt is refreshed from each callback, and the characteristic is handled
            // on the handler instead of on the callback's thread.
            meuble.gatt = gatt;
            manager.handler.post(new CharacteristicChangedTask(this,
                    characteristic, meuble));
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt,
                                     BluetoothGattCharacteristic characteristic, int status) {
        BleDevice meuble = manager.getMeuBle(gatt.getDevice().getAddress());
        // The request is captured before the field is cleared, so a failed read can still be
        // retried.
        BleRequest request = manager.currentRequest;
        // Clearing the request first lets processNextRequest issue the next one.
        manager.currentRequest = null;
        if (meuble != null) {
            meuble.gatt = gatt;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                meuble.comRespOk = true;
                manager.handler.post(new CharacteristicTask(
                        this, characteristic, meuble));
                // On success the return skips processNextRequest here.
                return;
            } else {
                // Each request is retried once: the first failure sets retry and reissues the
                // request through ReadCharacteristicTask 300 ms later; a second failure is logged
                // and the queue advances.
                if (request != null
                        && !request.retry) {
                    request.retry = true;
                    Log.e(GalnoRa.TAG, status + " ...Failed onCharacteristicRead, retrying "
                            + meuble.deviceAddress);
                    manager.handler.postDelayed(new ReadCharacteristicTask(this, request), 300);
                    return;
                }
                Log.e(GalnoRa.TAG, status + "  ...Failed onCharacteristicRead"
                        + meuble.deviceAddress);
            }

        }
        // Reached when the retry is used up or the device is unknown.
        manager.processNextRequest();
    }


    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt,
                                      BluetoothGattCharacteristic characteristic, int status) {
        // Same capture-then-clear order as in onCharacteristicRead.
        BleRequest request = manager.currentRequest;
        manager.currentRequest = null;
        BleDevice meuble = manager.getMeuBle(gatt.getDevice().getAddress());
        if (meuble != null) {
            meuble.gatt = gatt;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // While enviandoLista is set, each completed write sends the next list packet: two
                // offset bytes followed by up to 16 list bytes.
                if (meuble.enviandoLista) {
                    int pedacao = meuble.listaBranca.length - meuble.pntLista;
                    // When 16 bytes or fewer remain, this packet is the last one: LISTA_ENVIADA is
                    // broadcast and enviandoLista clears, so the next write completion goes to
                    // processNextRequest. Example: a 40-byte listaBranca starting at pntLista 0 is
                    // sent as packets of 16, 16 and 8 bytes at offsets 0, 16 and 32.
                    if (pedacao > 16) pedacao = 16;
                    else {
                        // fim
                        manager.sendExtraBroadcast(GalnoRa.ExtraData.LISTA_ENVIADA
                                .name(), GalnoRa.ACTION_STATUS_CONEXAO_PORTAO, null);
                        meuble.listaEnviada = true;
                        meuble.enviandoLista = false;
                        meuble.timeoutDesconectar = 10;
                    }
                    Log.i(GalnoRa.TAG, pedacao + " bytes de lista enviados, local: "
                            + meuble.pntLista);
                    byte[] data = new byte[pedacao + 2];
                    System.arraycopy(meuble.listaBranca, meuble.pntLista, data, 2,
                            pedacao);
                    // list offset, low byte first
                    data[0] = (byte) (meuble.pntLista & 0xff);
                    // Only bits 0 to 15 of pntLista are sent; for example, offset 32 gives the
                    // bytes 0x20, 0x00.
                    data[1] = (byte) (meuble.pntLista >> 8);

                    // The packet at offset 16 goes out through WriteValueTask after 200 ms; every
                    // other packet goes through WriteListTask after 50 ms, with timeoutDesconectar
                    // reset to 10.
                    if (meuble.pntLista == 16)
                        manager.handler.postDelayed(new WriteValueTask(
                                this, data, meuble), 200);
                    else {
                        meuble.timeoutDesconectar = 10;
                        manager.handler.postDelayed(new WriteListTask(
                                this, data, meuble), 50);
                    }
                    // The pointer advances only after the packet is built, so each header carries
                    // the packet's start offset.
                    meuble.pntLista = (meuble.pntLista + pedacao);
                    // The return skips processNextRequest while the upload is in progress.
                    return;
                }
            } else {
                // Failed writes get the same single retry, reissued by WriteCharacteristicTask
                // after 300 ms.
                if (request != null
                        && !request.retry) {
                    request.retry = true;
                    Log.e(GalnoRa.TAG, status + " ...Failed onCharacteristicWrite, retrying "
                            + meuble.deviceAddress);
                    manager.handler.postDelayed(new WriteCharacteristicTask(this, request), 300);
                    return;
                }
                Log.e(GalnoRa.TAG, status + " ...Failed onCharacteristicWrite "
                        + meuble.deviceAddress);
            }
        }
        // Reached after a successful write outside an upload, after the retry is used up, or for
        // an unknown device.
        manager.processNextRequest();
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                                  int status) {
        BleDevice meuble = manager.getMeuBle(gatt.getDevice().getAddress());
        if (meuble != null) {
            Log.i(GalnoRa.TAG, "onDescriptorWrite"
                    + GalnoRa.subUUID(descriptor.getUuid()) + "  caract:"
                    + GalnoRa.subUUID(descriptor.getCharacteristic().getUuid())
                    + "  serviço:"
                    + GalnoRa.subUUID(descriptor.getCharacteristic().getService()
                    .getUuid()));
            if (status != BluetoothGatt.GATT_SUCCESS)
                Log.e(GalnoRa.TAG, status + " ...Failed onDescriptorWrite " + meuble.deviceAddress);
        }
        // The queue advances after every descriptor write, whatever its status or device.
        manager.processNextRequest();
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        manager.currentRequest = null;
        BleDevice meuble = manager.getMeuBle(gatt.getDevice().getAddress());
        if (meuble != null) {
            meuble.gatt = gatt;
            // The value is stored even when the status reports a failure.
            meuble.rssi = rssi;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                manager.sendBroadcast(GalnoRa.ACTION_CRB_NEW_RSSI, meuble.deviceAddress);
                // Below -110 dBm the link is logged as being lost: unless panicOn is set,
                // acionaOutputCRB(6) runs when linkLossCRB is set, and ACTION_CRB_COM_RSSI_BAIXO
                // is broadcast.
                if (rssi < -110) {
                    Log.i(GalnoRa.TAG, meuble.deviceAddress
                            + " " + "Perdendo link do CRB:" + rssi);
                    if (!GalnoRa.myKey.panicOn) {
                        if (GalnoRa.myKey.linkLossCRB)
                            manager.acionaOutputCRB(6);
                    }
                    manager.sendBroadcast(GalnoRa.ACTION_CRB_COM_RSSI_BAIXO,
                            meuble.deviceAddress);
                }
                Log.i(GalnoRa.TAG, "MySafetyKey rssi: " + rssi);
            } else {
                Log.e(GalnoRa.TAG, "Error reading MySafetyKey rssi");
            }
        }
        manager.processNextRequest();
    }
}
