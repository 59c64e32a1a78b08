package com.gardera.ineltec.services;

/**
 * Tarefa que encerra o objeto servico de bluetooth e libera recursos
 */
class StopServiceTask implements Runnable {

    final BluetoothService service;

    StopServiceTask(BluetoothService service) {
        this.service = service;
    }

    /**
     * stopSelf with no start id stops the service whatever start requests came before.
     */
    @Override
    public void run() {
        // encerra servico
        this.service.stopSelf();
    }
}
