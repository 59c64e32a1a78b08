package com.gardera.ineltec.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gardera.ineltec.utils.Constants;

/**
 * Classe que executa a acao agendada ao receber o tick do panico
 */
class PanicTickReceiver extends BroadcastReceiver {

    final PanicService service;

    PanicTickReceiver(PanicService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every tick starts a new sync thread, without waiting for an earlier one to finish.
        if(Constants.ACTION_PANIC_TICK.equals(intent.getAction())){
            service.new SyncPanicEventsThread().start();
        }
    }
}
