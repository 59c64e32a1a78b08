/*
 * Gathers app-wide helpers around one Context and its default SharedPreferences: most instance
 * methods read or write preference keys, and each database helper opens a DBFacade, does its work
 * and closes it in a finally block. The stored user id (key idUser, -1 when absent) links much of
 * it: events, the track preference, panic licence checks and the gate count in openGate are all
 * looked up by it. persistUserData and createInitialUserData write whole user snapshots inside one
 * SQLite transaction. openGate builds the gate dialogs and hands button clicks to listener classes
 * that receive this instance. Static helpers cover formatting, hashing, base 36 codes and dialogs.
 */
package com.gardera.ineltec.utils;

import GalnoRa.BleDevice;
import GalnoRa.GalnoRa;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.gardera.MySafety.R;
import com.gardera.ineltec.db.DBFacade;
import com.gardera.ineltec.services.BluetoothService;
import com.gardera.ineltec.services.PanicService;
import com.gardera.ineltec.services.StartSync;
import com.gardera.ineltec.vo.AccessProfile;
import com.gardera.ineltec.vo.AccessSchedules;
import com.gardera.ineltec.vo.AssociationAccessProfilesSchedules;
import com.gardera.ineltec.vo.Device;
import com.gardera.ineltec.vo.Event;
import com.gardera.ineltec.vo.EventTypeName;
import com.gardera.ineltec.vo.Gate;
import com.gardera.ineltec.vo.GateDevice;
import com.gardera.ineltec.vo.GateHoliday;
import com.gardera.ineltec.vo.GateType;
import com.gardera.ineltec.vo.Holiday;
import com.gardera.ineltec.vo.License;
import com.gardera.ineltec.vo.LicenseStatus;
import com.gardera.ineltec.vo.PanicActivator;
import com.gardera.ineltec.vo.PanicLicense;
import com.gardera.ineltec.vo.PanicTrigger;
import com.gardera.ineltec.vo.User;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.mail.MessagingException;

import org.json.JSONArray;
import org.json.JSONObject;

public class Utils {

	/**
	 * Holds the open-gate dialog built by the latest openGate call; the click listeners are handed
	 * this Utils instance.
	 */
	AlertDialog gateDialog = null;
	private Context context;

	/**
	 * Default shared preferences of the given context; getGesturePassword reloads this field
	 * before reading.
	 */
	private SharedPreferences preferences;

	public Utils(Context context){
		this.context = context;
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Static, so every Utils instance and caller share one value, which keeps the literal shown
	 * until setLastIpAddress replaces it.
	 */
	private static String lastIpAddress = "203.0.113.10"; //ip default

	public static String getLastIpAddress() {
		return lastIpAddress;
	}

	public static void setLastIpAddress(String ip) {
		lastIpAddress = ip;
	}
	
	/**
	 * Opens its own DBFacade, runs both counter updates (gate devices first, then events) and
	 * closes the facade even when either call throws.
	 */
	public void setMaxCount()
	{
		DBFacade db = null;
		try {
			db = new DBFacade(context);
			db.setMaxCounterForGateDevice();
			db.setMaxCounterForEvent();	
		}finally{
			if(db != null)
				db.close();
		}
	}
	
	/**
	 * Shared editor listener that isValidCPF and isValidName attach to a field after setting an
	 * error on it.
	 */
	public TextView.OnEditorActionListener clearErrorEditText = new ErrorClearingEditorListener(Utils.this);
	/**
	 * Holds the "no gate" dialog shown by openGate when the user has no accessible gate.
	 */
	AlertDialog noLicenseDialog;

	/**
	 * Shows one of three results: the "no gate" choice dialog, a toast when Bluetooth is not
	 * usable, or the open-gate dialog with sync, car and pedestrian buttons.
	 */
	public void openGate(final Activity activity, BluetoothService btService, Gate gate){

		Integer count = 0;
		// A gate without BLE info is treated as no gate chosen, so the dialog acts on all gates
		// rather than one.
		if(gate != null && gate.getBleInfo() == null){
			gate = null;
		}
		DBFacade db = null;
		try {
			db = new DBFacade(activity);
			
			// The count uses the stored user id; with no user saved, the lookup runs for id -1.
			count = db.listAllAccessibleGates(getUserId()).size();
			if(count == 0)
			{
				List<String> actions = new ArrayList<String>();
				actions.add("Solicitar acesso");
				actions.add("Adquirir licença ou produtos");
				actions.add("Informações de utilização");
				actions.add("Voltar");

				ArrayAdapter<String> noLicenceAdapter = new ArrayAdapter<String>(activity, R.layout.dialog_no_licence, actions);
				AlertDialog.Builder noLicenseBuilder = new AlertDialog.Builder(activity);
				noLicenseBuilder.setTitle("Sem Portão para Acionar");

				// Item 0 starts checked; DialogOptionsListener receives this instance and the
				// activity to act on the chosen row.
				noLicenseBuilder.setSingleChoiceItems(noLicenceAdapter, 0, new DialogOptionsListener(Utils.this, activity));

				noLicenseDialog = noLicenseBuilder.create();
				noLicenseDialog.show();
				
				// Returning here still runs the finally block, so the database is closed before
				// the dialog stays open.
				return;
			}
		}finally{
			if(db != null)
				db.close();
		}

		if(btService != null){
			btService.isBLEApiRunning();
		}

		// Bluetooth counts as usable only with a service, a running BLE API and isBluetooth40On()
		// returning 1 or more; any other case shows the toast and builds no dialog.
		if(btService == null || !btService.isBLEApiRunning() || btService.isBluetooth40On() < 1){
			Toast.makeText(activity, R.string.err_cant_open_gate_btn_off, Toast.LENGTH_LONG).show();
			return;
		}


		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.dialog_t_open_gate);

		View view = activity.getLayoutInflater().inflate(R.layout.dialog_open_gate, null);

		View.OnClickListener btnListener = new OpenGateClickListener(Utils.this, activity, gate);

		view.findViewById(R.id.btnSync).setOnClickListener(btnListener);

		BleDevice bleDevice = null;
		boolean isEnableSync = false;
		if(gate != null){
			// Looks the gate up in the BLE library's device map by its BLE info; an unknown gate
			// gives null and keeps sync hidden.
			bleDevice = btService.galnoRa.meusBLEs.get(gate.getBleInfo());

			if(bleDevice != null && bleDevice.listaBranca != null){
				isEnableSync = true;
			}
		}
		else  if(count > 0){
			isEnableSync = true;
		}

		if(isEnableSync){
			view.findViewById(R.id.btnSync).setVisibility(View.VISIBLE);
		}else{
			view.findViewById(R.id.btnSync).setVisibility(View.GONE);
		}

		// The same local variable is reused for each button, so every view keeps the listener it
		// was given before the variable is reassigned.
		btnListener = new CarGateClickListener(Utils.this, activity, gate);
		view.findViewById(R.id.btnMain).setOnClickListener(btnListener);

		btnListener = new PedestrianGateClickListener(Utils.this, activity, gate);
		view.findViewById(R.id.btnWalk).setOnClickListener(btnListener);

		builder.setView(view);

		builder.setNeutralButton(R.string.btn_voltar, null);

		gateDialog = builder.create();
		gateDialog.show();
	}

	/**
	 * Returns true at the first licence whose gate BLE equals the gate's BLE info and attaches
	 * that licence to the gate as a side effect; an empty list gives false and leaves the gate
	 * unchanged.
	 */
	public boolean isManagedGateByCurrentUser(Gate gate, List<License> licenses) {
		for(License l: licenses){
			if(l.getGateBle().equals(gate.getBleInfo())){
				gate.setLicense(l);
				return true;
			}
		}
		return false;
	}

	/**
	 * The maker name is dropped when the model already begins with it (case-sensitive);
	 * manufacturer "abc" with model "abc One" gives "Abc One", while model "X1" gives "Abc X1".
	 */
	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		if (model.startsWith(manufacturer)) {
			return capitalizeFirst(model);
		} else {
			return capitalizeFirst(manufacturer) + " " + model;
		}
	}

	private static String capitalizeFirst(String s) {
		// Null or empty input gives an empty string rather than an exception.
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}

	/**
	 * Clears the session keys in one commit; keys not listed here, such as the block method and
	 * the first-sync flag, survive.
	 */
	public void resetContext(){
		preferences.edit()
				.remove(Constants.SHARED_PREFS_PROTECTED)
				.remove(Constants.SHARED_PREFS_MYCRB)
				.remove(Constants.HOST_IP)
				.remove(Constants.SHARED_PREFS_STATE_PANIC)
				.remove("mustSyncLicense")
				.remove(Constants.SHARED_PREFS_END_DLST)
				.remove(Constants.SHARED_PREFS_INITIAL_DLST)
				.remove("idUser")
				.remove(Constants.SHARED_PREFS_GESTURE_PASSWORD)
				.remove(Constants.LAST_SYNCED_COUNTER)
				.remove(Constants.LAST_PANIC_EVENT_COUNTER_SENT)
				.remove(Constants.LAST_PANIC_EVENT_COUNTER_SENT)
				.commit();
	}

	public boolean hasPanicLicense() {
		DBFacade db = null;
		try{
			db = new DBFacade(context);
			return db.userHasPanicLicense(getUserId());
		}finally{
			if(db != null)
				db.close();
		}
	}

	/**
	 * Builds a new LicenseStatus on every call from two database counts.
	 */
	public LicenseStatus gateLicensesType(){
		LicenseStatus response = new LicenseStatus();

		DBFacade db = null;
		try {
			db = new DBFacade(context);

			// The basic count is all licenses less the full ones. For example, 5 in all and 2 full
			// give full = 2 and basic = 3.
			int totalAssociated = db.getGateControlLicenseCount(20);
			int totalProducts = db.getGateControlLicenseCount(1);

			response.setTotalGateControlTypeFull(totalAssociated);
			response.setTotalGateControlTypeBasic(totalProducts - totalAssociated);
		}finally{
			if(db != null)
				db.close();
		}

		return response;
	}
	public static String btGetter() {
		// Hand over the BTid number
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		String btid = bluetoothAdapter.getAddress();
		return btid;
	}
	public static String imeiGetter(final Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = telephonyManager.getDeviceId();

		return imei;

	}

	/**
	 * Each setter in this group commits synchronously, so the value is on disk when the call
	 * returns.
	 */
	public void saveIsProtectedByPass(boolean flag){
		SharedPreferences.Editor prefsPrivateEditor = preferences.edit();
		prefsPrivateEditor.putBoolean(Constants.SHARED_PREFS_PROTECTED, flag);
		prefsPrivateEditor.commit();
	}

	public void setMethodBlockApp(String flg){
		SharedPreferences.Editor prefsPrivateEditor = preferences.edit();
		prefsPrivateEditor.putString(Constants.SHARED_PREFS_METHOD_BLOCK, flg);
		prefsPrivateEditor.commit();
	}

	public String getMethodBlock(){
		String flg = "";
		// Returns an empty string when no block method was ever saved.
		flg = preferences.getString(Constants.SHARED_PREFS_METHOD_BLOCK, "");
		return flg;
	}

	public void saveGesturePassword(char[] password){
		SharedPreferences.Editor prefsPrivateEditor = preferences.edit();
		prefsPrivateEditor.putString(Constants.SHARED_PREFS_GESTURE_PASSWORD, String.valueOf(password));
		prefsPrivateEditor.commit();
	}

	public char[] getGesturePassword(){
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns an empty array when no gesture password is stored.
		return preferences.getString(Constants.SHARED_PREFS_GESTURE_PASSWORD, "").toCharArray();
	}

	public void saveUserID(long id){

		SharedPreferences.Editor prefsPrivateEditor = preferences.edit();
		prefsPrivateEditor.putLong("idUser", id);
		prefsPrivateEditor.commit();
	}
	
	public boolean hasCompletedFirstSync()
    {
		// False until setCompletedFirstSync runs; resetContext does not remove this key.
		return preferences.getBoolean("hasCompletedFirstSync", false);		
    }
	
	public void setCompletedFirstSync()
	{
		SharedPreferences.Editor prefsPrivateEditor = preferences.edit();
		prefsPrivateEditor.putBoolean("hasCompletedFirstSync", true);
		prefsPrivateEditor.commit();
	}

	/**
	 * Obtem o id do usuário logado
	 */
	public long getUserId(){
		
		// -1 means no user is saved; saveEvent and getTrackPreference check for it.
		return preferences.getLong("idUser", -1);
	}
	/**
	 * Save DLST Activation Date
	 */
	public boolean saveDLST(long initialDlst, long endDlst) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong(Constants.SHARED_PREFS_INITIAL_DLST, initialDlst);
		editor.putLong(Constants.SHARED_PREFS_END_DLST, endDlst);
		return editor.commit();
	}
	
	/**
	 * Index 0 is the start value and index 1 the end value; each is -1 when not saved.
	 */
	public long[] getDLST(){
		long ret[] = new long[2];
		ret[0] = preferences.getLong(Constants.SHARED_PREFS_INITIAL_DLST, -1);
		ret[1] = preferences.getLong(Constants.SHARED_PREFS_END_DLST, -1);
		return ret;
	}

	/**
	 * Salva se o usuário optou por enviar suas coordenadas ao encarar do pânico.
	 */
	public void saveTrackPreference(boolean track) {
	
		DBFacade facade = null;
		try{
			facade = new DBFacade(context);
			User user = facade.getUser(getUserId());
			user.setTrackPanic(track);
			facade.persistUser(user, false);
		}finally{
			if(facade != null)
				facade.close();
		}
	}

	/**
	 * Recupera a preferencia se pode ou não enviar coordenadas na hora de pânico
	 */
	public boolean getTrackPreference() {
		// With no stored user this returns false without opening the database.
		if(getUserId() == -1)
			return false;
		
		DBFacade facade = null;
		try{
			facade = new DBFacade(context);
			return facade.getUser(getUserId()).isTrackPanic();
		}finally{
			if(facade != null)
				facade.close();
		}
	}

	/**
	 * Keeps the saved panic flag and the in-memory key in step; the key is updated only when the
	 * library has created one.
	 */
	private void setPanicState(boolean mustStart) {

		SharedPreferences.Editor prefsPrivateEditor = preferences.edit();
		prefsPrivateEditor.putBoolean(Constants.SHARED_PREFS_STATE_PANIC, mustStart);
		if(GalnoRa.myKey != null){
			GalnoRa.myKey.panicOn = mustStart;
		}
		prefsPrivateEditor.commit();
	}

	/**
	 * Obtem se o botão do pânico está ou não acionado
	 */
	public boolean isOnPanic(){
		return preferences.getBoolean(Constants.SHARED_PREFS_STATE_PANIC, false);
	}

	public boolean isFindingME(){
		return preferences.getBoolean(Constants.SHARED_PREFS_STATE_FINDME, false);
	}

	public void setFindingME(boolean isOn){
		preferences.edit().putBoolean(Constants.SHARED_PREFS_STATE_FINDME, isOn).commit();
	}

	/**
	 * Does nothing at all when the user has no panic licence, so neither the saved state nor the
	 * service changes; otherwise both start and stop are sent to PanicService through
	 * startService.
	 */
	public void activePanic(boolean mustStart, String previousActivator, boolean teste) {

		DBFacade facade = null;
		try{
			facade = new DBFacade(context);
			boolean hasPanicLicense = facade.userHasPanicLicense(getUserId());
			if(hasPanicLicense){
				setPanicState(mustStart);
				Intent startSchedule = new Intent(context, PanicService.class);
				if(mustStart){
					// The previous activator is forwarded under "sKey" only when present, while
					// the test flag is always sent on start.
					if(previousActivator != null){
						startSchedule.putExtra("sKey", previousActivator);
					}
					startSchedule.putExtra("TESTE", teste);
					context.startService(startSchedule);
				}
				else{
					// Stopping uses the same service with a "stopPanic" extra rather than
					// stopService.
					startSchedule.putExtra("stopPanic", true);
					context.startService(startSchedule);	
				}
			}
		}finally{
			if(facade != null)
				facade.close();
		}
	}

	public void setBluetoothServicePreference(boolean on){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean(Constants.SHARED_PREFS_STATE_BLUETOOTH_SERVICE, on);
		edit.commit();
	}

	/**
	 * This flag and the SyncMySafety flag below follow one pattern: set to true, cleared to false,
	 * read with a default of false.
	 */
	public void setPendingListCreation(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("PendingListCreation", true);
		edit.commit();
	}

	public boolean isPendingListCreation(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("PendingListCreation", false);
	}

	public void clearPendingListCreation(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("PendingListCreation", false);
		edit.commit();
	}
	
	public void setSyncMySafety(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("SyncMySafety", true);
		edit.commit();
	}

	public boolean isPendingSyncMySafety(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("SyncMySafety", false);
	}

	public void clearPendingSyncMySafety(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("SyncMySafety", false);
		edit.commit();
	}
	
	public boolean isOnBluetoothService(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		return prefs.getBoolean(Constants.SHARED_PREFS_STATE_BLUETOOTH_SERVICE, false);
	}

	/**
	 * The preference is written before the broadcast so receivers that read it see the new value.
	 */
	public void activeBluetoothService(boolean mustStart) {
		setBluetoothServicePreference(mustStart);
		Intent startSchedule = new Intent("com.gardera.MySafety.android.START_SCHEDULE");
		context.sendBroadcast(startSchedule);
		setBluetoothServicePreference(mustStart);
	}

	/**
	 * @param to destinatário
	 * @param subject 
	 * @param text
	 * @throws MessagingException 
	 * @throws IOException 
	 */
	public static void sendEmail(Context ctx,String to, String subject, String text) throws IOException, MessagingException {
		
		// Allows every operation, network included, on the calling thread for the rest of that
		// thread's life, not just for this call.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		// Host and port come from preferences, falling back to the defaults shown when unset.
		new SendMail(to,subject,text,settings.getString("SMTP_HOST", "mail.example"),settings.getString("SMTP_PORT", "587"));
		
	}

	public void sendPanicSMS(String number, String buffer) 
	{ 
		Log.d("MySafety_DB", "phoneNumber .: "+ number+" Mensagem .: "+buffer);

		SmsManager smsManager = SmsManager.getDefault();
		// divideMessage splits text longer than one SMS into parts; with null sent and delivery
		// intents no status comes back.
		ArrayList<String> parts = smsManager.divideMessage(buffer);
		smsManager.sendMultipartTextMessage(number, null, parts, null, null);
	}

	public static String formatDayMonth(int day, int month){
		return Utils.formatDayMonth(day, month, "");
	}

	/**
	 * Formata nn<delimitador>nn completando com 0 à esquerda
	 */
	public static String formatDayMonth(int day, int month, String delimeter){
		// Pads single-digit values with a leading zero: day 5, month 12 and "/" give "05/12"; the
		// two-argument form gives "0512".
		StringBuilder ret = new StringBuilder();

		if(String.valueOf(day).length() < 2){
			ret.append("0");
		}
		ret.append(day);
		ret.append(delimeter);

		if(String.valueOf(month).length() < 2){
			ret.append("0");
		}
		ret.append(month);

		return ret.toString();

	}

	/**
	 * The hex string from BigInteger drops leading zeros, so a digest starting with a zero byte
	 * yields fewer than 32 characters; if MD5 is unavailable the input is returned unchanged.
	 */
	public static String MD5_Hash(String s) {
		MessageDigest m = null;

		try {
			m = MessageDigest.getInstance("MD5");
			m.update(s.getBytes(),0,s.length());
			s = new BigInteger(1,m.digest()).toString(16);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return s;
	}

	public boolean hasInternetConnection(){
		ConnectivityManager cm =(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network gives false; connecting counts as connected.
		return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting();
	}

	public boolean isGpsOn(){
		boolean isEnabled = false;

		// False when the device has no GPS hardware or the provider query throws.
		if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)) {
			LocationManager locationManager = (LocationManager) context
					.getSystemService(Context.LOCATION_SERVICE);

			try{
				isEnabled = locationManager
						.isProviderEnabled(LocationManager.GPS_PROVIDER);
			}catch(Exception e){
				//Do nothing
			}
		}

		return isEnabled;
	}

	/**
	 * Grava um evento na base de dados
	 */
	public void saveEvent(EventTypeName event, String arg1, String arg2){

		// The event is stamped with the current time in milliseconds.
		long date = Calendar.getInstance().getTimeInMillis();
		saveEvent(event, arg1, arg2, date);
	}

	/**
	 * Grava um evento na base de dados
	 */
	public void saveEvent(EventTypeName event, String arg1, String arg2, long date){
		DBFacade facade = null;
		try{
			facade = new DBFacade(context);
			if(Log.isLoggable("MySafety_DB", Log.DEBUG))
				Log.d("MySafety_DB", "Name: " + event + " ARG1:"+arg1 +" ARG2"+arg2+ " Date : "+date);

			//evita gravar eventos antes da criação do usuário
			if(getUserId() == -1){
				Log.w("MySafety_DB", "Evitando evento capturado antes de criação do usuário. "+ event.name()+ " "+arg1+" "+arg2);
				return;
			}

			Event ev = new Event(getUserId());
			ev.setEventType(event.name());
			ev.setArg1(arg1);
			ev.setArg2(arg2);
			ev.setDate(date);
			facade.persistEvent(ev, false);
		}finally{
			if(facade != null)
				facade.close();
		}
	}

	/**
	 * The finish flag is passed to LocationSettingsListener, which handles the OK press.
	 */
	public static void warnDialog(final Context context,int title,int message,final boolean finishApp){

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.btn_ok, new LocationSettingsListener(finishApp, context));

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	public static void warnDialog(final Context context,int title,String message){

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.btn_ok, new NoOpClickListener());

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	public static void showBLEServiceError(Context ctx){
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setNeutralButton(R.string.btn_fechar, new NoOpDialogClickListener());
		builder.setTitle(R.string.dialog_t_error);
		builder.setMessage(R.string.dialog_m_ble_failed);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Compara os horários de início e fim de coleta de eventos de bluetooth, retornando true
	 * somente se o horário inicial for anterior ao final.
	 */
	public static boolean checkTime(String startTime,String stopTime)
	{
		// Both values must parse as integers, or NumberFormatException is thrown; "0800" and
		// "1730" give 800 < 1730, true, and equal times give false.
		int startTp = Integer.parseInt(startTime);
		int stopTp = Integer.parseInt(stopTime);

		if(startTp<stopTp)
		{
			return true;
		}
		else
		{	
			return false;
		}
	}

	/**
	 * Writes the whole server snapshot in one transaction; any exception skips
	 * setTransactionSuccessful, so endTransaction rolls everything back and the method returns
	 * false.
	 */
	public boolean persistUserData(JSONObject response) {
		
		SQLiteDatabase db = null;
		DBFacade facade = null;
		try{
			User user = new User(response);
			facade = new DBFacade(context);
			db = facade.getWritableDatabase();
			db.beginTransaction();
			if(Log.isLoggable("MySafety_WS", Log.DEBUG))
				Log.d("MySafety_WS", "Salvando usuário");

			facade.persistUser(user, true, db);

			if(Log.isLoggable("MySafety_WS", Log.DEBUG))
				Log.d("MySafety_WS", "Salvando Feriados ");
			// Every array read uses getJSONArray, so a missing key throws and aborts the whole
			// save.
			JSONArray holidays = response.getJSONArray("holidays");
			for(int i = 0; i < holidays.length(); i++){
				//salva os feriados gerais
				Holiday holiday = new Holiday(holidays.getJSONObject(i));
				// General holidays flagged as deleted are not persisted.
				if(!holiday.isDeleted())
					facade.persistHoliday(holiday, true, db);
			}

			if(Log.isLoggable("MySafety_WS", Log.DEBUG))
				Log.d("MySafety_WS", "Salvando portões e seus feriados");

			JSONArray gates = response.getJSONArray("gates");
			for(int i = 0; i < gates.length(); i++){
				JSONObject gateObject = gates.getJSONObject(i);
				Gate gate = new Gate(gateObject);
				facade.persistGate(gate, true, db);
				
				//salva os feriados específicos do gate
				JSONArray gateHolidays = gateObject.getJSONArray("gateHolidays");
				for(int j = 0; j < gateHolidays.length(); j++){
					JSONObject gateHolidayObject = gateHolidays.getJSONObject(j);
					GateHoliday gateHoliday = new GateHoliday(gateHolidayObject);
					facade.persistGateHoliday(gateHoliday, true, db);
				}
			}

			if(Log.isLoggable("MySafety_WS", Log.DEBUG))
				Log.d("MySafety_WS", "Salvando devices e gateDevices");
			JSONArray devices = response.getJSONArray("devices");
			for(int i = 0; i < devices.length(); i++){
				JSONObject deviceObject = devices.getJSONObject(i); 
				Device device = new Device(deviceObject);
				facade.persistDevice(device, true, db);
				
				//salva os gateDevices do device
				JSONArray gateDevices = deviceObject.getJSONArray("gateDevices");
				for(int j = 0; j < gateDevices.length(); j++){
					JSONObject gateDeviceObject = gateDevices.getJSONObject(j);
					GateDevice gateDevice = new GateDevice(gateDeviceObject);
					facade.persistGateDevice(gateDevice, true, db);
				}
			}

			if(Log.isLoggable("MySafety_WS", Log.DEBUG))
				Log.d("MySafety_WS", "Salvando panicTriggers");
			JSONArray panicTriggers = response.getJSONArray("panicTriggers");
			for(int i = 0; i < panicTriggers.length(); i++){
				JSONObject panicTriggerObject = panicTriggers.getJSONObject(i);
				PanicTrigger panicTrigger = new PanicTrigger(panicTriggerObject);
				facade.persistPanicTrigger(panicTrigger, true, db);
			}

			if(Log.isLoggable("MySafety_WS", Log.DEBUG))
				Log.d("MySafety_WS", "Salvando panicActivators");
			JSONArray panicActivators = response.getJSONArray("panicActivators");
			for(int i = 0; i < panicActivators.length(); i++){
				JSONObject panicActivatorObject = panicActivators.getJSONObject(i);
				PanicActivator panicActivator = new PanicActivator(panicActivatorObject);
				facade.persistPanicActivator(panicActivator, true, db);
			}

			if(Log.isLoggable("MySafety_WS", Log.DEBUG))
				Log.d("MySafety_WS", "Salvando licenças");
			JSONArray licenses = response.getJSONArray("licenses");
			for(int i = 0; i < licenses.length(); i++){
				JSONObject licenseObject  = licenses.getJSONObject(i);
				License license = new License(licenseObject);
				facade.persistLicense(license, true, db);
			}

			if(Log.isLoggable("MySafety_WS", Log.DEBUG))
				Log.d("MySafety_WS", "Salvando panicLicenses");
			// Panic licences are wiped and rebuilt from the response, so the table mirrors the
			// server list exactly.
			facade.deletePanicLicenses(db);//limpa as licenças de pânico antes de salvar novamente.
			JSONArray panicLicenses = response.getJSONArray("panicLicenses");
			for(int i = 0; i < panicLicenses.length(); i++){
				JSONObject panicLicenseObject = panicLicenses.getJSONObject(i);
				PanicLicense panicLicense = new PanicLicense(panicLicenseObject);
				facade.persistPanicLicense(panicLicense, true, db);
			}

			if(Log.isLoggable("MySafety_WS", Log.DEBUG))
				Log.d("MySafety_WS", "Salvando accessSchedules");
			JSONArray schedules = response.getJSONArray("accessSchedules");
			for(int i = 0; i < schedules.length(); i++){
				JSONObject schedulesObject = schedules.getJSONObject(i);
				AccessSchedules schedule = new AccessSchedules(schedulesObject);
				facade.persistAccessSchedule(schedule, true, db);
			}

			if(Log.isLoggable("MySafety_WS", Log.DEBUG))
				Log.d("MySafety_WS", "Salvando accesProfiles e as associaçoes com accessSchedules");
			JSONArray profiles = response.getJSONArray("accessProfiles");
			for(int i = 0; i < profiles.length(); i++){
				JSONObject profileObject = profiles.getJSONObject(i);
				AccessProfile profile = new AccessProfile(profileObject);
				facade.persistAccessProfile(profile, true, db);

				JSONArray profileSchedules = profileObject.getJSONArray("profileAccessSchedules");
				for(int j = 0; j <profileSchedules.length(); j++ ){
					JSONObject profileScheduleObject = profileSchedules.getJSONObject(j);
					AssociationAccessProfilesSchedules schedule = new AssociationAccessProfilesSchedules(profileScheduleObject);
					// Each link carries its deleted flag, so removals from a profile are passed on
					// as well.
					facade.associateScheduleToProfile(schedule.getIdSchedule(), 
							profile.getId(), schedule.getDeleted(), true, db);
				}
			}
			// This preference write is not part of the database transaction and stays even if a
			// later step fails.
			saveUserID(user.getId());

			// remove as licenças delegadas deste cpf antes de atualizar elas.
			facade.deleteDelegatedLicenses(user.getCpf(), db);

			db.setTransactionSuccessful();
		}catch(Exception ee){
			Log.e("MySafety_WS","Erro baixando dados de usuário", ee);
			return false;
		}finally{
			if(db != null){
				db.endTransaction();
				db.close();
			}
		
			if(facade != null)
				facade.close();
		}
		return true;
	}

	/**
	 * True only when a running process named after this package has foreground importance; a null
	 * process list gives false.
	 */
	public boolean isAppOnForeground(Context context) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		if (appProcesses == null) {
			return false;
		}
		final String packageName = context.getPackageName();
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
					&& appProcess.processName.equals(packageName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * An inner class, so each instance needs an enclosing Utils object.
	 */
	public class LatLng{

		double lat;
		double lng;
		public LatLng(double latI, double lngI){
			lat = latI;
			lng = lngI;
		}

		public double getLat() {
			return lat;
		}

		public double getLng() {
			return lng;
		}
	}

	/**
	 * Converte um número do formato 4 dígitos base 36.
	 */
	public static Long convertFrom4Digits(String codified){

		char[] chars = codified.toCharArray();
		Long value = 0l;

		for(int i = 0; i < chars.length; i++){

			int base = (int) chars[i];
			// Characters from code 65 ('A') up are letters worth 10 and more; anything below is
			// treated as a digit.
			if(base >= 65){
				base -= 65;
				base += 10;
			}else {
				base -= 48;
			}

			double power = Math.pow(36, i);
			int product = (int) (base * power);

			value += product;
		}

		return value;
	}

	/**
	 * Converte um número para o formato 4 dígitos base 36. O máximo número suportado é 1679615.
	 */
	public static String convertTo4Digits(int number) {

		// 1679615 is 36^4 - 1, the largest value four base 36 digits can hold.
		if(number > 1679615){
			throw new IllegalArgumentException("Numero máximo para conversão: 1679615");
		}

		char[] chars = { '0', '0', '0', '0' };

		int toDivide = number;
		int rest = toDivide % 36;
		for(int i = 0; i < chars.length; i++){

			if(rest > 9){
				rest -= 10;
				rest += 65;//transforma no código de A-Z
				int c = (char) rest; //adiciona char A-Z na posição do array
				chars[i] = (char)c;
			}else {
				rest += 48;
				int c = (char)rest; //adiciona char 0-9 na posição do array
				chars[i] = (char)c;
			}
			toDivide /= 36;
			rest = toDivide % 36;
		}

		return new String(chars);
	}

	/**
	 * Sets the first trigger to 16:39 today, keeping the current seconds and milliseconds, and
	 * repeats about daily; RTC does not wake a sleeping device.
	 */
	public void registerAlarm() {

		Calendar alarmCalendar = Calendar.getInstance();
		alarmCalendar.set(Calendar.HOUR_OF_DAY, 16);//16:39
		alarmCalendar.set(Calendar.MINUTE, 39);

		AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		Intent intent = new Intent(context, StartSync.class);
		intent.putExtra(Constants.FORCE_SYNC, true);

		// Request code 0 with FLAG_UPDATE_CURRENT replaces any earlier pending intent and its
		// extras instead of adding a second alarm.
		PendingIntent pIntent =PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		alarmMgr.setInexactRepeating(AlarmManager.RTC,
				alarmCalendar.getTimeInMillis(),
				AlarmManager.INTERVAL_DAY,
				pIntent);
	}
	/**
	 * Cancela o alarme de sincronização com o servidor
	 */
	public void unregisterAlarm() {

		AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		Intent intent = new Intent(context, StartSync.class);
		// Intent matching ignores extras, so this finds the pending intent built in registerAlarm;
		// FLAG_NO_CREATE returns null when none exists, and then nothing is cancelled.
		PendingIntent pIntent =PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE);

		if(alarmMgr != null && pIntent != null){
			alarmMgr.cancel(pIntent);
		}

	}

	public boolean isValidCPF(EditText editCpf) {

		String cpf = editCpf.getText().toString().trim();

		// The trimmed text must pass CpfValidator.isCPF_OR_CNPJ, so either number form is
		// accepted.
		if (!CpfValidator.isCPF_OR_CNPJ(cpf)) {
			editCpf.setError(context.getString(R.string.invalid_cpf));
			editCpf.setOnEditorActionListener(clearErrorEditText);
			return false;
		}

		return true;
	}

	public boolean isValidName(EditText editName) {
		// Fewer than three characters fails; the length is taken without trimming, so spaces
		// count.
		if(editName.getText().length() < 3){
			editName.setError(context.getString(R.string.name_must_contain_min_3_chars));
			editName.setOnEditorActionListener(clearErrorEditText);
			return false;
		}
		return true;
	}

	/**
	 * Verifica se o email é válido.
	 */
	public boolean isValidEmail(String email) {

		// The address is upper-cased before matching the platform email pattern.
		return Patterns.EMAIL_ADDRESS.matcher(email.toUpperCase()).matches();
	}

	/**
	 * Verifica se o app está bloqueado.
	 */
	public boolean isAppBlocked() {

		// Only the METHOD_NOT_BLOCKED value means unblocked; any other stored value returns true.
		String bloqueado = getMethodBlock();
		if(bloqueado.equals(Constants.METHOD_NOT_BLOCKED))
			return false;
		else
			return true;
	}

	/**
	 * Remove as informações do usuário do aparelho. Ele deverá fazer novo cadastro ou login. Esta ação
	 * é necessária quando sabemos que o usuário se deslogou em outro aparelho.
	 */
	public void logUserOut() {
		// Order matters: the database is reset, then the preferences cleared, then the id set to
		// -1 and the sync alarm cancelled.
		DBFacade facade =  new DBFacade(context);
		facade.resetDB();

		resetContext();
		saveUserID(-1L);//reinicia o id do usuário
		unregisterAlarm();
	}

	/**
	 * Permite forçar se uma sincronização de licenças deve ser efetuada.
	 */
	public void setMustSyncLicense(boolean sync) {
		preferences.edit().putBoolean("mustSyncLicense", sync).commit();
	}
	/**
	 *  {@link #setMustSyncLicense(boolean)}
	 */
	public boolean mustSyncLicenses() {

		// Defaults to true, so a sync is required until it is explicitly cleared; resetContext
		// removes the key, which restores that default.
		return preferences.getBoolean("mustSyncLicense", true);
	}

	/**
	 * With force false the saved id and the in-memory one are both cleared; with force true the
	 * in-memory id is copied to preferences, and only when the key object exists.
	 */
	public void setRandomCrbId(boolean force){

		if(!force){
			preferences.edit().remove(Constants.SHARED_PREFS_MYCRB).commit();

			if(GalnoRa.myKey != null)
				GalnoRa.myKey.randomID = null;

			return;
		}

		if(GalnoRa.myKey != null){
			SharedPreferences.Editor prefsPrivateEditor = preferences.edit();
			prefsPrivateEditor.putString(Constants.SHARED_PREFS_MYCRB,  GalnoRa.myKey.randomID);
			prefsPrivateEditor.commit();
		}
	}

	public String getRandomCrbId(){
		// Null when no id has been saved.
		return preferences.getString(Constants.SHARED_PREFS_MYCRB, null);
	}

	public void createInitialUserData(User user) {

		DBFacade facade = null;
		SQLiteDatabase db = null;
		try{
			facade = new DBFacade(context);
			db = facade.getWritableDatabase();
			db.beginTransaction();

			long userId = user.getId();
			user.setId(userId);
			// The user row is written first, then the two devices, whose new ids are stored on the
			// user and saved by a second write.
			facade.persistUser(user, true, db);

			long myPhoneId = facade.persistDevice(Device.createMyPhone(context, userId), false, db);
			user.setMyPhoneId(myPhoneId);

			long myCRBId = facade.persistDevice(Device.createMyCRB(context, userId), false, db);
			user.setMyCRBId(myCRBId);

			facade.persistUser(user, false, db);

			//Cria perfil liberado geral
			AccessProfile generalProfile = new AccessProfile();
			generalProfile.setName(Constants.NAME_PROFILE_ALL_ALLOWED);
			generalProfile.setGateType(GateType.Both);
			generalProfile.setCreatedDate(new Date().getTime());
			generalProfile.setIdUser(userId);
			facade.persistAccessProfile(generalProfile, false, db);

			//Cria perfil Bloqueado Total
			AccessProfile blockedProfile = new AccessProfile();
			blockedProfile.setName(Constants.NAME_PROFILE_ALL_BLOCKED);
			blockedProfile.setGateType(GateType.None);
			blockedProfile.setCreatedDate(new Date().getTime());
			blockedProfile.setIdUser(userId);
			facade.persistAccessProfile(blockedProfile, false, db);

			db.setTransactionSuccessful();
			// The id is saved only after the transaction is marked successful; an exception skips
			// it, rolls back on endTransaction and propagates to the caller.
			saveUserID(userId);
		}finally{

			if(db != null){
				db.endTransaction();
				db.close();
			}
			
			if(facade != null)
				facade.close();
		}

	}

}
