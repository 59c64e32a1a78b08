/*
 * Uploads the signed-in user's local data to a web service and then uploads stored events,
 * reporting progress through COM_PHI_INELTEC_SYNC_PROGRESS broadcasts. onStartCommand calls
 * syncData when a user id exists. syncData builds one JSON payload of the user, panic triggers and
 * activators, holidays, managed gates, access profiles and schedules, and devices, and posts it
 * asynchronously. resultCallback then acts as a two-step machine driven by state. The SAVING_USER
 * reply is persisted, rows flagged during syncData are deleted, BluetoothService is bound and
 * pending events are posted. The event reply, or having no events, finishes the sync, which
 * deletes the sent events, stores the global counter, broadcasts FINISHED and stops the service.
 * Every failure goes through onErrorCallback, which broadcasts a finished error and stops the
 * service.
 */
package com.gardera.ineltec.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.gardera.ineltec.conn.CompleteAsyncTaskCallBack;
import com.gardera.ineltec.conn.WebServicesClientThread;
import com.gardera.ineltec.db.DBFacade;
import com.gardera.ineltec.utils.Constants;
import com.gardera.ineltec.utils.Utils;
import com.gardera.ineltec.vo.AccessProfile;
import com.gardera.ineltec.vo.AccessSchedules;
import com.gardera.ineltec.vo.Device;
import com.gardera.ineltec.vo.Event;
import com.gardera.ineltec.vo.Gate;
import com.gardera.ineltec.vo.Holiday;
import com.gardera.ineltec.vo.PanicActivator;
import com.gardera.ineltec.vo.PanicTrigger;
import com.gardera.ineltec.vo.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncDataService extends Service implements CompleteAsyncTaskCallBack {
	/**
	 * Extra keys on each progress broadcast: the state name, an error flag, the ErrorCodes name on
	 * error, and FINISHED once the sync has ended.
	 */
	public static final String STATE_ATTR = "state";
	public static final String ERROR_ATTR = "error";
	public static final String ERROR_CODE_ATTR = "errorCode";
	public static final String FINISHED_ATTR = "FINISHED";

    /**
     * Optional start extras: FORCE_PASSWORD replaces the stored password for the request, and
     * FORCE_EMAIL is used as the login and sets changeEmail to 1.
     */
    public static final String FORCE_PASSWORD = "force_password";
    public static String FORCE_EMAIL = "force_email";



	public static final String COM_PHI_INELTEC_SYNC_PROGRESS = "com.gardera.MySafety.SyncProgress";
	
	/**
	 * Phase of the sync, set before each request so resultCallback knows which reply it is
	 * handling.
	 */
	public enum SyncState {
		IDLE, SAVING_USER, SAVING_EVENT;
		public String getDescription() {
			String r = "";
			switch (this) {
			case IDLE:
				r = "Iniciando";
				break;
			case SAVING_USER:
				r = "Salvando dados";
				break;
			case SAVING_EVENT:
				r = "Salvando eventos";
				break;
			default:
				break;
			}
			return r;
		}
	}
	
	/**
	 * Written by onStartCommand and resultCallback, and read by both callbacks for the broadcast's
	 * state extra.
	 */
	SyncState state;
	ServiceConnection serviceConnection;
	/**
	 * Newest date among the events posted; 0 means none were sent, so no events are deleted at the
	 * end.
	 */
	long lastEventDate = 0;
	
	/**
	 * Ids of rows flagged for deletion, collected while syncData builds the payload and deleted
	 * locally only after the server accepts the user data.
	 */
	List panicTriggerIdsToDelete = new ArrayList();
	List panicActivatorIdsToDelete = new ArrayList();
	List holidayIdsToDelete = new ArrayList();

	
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can only be started, not bound.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Utils utils = new Utils(getApplicationContext());
		// A user id of -1 means no user, so the service stops without sending anything.
		if (utils.getUserId() != -1){
			state = SyncState.SAVING_USER;
			// A restarted service may get a null intent, which is treated as having no overrides.
			syncData(this, intent==null?null:intent.getStringExtra(FORCE_PASSWORD), intent==null?null:intent.getStringExtra(FORCE_EMAIL));
			if (Log.isLoggable("MySafety_WS", Log.INFO)) Log.i("MySafety_WS", "iniciando sync");
		} else {
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDismisDialog(boolean sucesso) {
	}


	@Override
	public void resultCallback(String result) {
		if (Log.isLoggable("MySafety_WS", Log.DEBUG)) {
			Log.d("MySafety_WS", "Estado do sync   :" + state.name());
			Log.d("MySafety_WS", "Tamanho resposta do sync : " + result.length());
			if (Log.isLoggable("MySafety_WS", Log.VERBOSE)) Log.d("MySafety_WS", "Resposta do sync : " + result);
		}
		
		// Starts as a non-error broadcast carrying the name of the state whose reply just arrived.
		Intent statusIntent = new Intent(COM_PHI_INELTEC_SYNC_PROGRESS);
		statusIntent.putExtra(ERROR_ATTR, false);
		statusIntent.putExtra(STATE_ATTR, state.name());
		
		JSONObject json;
		try {
			json = new JSONObject(result);
			// Any reply with an "error" key, even a null one, is an error. state is set to IDLE
			// first, so the error broadcast reports IDLE.
			if (json.has(ERROR_ATTR)){
				state = SyncState.IDLE;
				onErrorCallback(result, new IllegalArgumentException());
			} else {
				// the sync only finishes here when no further request is pending
				boolean finishSync = true;

				switch (state) {
				case SAVING_USER:
					Utils utils = new Utils(getApplicationContext());
					
					if (Log.isLoggable("MySafety_WS", Log.VERBOSE)) Log.v("MySafety_WS", json.toString());
					
					boolean success = utils.persistUserData(json);
					if (success) {
						// BluetoothService is bound with auto-create after the user data has been
						// persisted.
						serviceConnection = new SyncServiceConnection(this);
						bindService(new Intent(this, BluetoothService.class), serviceConnection, Context.BIND_AUTO_CREATE);
						
						// Clears the licence flag, so the next syncData posts to SAVE_USER rather
						// than FIRST_SYNC.
						utils.setMustSyncLicense(false);
						state = SyncState.SAVING_EVENT;
						
						// Reset so a value from an earlier run cannot cause events to be deleted.
						lastEventDate = 0;
						DBFacade dbFacade = null;
						try {
							dbFacade = new DBFacade(getApplicationContext());

							// The server has accepted the payload that still held these flagged
							// rows, so they are now removed locally.
							dbFacade.deleteHolidays(holidayIdsToDelete);
							dbFacade.deletePanicTriggers(panicTriggerIdsToDelete);
							dbFacade.deletePanicActivators(panicActivatorIdsToDelete);
							


							List<Event> events = dbFacade.listEvents();
							
							JSONArray eventJsonList = new JSONArray();
							for (Event event : events) {
								// For events dated 100, 300 and 200, lastEventDate ends as 300,
								// and that value is passed to deleteEvents once the sync finishes.
								lastEventDate = Math.max(event.getDate(), lastEventDate);
								eventJsonList.put(event.toJson());
							}
							// With no events, finishSync stays true and the sync ends on this
							// reply without a second request.
							if (events.size() > 0){
								WebServicesClientThread thread = new WebServicesClientThread(Constants.SAVE_EVENT, 
										getApplicationContext(), 
										WebServicesClientThread.HttpMethod.POST);
								thread.executeBackground(eventJsonList.toString(), this);
								finishSync = false;
							} else {
								Log.i("MySafety_WS", "Não há eventos para enviar ao servidor.");
							}
						} finally {
							if (dbFacade != null){
								dbFacade.close();	
							}
						}
					} else {
						state = SyncState.IDLE;
						Log.e("MySafety_WS", "Failed to save user data ");
						onErrorCallback(result, new IllegalArgumentException());
						// onErrorCallback has already broadcast the error and stopped the service, so no
						// progress broadcast follows.
						finishSync = false;
						return;
					}
					break;
				// The reply to the event upload needs no parsing and goes straight to the
				// finishing step.
				case SAVING_EVENT:
					break;
				// A reply while IDLE is broadcast as a finished error, but the service is not
				// stopped here.
				default:
					statusIntent.putExtra(ERROR_ATTR, true);
					statusIntent.putExtra(FINISHED_ATTR, true);
					Log.e("MySafety_WS", "Unknown state " + state.name());
					finishSync = false;
				}
				if (finishSync) {
					// A failure while deleting events is only printed; the sync is still reported
					// as finished.
					if (lastEventDate > 0){
						DBFacade dbFacade = null;
						try {
							dbFacade = new DBFacade(getApplicationContext());
							dbFacade.deleteEvents(lastEventDate);
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							if (dbFacade != null) dbFacade.close();
						}
					}
					state = SyncState.IDLE;
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					
					
					// Stores the current global counter as LAST_SYNCED_COUNTER once the sync
					// completes.
					preferences.edit().putLong(Constants.LAST_SYNCED_COUNTER, new DBFacade(getApplicationContext()).getGlobalCounter()).commit();

					
					statusIntent.putExtra(FINISHED_ATTR, true);
					stopSelf();
				}

				// Sent for every reply that is not an error, with FINISHED present only when the
				// sync ended on this reply.
				getApplicationContext().sendBroadcast(statusIntent);
			}
		} catch (Exception e) {
			// Any exception, including an unparseable reply, is handed to onErrorCallback with the
			// raw reply.
			onErrorCallback(result, e);
		}
	}


	/**
	 * Builds the whole upload on the calling thread and returns once the request has been started.
	 * The reply later arrives at callBack.resultCallback or onErrorCallback.
	 */
	public void syncData(CompleteAsyncTaskCallBack callBack, String password, String newEmail) {
		long ms = 0;
		if (Log.isLoggable("MySafety_WS", Log.DEBUG)) ms = System.currentTimeMillis();
		
		DBFacade dbFacade = null;
		Utils utils = new Utils(getApplicationContext());
		try {
			dbFacade = new DBFacade(getApplicationContext());
			//build user json
			User user = dbFacade.getUser(utils.getUserId());
			

			JSONObject userJson = user.toJson();
			userJson.put("holidays", this.holidaysToJson(dbFacade));
			
			JSONArray jsonArray = new JSONArray();
			List<PanicTrigger> panicTriggers = dbFacade.listPanicTriggers(false);
			PanicTrigger trigger;
			for (Iterator iterator = panicTriggers.iterator(); iterator.hasNext();) {
				trigger = (PanicTrigger) iterator.next();
				jsonArray.put(trigger.toJson());
				
				// Flagged triggers are still included in the payload; their ids are kept for local
				// deletion after the server accepts it.
				if (trigger.isMarkedToDelete()){
					panicTriggerIdsToDelete.add(trigger.getId());
				}
			}
			userJson.put("panicTriggers", jsonArray);
			
			jsonArray = new JSONArray();
			List<PanicActivator> panicActivator = dbFacade.listPanicActivators(false);
			PanicActivator activator;
			for (Iterator iterator = panicActivator.iterator(); iterator.hasNext();) {
				activator = (PanicActivator) iterator.next();
				jsonArray.put(activator.toJson());
				
				if (activator.isMarkedToDelete()){
					panicActivatorIdsToDelete.add(activator.getId());
				}
			}
			userJson.put("panicActivators", jsonArray);
			
			jsonArray = new JSONArray();
			List<Holiday> holidays = dbFacade.listHoliday(false);

			Holiday h;
			for (Iterator iterator = holidays.iterator(); iterator.hasNext();) {
				h = (Holiday) iterator.next();
				jsonArray.put(h.toJson());
				
				if (h.isDeleted()) {
					holidayIdsToDelete.add(h.getId());
				}
			}
			// JSONObject.put replaces the holidays array from holidaysToJson, so the payload
			// carries this listHoliday(false) array.
			userJson.put("holidays", jsonArray);
			
			
			List licenses = dbFacade.listLicense();
			jsonArray = new JSONArray();
			List<Gate> gates = dbFacade.listAllGates();
			Gate gate;
			for (Iterator iterator = gates.iterator(); iterator.hasNext();) {
				gate = (Gate) iterator.next();
				
				// Only gates that the current user manages according to the licence list are sent,
				// each with its holidays and gate devices.
				if (utils.isManagedGateByCurrentUser(gate, licenses)){
					jsonArray.put(gate.toJson(dbFacade.getGateHolidaysFromGate(gate.getId(), false), dbFacade.listGateDevicesForGate(gate.getId(), false)));	
				}
			}
			userJson.put("gates", jsonArray);
			
			jsonArray = new JSONArray();
			List<AccessProfile> accessProfiles = dbFacade.listAccessProfile(false);
			AccessProfile profile;
			for (Iterator iterator = accessProfiles.iterator(); iterator.hasNext();) {
				profile = (AccessProfile) iterator.next();
				jsonArray.put(profile.toJson(dbFacade.getAssociationProfilesSchedules(profile.getId())));
			}
			userJson.put("accessProfiles", jsonArray);
			
			jsonArray = new JSONArray();
			List<AccessSchedules> accessSchedules = dbFacade.listAccessSchedules(false);
			AccessSchedules schedule;
			for (Iterator iterator = accessSchedules.iterator(); iterator.hasNext();) {
				schedule = (AccessSchedules) iterator.next();
				jsonArray.put(schedule.toJson());
			}
			userJson.put("accessSchedules", jsonArray);
			
			Device myCRB = dbFacade.getDevice(user.getMyCRBId(), user.getId());
			// myCRB and myPhone are serialized with empty lists, unlike the devices array, which
			// includes each device's gate devices.
			userJson.put("myCRB", myCRB.toJson(new ArrayList()));
			
			Device myPhone = dbFacade.getDevice(user.getMyPhoneId(), user.getId());
			userJson.put("myPhone", myPhone.toJson(new ArrayList()));
			
			List<Device> devices = dbFacade.listDevices(false);
			jsonArray = new JSONArray();
			Device device;
			for (Iterator iterator = devices.iterator(); iterator.hasNext();) {
				device = (Device) iterator.next();
				jsonArray.put(device.toJson(dbFacade.listGateDevicesForDevice(device, false)));
			}
			userJson.put("devices", jsonArray);
			
			String urlPath = Constants.SAVE_USER;

			// While licences still need syncing, the payload goes to FIRST_SYNC; the flag is
			// cleared after the user data is persisted.
			if (utils.mustSyncLicenses()){
				urlPath = Constants.FIRST_SYNC;
			}

            if (Log.isLoggable("MySafety_WS", Log.DEBUG)) {
                ms = System.currentTimeMillis() - ms;
                Log.d("MySafety_WS", "Tempo para criação de dados a enviar " + ms + "ms");
            }

            String userPassword = user.getPassword();
            if (password != null){
                userPassword = password;
            }

            String email = user.getEmail();
            // changeEmail defaults to 0. With a new email, for example, it becomes 1 and the
            // request logs in with the new address and the chosen password.
            userJson.put("changeEmail", 0);
            if (newEmail != null){
                userJson.put("changeEmail", 1);
                email = newEmail;
            }

            WebServicesClientThread thread = new WebServicesClientThread(urlPath, email, userPassword, getApplicationContext(), WebServicesClientThread.HttpMethod.POST);
			thread.executeBackground(userJson.toString(), this);
		} catch (Exception e) {
			e.printStackTrace();
			onErrorCallback("", e);
		}finally {
			if (dbFacade != null) dbFacade.close();
		}
	}

	/**
	 * Reads every row of the Holiday table with no filter and turns each row into JSON.
	 */
	private JSONArray holidaysToJson(DBFacade dbFacade) throws JSONException {
		JSONArray array = new JSONArray();
		
		SQLiteDatabase database = null;
		
		try {
			database = dbFacade.getReadableDatabase();
			Cursor cursor = database.query("Holiday", null, null, null, null, null, null);
			
			Holiday holiday;
			// An empty table returns an empty array. moveToFirst is needed because the do-while
			// reads the first row before advancing.
			if (cursor.getCount() > 0){
				cursor.moveToFirst();
				do {
					holiday = new Holiday(cursor);
					array.put(holiday.toJson());
				}while(cursor.moveToNext());
			}
			cursor.close();
		} finally {
			if (database != null) {
				database.close();
			}
		}
		
		return array;
	}
	
	
	/**
	 * Always broadcasts a finished error and stops the service. The code is the ErrorCodes name in
	 * the reply's "error" field. Unparseable replies or unknown names leave Unknown, except parse
	 * failures mentioning "End of input" after a request that failed (IOException), which become
	 * timeout.
	 */
	@Override
	public void onErrorCallback(String result, Exception exception) {

		Intent statusIntent = new Intent(COM_PHI_INELTEC_SYNC_PROGRESS);

		statusIntent.putExtra(ERROR_ATTR, true);
		statusIntent.putExtra(FINISHED_ATTR, true);
		statusIntent.putExtra(STATE_ATTR, state.name());

		// Unknown is kept when the reply has no error field or its value is null.
		Constants.ErrorCodes errorCode = Constants.ErrorCodes.Unknown;
		JSONObject json;
		try {
			json = new JSONObject(result);
			if (!json.isNull(ERROR_ATTR)) {
				errorCode = Constants.ErrorCodes.valueOf(json
						.getString(ERROR_ATTR));
			}
		} catch (Exception e) {
			// For example, an empty result parsed after an IOException fails with "End of input",
			// so the code becomes timeout rather than Unknown.
			if (exception instanceof IOException && e.toString().indexOf("End of input") != -1) {
				errorCode = Constants.ErrorCodes.timeout;
			}
			Log.e("MySafety_WS", exception + "Erro ao parsear msg de erro " + e.getMessage());
			if (Log.isLoggable("MySafety_WS", Log.VERBOSE)) Log.e("MySafety_WS", "Erro ao parsear msg de erro", e);
		}
		
		statusIntent.putExtra(ERROR_CODE_ATTR, errorCode.name() );
		getApplicationContext().sendBroadcast(statusIntent);
		stopSelf();

	}
}
