/*
 * Handles panic requests from incoming SMS and from panic intents. An SMS counts only if its
 * sender is listed in Panic_Activator and its body is Base64 JSON dated less than a day ago. Field
 * a then selects a start or stop broadcast, and Utils.isOnPanic decides whether the broadcast is
 * needed at all. Every other action first requires a panic license. The remote GalnoRa action is
 * re-sent as a start broadcast, while received start and stop actions go to Utils.activePanic.
 */
package com.gardera.ineltec.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.util.Base64;
import android.util.Log;

import com.gardera.ineltec.db.DBFacade;
import com.gardera.ineltec.utils.Constants;
import com.gardera.ineltec.utils.Utils;
import com.gardera.ineltec.vo.PanicTriggerType;

import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

import GalnoRa.GalnoRa;

/**
 * Recebe as solicitacoes de pânico, via SMS ou via intents de ativação e
 * desativação de pânico.
 * 
 */
public class PanicBroadcastReceiver extends BroadcastReceiver {

	/**
	 * Extra key that carries the device address from the remote API intent into the start
	 * broadcast and on to activePanic.
	 */
	public static final String DEVICE_ADDRESS_ATTR = "GalnoRa.DEVICE_ADDRESS";

	@Override
	public void onReceive(Context context, Intent intent) {

		if (intent.getAction().equals(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)) {

			// One shared message, logged for any exception while parsing an allowed sender's SMS.
			String log = "SMS message is invalid";
			
			// On Sms
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				DBFacade dbadapter = new DBFacade(context);
				SQLiteDatabase db = null;
				// The database is opened once for all PDUs. The finally block closes it and the
				// facade, early returns included.
				try {
					db = dbadapter.getReadableDatabase();
					
					// ---retrieve the SMS message received---
					Object[] pdus = (Object[]) bundle.get("pdus");
					// Each PDU is handled as its own message, so the parts of a multipart SMS are
					// checked separately and never joined.
					SmsMessage[] msgs = new SmsMessage[pdus.length];
					for (int i = 0; i < msgs.length; i++) {
						msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
						String phone_number = msgs[i].getOriginatingAddress();

						// strip phone numbers 
						if(phone_number.length() >= 9) {
							// Keeps only the last nine characters, so a 14-character address is
							// looked up by its final 9. Addresses shorter than nine are used
							// unchanged.
							phone_number = phone_number.substring(phone_number.length()-9);
						}

						// Check if phone sender number is allowed to send
						// panic SMS
						Cursor rs = db.query("Panic_Activator", null, "_deleted IS NOT 1 and "
								+ "phone_number" + "=?", new String[] { phone_number }, null, null,
								null);
						// Any row with that number that is not marked deleted authorises the
						// sender; a null _deleted also passes.
						if (rs.getCount() > 0) {
							if (Log.isLoggable("MySafety_UI", Log.INFO)) {
								Log.i("MySafety_UI", "SMS phone number " + phone_number + " allowed, checking msg");
							}

							try {
								String encodedBase64PlainMessage = msgs[i].getMessageBody().toString();
								if (Log.isLoggable("MySafety_UI", Log.INFO)) {
									Log.i("MySafety_UI", "encoded SMS " + encodedBase64PlainMessage);
								}
								// A Base64 or JSON failure falls into the catch below, which logs
								// it and moves on to the next PDU.
								String plainMessage = new String(Base64.decode(encodedBase64PlainMessage, Base64.DEFAULT));
								if (Log.isLoggable("MySafety_UI", Log.INFO)) {
									Log.i("MySafety_UI", "plainMessage SMS " + plainMessage);
								}
								
								JSONObject jsonObject = new JSONObject(plainMessage);
								
								//=== Valida data do SMS panico enviado ===
								Calendar yesterday = Calendar.getInstance();
								// The cutoff is one calendar day before now. Field d is read as
								// epoch milliseconds.
								yesterday.add(Calendar.DAY_OF_YEAR, -1);

								Calendar dateSmsPanic = Calendar.getInstance();
								dateSmsPanic.setTimeInMillis(jsonObject.getLong("d"));

								if (Log.isLoggable("MySafety_UI", Log.INFO)) {
									Log.i("MySafety_UI", "Panic SMS sent on " + dateSmsPanic.toString());
								}

								// A message dated at or after the cutoff passes, future dates
								// included. For example, d two hours ago passes, while d 25 hours
								// ago is too old.
								if (!yesterday.after(dateSmsPanic)) {
									// Closed here because every path below returns before the
									// close at the end of the loop. The first valid command
									// therefore also skips any remaining PDUs.
									rs.close();
									// validar cmd
									Utils utils = new Utils(context);
									if (jsonObject.getBoolean("a")) {
										Log.i("MySafety_UI","Panic SMS to activate");
										if(!utils.isOnPanic()) {
											// The shared constant intent is cloned so the template
											// itself is never modified.
											Intent intentActionPanicStart = (Intent) Constants.ACTION_PANIC_START.clone();
											intentActionPanicStart.putExtra(DEVICE_ADDRESS_ATTR, intentActionPanicStart.getStringExtra(DEVICE_ADDRESS_ATTR));
											context.sendBroadcast(intentActionPanicStart);
											return;
										} else {
											Log.i("MySafety_UI","Panic já estava ativado");
											return;
										}
										
									} else {
										Log.i("MySafety_UI","Panic SMS para desativar panico atual.");
										// A stop broadcast goes out only while a panic is active;
										// otherwise the SMS does nothing.
										if(utils.isOnPanic()) {
											Intent intentActionPanicStop = (Intent) Constants.ACTION_PANIC_STOP.clone();
											intentActionPanicStop.putExtra(DEVICE_ADDRESS_ATTR, intentActionPanicStop.getStringExtra(DEVICE_ADDRESS_ATTR));
											context.sendBroadcast(intentActionPanicStop);
											return;
										} else {
											Log.i("MySafety_UI","Panico não estava ativado, nada a fazer");
											return;
										}
									}
								} else {
									// SMS message too old
									Log.i("MySafety_UI","Panic SMS message is too old");
								}
							} catch (Exception e){
								// Invalid SMS message
								Log.e("MySafety_UI", log, e);
							}
						} else {
							// SMS message sender is disabled
							if (Log.isLoggable("MySafety_UI", Log.INFO)) {
								Log.i("MySafety_UI", "SMS phone number " + phone_number + " NOT allowed to start panic");
							}
						}
						// Reached for refused senders, messages that are too old and messages that
						// failed to parse.
						rs.close();
					}
					
				} finally {
					if (db != null)
						db.close();
					if (dbadapter != null)
						dbadapter.close();
				}
			} 

		} else {
			Utils utils = new Utils(context);

			// checa se o app possui licença para pânico
			if (utils.hasPanicLicense()) {
				// A remote API request starts a panic using the device address supplied by the
				// caller.
				if (intent.getAction().equals(GalnoRa.ACTION_PANICO)) {

					// Remote API intent
					DBFacade dbadapter = new DBFacade(context);
					try {
						Intent intentActionPanicStart = (Intent) Constants.ACTION_PANIC_START.clone();
						intentActionPanicStart.putExtra(DEVICE_ADDRESS_ATTR, intent.getStringExtra(DEVICE_ADDRESS_ATTR));

						List emails = dbadapter.listPanicTriggers(PanicTriggerType.EMAIL);
						List sms = dbadapter.listPanicTriggers(PanicTriggerType.SMS);
						
						// When no email or SMS triggers are configured, the without-actions
						// broadcast is sent instead, and it carries no device address.
						if((emails == null || emails.size() == 0) && (sms == null || sms.size() == 0)) {
							context.sendBroadcast((Intent) Constants.ACTION_PANIC_START_WITHOUT_ACTIONS.clone());
						} else {
							context.sendBroadcast(intentActionPanicStart);
						}
					} finally {
						if (dbadapter != null) {
							dbadapter.close();
						}
					}
					
				} else if (intent.getAction().equals(Constants.ACTION_PANIC_START.getAction())) {
					// The TESTE extra, false when absent, is passed on as activePanic's third
					// argument.
					utils.activePanic(true, intent.getStringExtra(DEVICE_ADDRESS_ATTR), intent.getBooleanExtra("TESTE", false));

				} else if (intent.getAction().equals(Constants.ACTION_PANIC_STOP.getAction())) {
					// Stopping passes an empty address and no test flag.
					utils.activePanic(false, "", false);

				} else {
					if (Log.isLoggable("MySafety_UI", Log.INFO)) {
						Log.i("MySafety_UI", "Action desconhecida " + intent.getAction());
					}
				}

			} else {
				// Without a license, every non-SMS action, stop included, only announces that the
				// license is missing.
				Intent intent2 = new Intent("com.gardera.MySafety.ACTION_PANIC_START_WITHOUT_LICENSES");
				context.sendBroadcast(intent2);
			}
		}
	}
}
