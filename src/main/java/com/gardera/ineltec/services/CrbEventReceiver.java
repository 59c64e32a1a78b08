/*
 * Handles GalnoRa broadcasts about the user's key device. A low-battery action saves a CRB_Battery
 * event when GalnoRa.myKey is set and posts a low-battery notification. Every other action works
 * out a connection flag, saves a connect or disconnect event for the disconnection action, and
 * loads the user from the database. It shows the service's connection notification only when the
 * user's alert type is Both or Phone. The DBFacade is opened only on that path and is closed in
 * the finally block even if loading the user throws.
 */
package com.gardera.ineltec.services;

import GalnoRa.GalnoRa;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.gardera.ineltec.db.DBFacade;
import com.gardera.ineltec.utils.Constants;
import com.gardera.ineltec.utils.Utils;
import com.gardera.ineltec.vo.EventTypeName;
import com.gardera.ineltec.vo.User;

import java.util.Calendar;
import java.util.Date;

class CrbEventReceiver extends BroadcastReceiver {
	final BluetoothService service;

	CrbEventReceiver(BluetoothService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The flag stays true only for ACTION_CRB_COM_RSSI_BAIXO; the disconnection action and any
		// other action set it to false.
		boolean connection = true;
		String action = intent.getAction();
		DBFacade dbFacade = null;



		// One timestamp is taken up front so every event saved by this broadcast carries the same
		// time.
		Date now = Calendar.getInstance().getTime();
		try {

			if(GalnoRa.ACTION_MYCRB_LOWBAT.equals(action)) {
				if (GalnoRa.myKey != null)
					service.utils.saveEvent(EventTypeName.CRB_Battery, GalnoRa.myKey.deviceAddress, "", now.getTime());
				NotificationCompat.Builder mNotificationBuilder = new NotificationCompat.Builder(
						service.getApplicationContext()).setSmallIcon(
						android.R.drawable.ic_lock_idle_low_battery).setContentTitle(
						"MySafetyKey").setContentText("Bateria fraca");

				NotificationManager notificationManager = (NotificationManager) service
						.getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.notify(Constants.LOW_BATT_NOTIFICATION_ID, mNotificationBuilder.build());
			} else {

				if(GalnoRa.ACTION_MYCRBDISCONNECTION.equals(action)) {
					if (GalnoRa.myKey != null) {
						// The event type comes from the key's state text: "Conectado" in any case
						// saves CRB_Connect and sets the random CRB id flag, and any other text
						// saves CRB_Disconnect.
						if (GalnoRa.myKey.state.equalsIgnoreCase("Conectado")) {
							service.utils.saveEvent(EventTypeName.CRB_Connect, GalnoRa.myKey.deviceAddress, "", now.getTime());
							service.utils.setRandomCrbId(true);
						} else
							service.utils.saveEvent(EventTypeName.CRB_Disconnect, GalnoRa.myKey.deviceAddress, "", now.getTime());
					}
					connection = false;
				} else if(!GalnoRa.ACTION_CRB_COM_RSSI_BAIXO.equals(action)){
					connection = false;
				}

				dbFacade = new DBFacade(service.getApplicationContext());

				User user = dbFacade.getUser(new Utils(
						service.getApplicationContext()).getUserId());
				User.CRBSignal alertType = user.getAlertType();
				// For any other alert type the event has still been saved, but no notification is
				// shown.
				if (User.CRBSignal.Both.equals(alertType)
						|| User.CRBSignal.Phone.equals(alertType)) {
					service.showConnectionNotification(connection);
				}
			}
		} finally {
			if (dbFacade != null)
				dbFacade.close();
		}
	}
}
