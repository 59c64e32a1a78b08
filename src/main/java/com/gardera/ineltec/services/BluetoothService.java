/*
 * A started Android service that, once a user id is stored, runs in the foreground, registers its
 * broadcast receivers and feeds the user's key (CRB), gates, holidays and device whitelists from
 * the local database into a GalnoRa BLE API instance. onStartCommand registers the receivers and
 * checks the Bluetooth adapter. iniciaWebPortao then either repopulates an existing API or posts
 * WebPortaoInitTask to the main looper to create one. populateWebPortaoApi loads the user's CRB,
 * and updateMyCRB pushes it to the API before updateAllGates pushes every gate. Almost every API
 * call first checks isBLEApiRunning, which only tests galnoRa for null, so those calls do nothing
 * until galnoRa is set.
 */
package com.gardera.ineltec.services;

import GalnoRa.BleDevice;
import GalnoRa.GalnoRa;
import GalnoRa.Perfil;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.gardera.MySafety.ParentActivity;
import com.gardera.MySafety.R;
import com.gardera.ineltec.db.DBFacade;
import com.gardera.ineltec.utils.Constants;
import com.gardera.ineltec.utils.Utils;
import com.gardera.ineltec.vo.AccessProfile;
import com.gardera.ineltec.vo.AccessSchedules;
import com.gardera.ineltec.vo.Device;
import com.gardera.ineltec.vo.Gate;
import com.gardera.ineltec.vo.GateDevice;
import com.gardera.ineltec.vo.GateType;
import com.gardera.ineltec.vo.Holiday;
import com.gardera.ineltec.vo.License;
import com.gardera.ineltec.vo.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.json.JSONException;

public class BluetoothService extends Service {

	/**
	 * Kept as a Context so isBluetooth40On can ask Utils whether the app is in the foreground.
	 */
	Context context = this;

	String logTag = "MySafety_BT";

	/**
	 * Null means the BLE API is not running. isBLEApiRunning tests exactly this, and
	 * iniciaWebPortao uses it to choose between repopulating and posting the init task.
	 */
	public GalnoRa galnoRa = null;

	/**
	 * Returned from onBind so bound clients can reach this instance through
	 * LocalBinder.getService.
	 */
	private final IBinder binder = new LocalBinder();

	Utils utils;

	/**
	 * Registered in onStartCommand for the app-exit action and unregistered in onDestroy.
	 */
	private BroadcastReceiver appExitReceiver = new AppExitReceiver(this);

	/**
	 * Period of the repeating keep-alive alarm set in onCreate.
	 */
	private long keepAliveIntervalMs = 10000L;

	/**
	 * Registered for both the service-refresh action and the keep-alive action, but it acts only
	 * on the refresh action.
	 */
	RefreshReceiver refreshReceiver = new RefreshReceiver();

	BroadcastReceiver crbReceiver = new CrbEventReceiver(BluetoothService.this);

	BroadcastReceiver bluetoothStateReceiver = new BluetoothStateReceiver(BluetoothService.this);

	BroadcastReceiver gateSyncReceiver = new GateSyncReceiver(this);

	/**
	 * Values the switch in onStartCommand uses to decide how much of the start-up sequence still
	 * has to run.
	 */
	enum ConnectionState {
		UNINITIALIZED, WEBPORTAO_OK, WEBPORTAO_UNITIALIZED

	}

	/**
	 * Starts as UNINITIALIZED, so the first start command registers every receiver and then falls
	 * through to the Bluetooth check.
	 */
	ConnectionState state = ConnectionState.UNINITIALIZED;

	/**
	 * Receives the API's new-event and gate-connection-status broadcasts through the priority-1
	 * filter from createServiceFilter.
	 */
	private final BroadcastReceiver gateStatusReceiver = new BluetoothEventReceiver(this);

	public class LocalBinder extends Binder {
		public BluetoothService getService() {
			return BluetoothService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		if(Log.isLoggable(logTag,Log.DEBUG))
			Log.e(logTag, "Criando servico BT GalnoRa");

		// Schedules a wake-up broadcast of GalnoRa.KEEP_ALIVE roughly every
		// keepAliveIntervalMs (10000 ms = 10 s), which RefreshReceiver listens for.
		// FLAG_UPDATE_CURRENT makes a new service instance reuse the same PendingIntent with fresh
		// extras.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);
			Intent i = new Intent(GalnoRa.ACTION_CRB_KEEP_ALIVE);
			i.putExtra(GalnoRa.EXTRA_DATA, System.currentTimeMillis());
			PendingIntent pi = PendingIntent.getBroadcast(getApplicationContext(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
			// setInexactRepeating lets the system batch alarms, so the real gap between keep-alive
			// broadcasts can be longer than 10 s.
			alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), keepAliveIntervalMs, pi);
			if(Log.isLoggable(logTag, Log.DEBUG))
				Log.d(logTag, "BLUETOOTH SERVICE Iniciado");
		}else{
			// Below KitKat no alarm is set, and onStartCommand also stops the service on such
			// versions.
			Log.e(logTag, "Celular com versão antiga do Android");
		}
	}

	/**
	 * Uses id 8, the same id as showConnectionNotification, so each replaces the other's
	 * notification. Tapping it opens the system Bluetooth settings.
	 */
	final void showBluetoothOffNotification() {
		int NOTIFICATION_ID = 8;
		Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.findme_vermelho)
				.setContentTitle("Bluetooth Desligado")
				.setContentText("MySafetyKey está desconectado. Favor ligar Bluetooth");
		notificationBuilder.setSound(soundUri);
		Intent stopIntent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
		PendingIntent piStop = PendingIntent.getActivity(this, 0, stopIntent, PendingIntent.FLAG_ONE_SHOT);
		notificationBuilder.setContentIntent(piStop);

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
	}

	/**
	 * Posts under Constants.NOTIFICATION_ID, the id given to startForeground, so each call
	 * replaces the text of the foreground notification rather than adding a new one.
	 */
	void showNotification(String status){
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
		.setSmallIcon(R.drawable.ic_launcher)
		.setContentTitle("MySafety")
		.setContentText(status);
		Intent i = new Intent(this, ParentActivity.class);
		PendingIntent notifyPIntent = PendingIntent.getActivity(this, 0,i, PendingIntent.FLAG_ONE_SHOT);
		notificationBuilder.setContentIntent(notifyPIntent);
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(Constants.NOTIFICATION_ID, notificationBuilder.build());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int sdkVersion = Build.VERSION.SDK_INT;
		// utils must be assigned here before isBluetooth40On runs, because that method
		// dereferences it.
		utils = new Utils(getApplicationContext());
		if (sdkVersion >= Build.VERSION_CODES.KITKAT && utils.getUserId() != -1L) {
			switch (state) {
			// Has no break, so after registering all receivers control falls into the
			// WEBPORTAO_UNITIALIZED case and also checks the adapter.
			case UNINITIALIZED:
				Intent mAppIntent = new Intent(this, ParentActivity.class);
				PendingIntent mPendingIntent = PendingIntent.getActivity(this, 0, mAppIntent, PendingIntent.FLAG_ONE_SHOT);
				// Create notification for Foreground process
				NotificationCompat.Builder notification = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle("MySafety")
				 .setContentText("Iniciando serviço");
				notification.setContentIntent(mPendingIntent);
				// Promotes the service to the foreground under the same id that showNotification
				// later updates.
				startForeground(Constants.NOTIFICATION_ID, notification.build());
				registerReceiver(gateStatusReceiver, createServiceFilter());
				IntentFilter crbFilter = new IntentFilter(GalnoRa.ACTION_CRB_COM_RSSI_BAIXO);
				crbFilter.addAction(GalnoRa.ACTION_MYCRBDISCONNECTION);
				crbFilter.addAction(GalnoRa.ACTION_MYCRB_LOWBAT);
				registerReceiver(crbReceiver, crbFilter);
				IntentFilter appExitFilter = new IntentFilter(Constants.COM_PHI_INELTEC_SERVICES_APP_EXIT);
				registerReceiver(appExitReceiver, appExitFilter);
				IntentFilter filterBackground = new IntentFilter(Constants.ACTION_SERVICE_REFRESH.getAction());
				filterBackground.addAction(GalnoRa.ACTION_CRB_KEEP_ALIVE);
				this.registerReceiver(refreshReceiver, filterBackground);

				IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
				registerReceiver(bluetoothStateReceiver, filter); // Don't forget to unregister during onDestroy
				// Listens for SyncDataService progress broadcasts.
				registerReceiver(gateSyncReceiver, new IntentFilter(SyncDataService.COM_PHI_INELTEC_SYNC_PROGRESS));

			case WEBPORTAO_UNITIALIZED:
				// isBluetooth40On returns 0 or -1 when Bluetooth is off or unsupported, and may
				// open the enable dialog if the app is in the foreground.
				if (isBluetooth40On() < 1 || !isBLEApiRunning()) {
					showNotification(getString(R.string.ble_service_err_bt_off));
				}

				// Either stops the service, when BLE is unsupported, or goes on to start or
				// repopulate the API.
				checkBluetoothAdapter();
				break;
			// Nothing to redo once the API is set up, so only the log line below runs.
			case WEBPORTAO_OK:
				break;
			// Returns without reaching the log line.
			default:
				return START_STICKY;

			}
			Log.i(logTag, "Serviço já iniciado");
		}else{
			// Stops the service when there is no user id or the Android version is older than
			// KitKat.
			stopSelf();

		}
		return START_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		if(Log.isLoggable(logTag, Log.DEBUG))
			Log.d(logTag,"onUnbind");

		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		Log.e(logTag, "SERVICE BLUETOOTH DESTRUIDO - DANGER**");
		stopForeground(true);
		// An exception from any call, such as unregistering a receiver that was never registered
		// because onStartCommand stopped early, skips the remaining calls and is ignored.
		try{
			unregisterReceiver(gateStatusReceiver);
			unregisterReceiver(refreshReceiver);
			unregisterReceiver(crbReceiver);
			unregisterReceiver(bluetoothStateReceiver);
			unregisterReceiver(appExitReceiver);
			unregisterReceiver(gateSyncReceiver);
		}catch(Exception e){
		}
		super.onDestroy();
	}

	/**
	 * Stops the service and shows a "not supported" status when there is no BluetoothManager, no
	 * BLE feature or no adapter, or when a lookup throws. Otherwise it starts the API whether
	 * Bluetooth is on or off, and only the status text differs.
	 */
	final void checkBluetoothAdapter()  {
		Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		enableBtIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		enableBtIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		BluetoothManager bleManager;
		BluetoothAdapter mBluetoothAdapter;
		try {
			bleManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (bleManager == null || !getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				Log.e(logTag, "Unable to initialize BluetoothManager.");
				showNotification(getString(R.string.ble_service_err_bt_not_supported));
				stopSelf();
				return;
			}
			mBluetoothAdapter = bleManager.getAdapter();
			if (mBluetoothAdapter == null) {
				Log.e(logTag, "Unable to initialize BluetoothManager.");
				showNotification(getString(R.string.ble_service_err_bt_not_supported));
				stopSelf();
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			showNotification(getString(R.string.ble_service_err_bt_not_supported));
			stopSelf();
			return;
		}

		if (!mBluetoothAdapter.isEnabled()) {
			// The API is still started while Bluetooth is off; the status text tells the user to
			// switch it on.
			iniciaWebPortao(getString(R.string.ble_service_err_bt_off));
		} else {
			// This text is shown at once and then replaced by the "running" status passed to
			// iniciaWebPortao.
			String text = getString(R.string.ble_service_bt_ok);
			showNotification(text);

			text = getString(R.string.ble_service_status_running);
			iniciaWebPortao(text);

		}
	}

	/**
	 * With an API present, repopulates it and shows the status. Without one, posts
	 * WebPortaoInitTask on the main looper with the status, so creation always happens on the main
	 * thread.
	 */
	public void iniciaWebPortao(String status){
		if(galnoRa != null){
			populateWebPortaoApi();
			showNotification(status);
		}else{
			new Handler(getMainLooper()).post(new WebPortaoInitTask(this, status));
		}
	}


	/**
	 * Update the apis internal gate objects.
	 */
	public void updateAllGates() {
		if (isBLEApiRunning()) {
			Log.d(logTag, "updateAllGates");
			// The daylight-saving code is set on the API before any gate is pushed.
			galnoRa.horariosVerao = getDaylightSavingCode();
			List<Gate> gates = new ArrayList<Gate>();
			DBFacade facade = null;
			try {
				// One DBFacade is shared by every updateGate call and closed in finally, even when
				// an update throws.
				facade = new DBFacade(getApplicationContext());
				gates = facade.listAllGates();
				for (Gate g : gates)
					updateGate(g, facade);
			} finally {
				if (facade != null)
					facade.close();
			}
			SharedPreferences sharedPref =PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor editor = sharedPref.edit();
			// Stores the sync time only after every gate was pushed without an exception. If no
			// API is running, nothing is written.
			editor.putLong("last_gate_sync", System.currentTimeMillis());
			editor.apply();
		}
	}

	/**
	 * Update the BLE information and status of a gate device.
	 *
	 * @param gate
	 */
	public void updateGate(Gate gate) {
		DBFacade facade = null;
		try {
			// Opens its own DBFacade for a single gate and always closes it.
			facade = new DBFacade(getApplicationContext());
			updateGate(gate, facade);
		} finally {
			if (facade != null)
				facade.close();
		}
	}

	/**
	 * Update the BLE information and status of a gate device.
	 *
	 * @param gate
	 * @param proxy
	 */
	public void updateGate(Gate gate, DBFacade proxy) {
		// A manage-gate license marks the user as administrator. The license's authorization code
		// is used, and the whitelist is also sent.
		if (isBLEApiRunning()) {
			BleDevice b = gate.getBleDevice(this);
			// If we are portal administrator :
			License l = proxy.getManageGateLicense(gate.getBleInfo());
			if (l != null) {
				b.codigoAutorizacao = l.getAuthorizationCode();
				// setaPortao's returned BleDevice replaces the gate's device, so later reads see
				// the API's copy.
				gate.setBleDevice(galnoRa.setaPortao(b));
				this.updateGateWhitelist(gate, proxy);
			} else {
				// Without a license, access depends on the GateDevice row matching this gate, the
				// user's id and the user's phone id, and its access code is used.
				User u = proxy.getUser(new Utils(getApplicationContext()).getUserId());
				if (u != null) {
					GateDevice p = proxy.getGateDevice(gate.getId(), u.getId(), u.getMyPhoneId());
					if (p != null) {
						b.codigoAutorizacao = p.getAccessCode();
						gate.setBleDevice(galnoRa.setaPortao(b));

						if(Log.isLoggable(logTag,Log.INFO))
							Log.i(logTag, "Portão Acessivel " + b + "  autorização:" + b.codigoAutorizacao);
						return;
					}
				}
				// Reached when there is no user or no matching GateDevice row, so the gate goes to
				// the API without a code.
				if (Log.isLoggable(logTag, Log.ERROR))
					Log.e(logTag, "Sem portoes?? ");
			}
		}
	}

	/**
	 * Configures the output of the user's CRB for the given alert type.
	 *
	 * @param alertType
	 */
	public void configureMyCrb(User.CRBSignal alertType) {
		if (isBLEApiRunning()) {
			switch (alertType) {
			case None:
			case Phone:
				galnoRa.acionaOutputCRB(7);
				break;
			case CRB:
			case Both:
				galnoRa.acionaOutputCRB(5);
				break;
			}

		}
	}

	/**
	 * Passes no old device, so nothing is closed, and all gates are updated afterwards.
	 */
	private void refreshMyCrb(Device myCrb) {
		updateMyCRB(myCrb, null);

	}

	public void updateMyCRB(Device newMyCRB, Device oldMyCRB) {
		updateMyCRB(newMyCRB, oldMyCRB, true);
	}

	/**
	 * Sets the user's CRB device on the API.
	 * @param newMyCRB Pass the device object representing the user's CRB device. If null wont do anything
	 * @param oldMyCRB If not null will just triggers close connection on this device
	 * @param updateGates whether all gates are updated afterwards
	 */
	public void updateMyCRB(Device newMyCRB, Device oldMyCRB, boolean updateGates) {

		if (isBLEApiRunning()) {
			try {
				if(oldMyCRB!=null && !oldMyCRB.hasEmptyBleInfo()){
					// The old key's connection is closed before the new key is set.
					galnoRa.close(oldMyCRB.getBleInfo());
				}
				if(newMyCRB!=null && !newMyCRB.hasEmptyBleInfo()){

					Utils utils = new Utils(getApplicationContext());
					DBFacade facade = null;
					try {
						facade = new DBFacade(getApplicationContext());
						User u = facade.getUser(utils.getUserId());
						User.CRBSignal alertType = u.getAlertType();
						// Link-loss signalling on the key is switched on only when the user's
						// alert type involves the CRB (CRB or Both).
						if(User.CRBSignal.Both.equals(alertType) || User.CRBSignal.CRB.equals(alertType)){
							newMyCRB.getBluetoothDevice().linkLossCRB = true;
						}else{
							newMyCRB.getBluetoothDevice().linkLossCRB = false;

						}
					} finally {
						if (facade != null)
							facade.close();
					}
					BleDevice b = newMyCRB.getBluetoothDevice();

					// The random id is read before setaMyKey and copied onto the static
					// GalnoRa.myKey that the call leaves, if both exist.
					String randomId = utils.getRandomCrbId();
					b = galnoRa.setaMyKey(b);
					newMyCRB.setBluetoothDevice(b);
					if(randomId!=null && GalnoRa.myKey!=null){
						GalnoRa.myKey.randomID = randomId;
					}
					Log.d(logTag, "updateMyCRB "+ randomId);
				}
				// Runs even when newMyCRB is null or has empty BLE info. Any exception, including
				// one from the gate updates, is caught and only logged.
				if(updateGates)
					updateAllGates();
			} catch (Exception e) {
				Log.e(logTag, "Falhou ao updateMyCRB ",e);
			}
		}
	}

	/**
	 * Sends the gate's holidays and the whitelist of devices, with their
	 * access profiles and schedules, to the API. The user's own CRB and phone
	 * are left out of the list.
	 *
	 * @param gate
	 * @param proxy
	 */
	private void updateGateWhitelist(Gate gate, DBFacade proxy) {
		BleDevice bleG = gate.getBleDevice(this);
		StringBuilder builder = new StringBuilder();
		User u = proxy.getUser(new Utils(getApplicationContext()).getUserId());
		List<Holiday> holidays = proxy.listHoliday();
		// Global holidays come first, followed by this gate's own holidays, each turned into a
		// code and concatenated into feriados.
		holidays.addAll(proxy.getGateHolidaysFromGate(gate.getId(), true));
		for (Holiday h : holidays) {
			builder.append(h.toCode4WebPorta());
		}
		bleG.feriados = builder.toString();
		// Now for the devices:
		Vector<BleDevice> devices = new Vector<BleDevice>();
		List<GateDevice> gateDevices = proxy.listGateDevicesForGate(gate.getId());
		Perfil p;
		AccessProfile accProfile;
		for (GateDevice gd : gateDevices) {
			try {
				// Skips only the user's own CRB and own phone; other users' devices and the user's
				// other devices stay in the list.
				if ((gd.getIdDeviceUser() == u.getId() && gd.getIdDevice() == u.getMyCRBId()) || (gd.getIdDeviceUser() == u.getId() && gd.getIdDevice() == u.getMyPhoneId())) {
					continue;
					// If we are filling the list for ourselves we ignore crb and phone.
				}
				accProfile = proxy.getAccessProfile(gd.getIdAccessProfile());
				if (accProfile == null) {
					Log.w("MySafety_UI","Profile estava nulo para ble device " + gd.getIdDevice());
					continue;
				}
				Device aDisp = proxy.getDevice(gd.getIdDevice(), gd.getIdDeviceUser());
				// Devices with no BLE info are dropped, as are devices whose access profile cannot
				// be found.
				if (aDisp.hasEmptyBleInfo()) {
					continue;
					// Devices without BLE info are not sent to the gate
				}
				BleDevice d = aDisp.getBluetoothDevice();
				p = accProfile.toPerfil();
				Vector faixas = new Vector();
				// Each schedule of the profile becomes one time range in the profile sent with the
				// device.
				List<AccessSchedules> ags = proxy.getAccessProfilesSchedules(accProfile.getId(), true);
				for (AccessSchedules asched : ags) {
					faixas.add(asched.toFaixaHorario());
				}
				p.faixas = faixas;
				d.perfil = p;
				if(Log.isLoggable(logTag, Log.DEBUG)){
					Log.e(logTag,"Adicionando dispositivo " + d.deviceAddress+ " ao portão "+ gate.getBleInfo());
					Log.e(logTag,"\nPerfil " + accProfile.getName());
				}

				devices.add(d);
			} catch (Exception e) {
				try {
					Log.e(logTag,"Falhou na criação da lista para " + gd.toJson().toString()+"\nNormalmente devido a dispositivo recem criado.", e);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		}
		try {
			// A null result means the list passed validation, which clears the pending-list flag.
			// A non-null result is the validation message and leaves the flag set.
			String validation= galnoRa.preparaListaBranca(bleG, devices);
			if(validation!=null){
				Log.e(logTag,"Validacao da lista branca falhou '"+validation+"'");
			}else{
				utils.clearPendingListCreation();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(logTag,"Validacao da lista branca falhou.",e);

		}

	}

	/**
	 * Calls the <i>close()</i> method of the API on the BLE address of the
	 * provided device.
	 *
	 * @param device the gate device to be closed
	 */
	public void removeGate(Device device) {
		// Closes by the device's BLE address. Without a running API the call is ignored.
		if (isBLEApiRunning())
			galnoRa.close(device.getBluetoothDevice().deviceAddress);
	}

	/**
	 * Generates the String object representing the day-light saving period
	 * to be synchronized with the gate. The first four digits are the start
	 * date and the last four the ending date.
	 */
	private String getDaylightSavingCode() {
		long[] savingTime = new Utils(getApplicationContext()).getDLST();
		String code = "10100202";
		SimpleDateFormat form = new SimpleDateFormat("ddMM", Locale.getDefault());
		if (savingTime[0] != -1 && savingTime[1] != -1) {
			Calendar instance = Calendar.getInstance();
			instance.setTimeInMillis(savingTime[0]);
			code = form.format(new Date(savingTime[0]));
			code += form.format(new Date(savingTime[1]));
		}
		return code;
	}

	/**
	 * Priority 1 ranks this receiver when these actions are sent as ordered broadcasts.
	 */
	private static IntentFilter createServiceFilter() {

		IntentFilter filter = new IntentFilter();
		filter.setPriority(1);
		filter.addAction(GalnoRa.ACTION_NOVOS_EVENTOS);
		filter.addAction(GalnoRa.ACTION_STATUS_CONEXAO_PORTAO);
		return filter;
	}

	/**
	 * Repopulates the API when a service refresh is requested while Bluetooth
	 * is on and the API is running.
	 */
	class RefreshReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			//A new gate was created or updated
			if (intent.getAction().equals(Constants.ACTION_SERVICE_REFRESH.getAction()) && BluetoothService.this.isBluetooth40On() > 0 && isBLEApiRunning()) {
				populateWebPortaoApi();

			}
		}

	}

	/**
	 * Tries to trigger any gate.
	 * @return 0 if the API is not running, otherwise the API's result
	 */
	public int acionarQualquerGate() {
		int ret=0;
		if(isBLEApiRunning())
			ret = galnoRa.tentaAcionarPortao(null, 1, 0, null);
		return ret;
	}

	/**
	 * A null gate sends no device. A null type sends action -1, Pedestrian sends 2 and every other
	 * type sends 1.
	 */
	public int acionarGate(Gate gate, GateType type) {
		BleDevice device = null;
		if (gate != null) {
			device = gate.getBleDevice(this);
		}
		int ret;
		if (type == null)
			ret = galnoRa.tentaAcionarPortao(device, -1, 0, null);
		else {
			int actionType = 1;
			switch (type) {
			case Pedestrian:
				actionType = 2;
				break;
			}

			ret = galnoRa.tentaAcionarPortao(device, actionType, 0, null);
		}
		return ret;
	}

	void showConnectionNotification(boolean linkLossAlarm) {
		int NOTIFICATION_ID= 8;
		Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		// Example: linkLossAlarm false gives "Reconectado", but if the key exists and its state is
		// not "Conectado", ignoring case, the text becomes "Perdida".
		String alertStr = linkLossAlarm?"Perdendo":"Reconectado";
		if(GalnoRa.myKey!=null && !GalnoRa.myKey.state.equalsIgnoreCase("Conectado")){
			alertStr = "Perdida";
		}
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
		.setSmallIcon(R.drawable.findme_vermelho)
		.setContentTitle("Conexão KEY")
		.setContentText(alertStr);
		notificationBuilder.setSound(soundUri);
		// Tapping this notification opens ParentActivity.
		Intent stopIntent = new Intent(this, ParentActivity.class);
		PendingIntent piStop = PendingIntent.getActivity(this, 0, stopIntent, PendingIntent.FLAG_ONE_SHOT);
		notificationBuilder.setContentIntent(piStop);

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());

	}

	/**
	 * Pass device Mac Address and receive the BleDevice representing it
	 * @param bluetoothAddress
	 * @return the known BleDevice, or null if the API is not running
	 */
	public BleDevice getDevice(String bluetoothAddress) {
		if(!isBLEApiRunning())
			return null;
		// Looks the address up in the API's own device table.
		return galnoRa.meusBLEs.get(bluetoothAddress);
	}

	/**
	 * Refreshes the API from the database: loads the user's CRB and passes it to refreshMyCrb,
	 * which also updates every gate.
	 */
	protected void populateWebPortaoApi() {
		DBFacade facade = null;
		try {
			if (isBLEApiRunning()) {
				facade = new DBFacade(getApplicationContext());
				User u = facade.getUser(new Utils(getApplicationContext()).getUserId());
				Device crb = facade.getDevice(u.getMyCRBId(), u.getId());
				refreshMyCrb(crb);
				Log.d(logTag,"populateWebPortaoApi");

			}
		} finally {
			if (facade != null)
				facade.close();
		}

	}

	/**
	 *
	 * @return -1 if device doesn't support ble
	 *              0 ble supported, but bluetooth disabled
	 *               1 bluetooth enabled
	 */
	public int isBluetooth40On(){
		int ret =-1;
		BluetoothManager bleManager;
		BluetoothAdapter mBluetoothAdapter;
		bleManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		if (bleManager != null && getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			mBluetoothAdapter = bleManager.getAdapter();
			if (mBluetoothAdapter != null) {
				if (!mBluetoothAdapter.isEnabled()) {
					if(utils.isAppOnForeground(context)){
						Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
						// Forcar a activacao do dialog atraves de um Intent flag
						enableBtIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(enableBtIntent);
					}
					ret = 0;
				}else{
					ret=1;
				}
			}
		}
		return ret;
	}

	/**
	 * Only reports whether galnoRa has been set; it does not check the Bluetooth state.
	 */
	public boolean isBLEApiRunning() {
		return galnoRa!=null;
	}

	public void logoff() {
		// The flag is set before close(null) so it is already visible when the close takes effect.
		// new Handler() binds to the calling thread's looper, so this must be called on a looper
		// thread; StopServiceTask runs 5000 ms later.
		logoffRequested = true;
		if (isBLEApiRunning()) this.galnoRa.close(null);
		new Handler().postDelayed(new StopServiceTask(this), 5000);

	}

	/**
	 * Set only by logoff in this class, and nothing here resets it.
	 */
	boolean logoffRequested = false;

}
