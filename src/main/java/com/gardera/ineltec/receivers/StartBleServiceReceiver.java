/*
 * Starts BluetoothService on every broadcast it receives. On boot it also schedules an inexact
 * repeating RESTARTSERVICE broadcast, first ten seconds after boot and then every five minutes.
 */
package com.gardera.ineltec.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.gardera.ineltec.services.BluetoothService;

import java.util.concurrent.TimeUnit;

public class StartBleServiceReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			// set intent and pending intent to call the service in a certain time
			Intent triggerIntent = new Intent("com.gardera.MySafety.RESTARTSERVICE");
			// Request code 0 with FLAG_UPDATE_CURRENT keeps a single pending intent, so scheduling
			// again replaces the same alarm rather than adding another.
			PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, triggerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			// set the alarm manager to repeat every 5 minutes
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// inicia em 10s
			alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (1000 * 10),
					TimeUnit.MINUTES.toMillis(5), pIntent);
		}

		if (Log.isLoggable("MySafety_BT", Log.INFO)) {
			Log.i("MySafety_BT", "Checando se Serviço BluetoothService está iniciado");
		}
		// Calling startService on a service that is already running delivers another start
		// command; it does not create a second instance.
		Intent servicebt = new Intent(context, BluetoothService.class);
		context.startService(servicebt);
	}
}
