/*
 * Reacts to location provider changes, but only while the tracking preference is on. It records a
 * GPS off or on event through Utils, then shows or cancels a notification that leads to the
 * location settings. The notification is posted and cancelled under the same id, 23210, so both
 * places must keep that id in step.
 */
package com.gardera.ineltec.receivers;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.support.v4.app.NotificationCompat;

import com.gardera.MySafety.ParentActivity;
import com.gardera.ineltec.utils.Utils;
import com.gardera.ineltec.vo.EventTypeName;

/**
 * Escuta o evento de alteração de estado do GPS (ligado/desligado), registra
 * o evento e exibe ou remove a notificação de GPS desabilitado.
 * 
 */
public class GpsLocationChangedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (action.matches(LocationManager.PROVIDERS_CHANGED_ACTION)) {
			Utils utils = new Utils(context);
			// With tracking off, nothing is recorded and any notification already shown is left as
			// it is.
			if (utils.getTrackPreference()) {
				LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
				// Only the GPS provider is checked. A change to another provider still lands here
				// and saves another event for the current GPS state.
				boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

				if (!gpsEnabled) {
					utils.saveEvent(EventTypeName.Panic_GPS_Turned_Off, LocationManager.GPS_PROVIDER, "");
					showGpsDisabledNotification(context);
				} else {
					utils.saveEvent(EventTypeName.Panic_GPS_Turned_On, LocationManager.GPS_PROVIDER, "");
					NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					// Removes the notification posted by showGpsDisabledNotification, so the id
					// must match the one used there.
					notificationManager.cancel(23210);
				}
			}
		}
	}

	private void showGpsDisabledNotification(Context context) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(android.R.drawable.ic_dialog_alert)
				.setContentTitle("GPS Desabilitado")
				.setContentText("O GPS desabilitado impede o rastreamento durante o pânico");

		// Tapping the notification opens the system screen for location source settings.
		Intent resultIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);

		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		// Ensures navigating up to the parent activity
		stackBuilder.addParentStack(ParentActivity.class);
		stackBuilder.addNextIntent(resultIntent);

		// Request code 0 with FLAG_UPDATE_CURRENT reuses a single pending intent, so repeated
		// notifications update it rather than create new ones.
		PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(pendingIntent);

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// A fixed id means a later GPS notification replaces the earlier one instead of stacking a
		// second.
		notificationManager.notify(23210, builder.build());
	}
}
