/*
 * Shared constants for the app: broadcast action names and ready-made Intents, the server base
 * URLs and REST path fragments, SharedPreferences keys, status, request and result codes, log
 * tags, and two enums for gate events and error kinds. Every field of an interface is implicitly
 * public, static and final. Each value here is therefore a fixed constant, reachable through the
 * interface name or by implementing the interface.
 */
package com.gardera.ineltec.utils;

import android.content.Intent;

public interface Constants {

	enum BleWebPortaoEventType {
		Connection_Error,
		Gate_Activation_Failure,
		Gate_ACL_Updated,
		Gate_Activation_Success,
		UNKNOWN,
		Gate_Generic
	}

	/**
	 * The two notification ids differ, so posting one of these notifications does not replace the
	 * other.
	 */
	int NOTIFICATION_ID = 287161;
	int LOW_BATT_NOTIFICATION_ID = 12312321;
	public final static String ACTION_STATUS_CONEXAO_PORTAO = "com.gardera.MySafety.ACTION_STATUS_CONEXAO_PORTAO";
	public final static String ACTION_CRB_KEEP_ALIVE = "com.gardera.MySafety.crb.KEEP_ALIVE";
	public final static String ACTION_PANIC_START_WITHOUT_LICENSES = "com.gardera.MySafety.ACTION_PANIC_START_WITHOUT_LICENSES";

	public final static String ACTION_SCAN = "ACTION_SCAN";
	
	/**
	 * Acao para acionar o portao
	 */
	public final static String ACTION_ACIONAR_GATE = "ACTION_TRIGGER_GATE";

	
	public final static String ACTION_PANIC_TICK = "ACTION_PANIC_TICK";

	/**
	 * Each of these Intent objects is a single shared instance, so any extras or flags a caller
	 * adds stay on that object for every later user.
	 */
	public final static Intent ACTION_PANIC_START = new Intent("com.gardera.MySafety.ACTION_START_PANIC");
	
	public final static Intent ACTION_PANIC_STOP = new Intent("com.gardera.MySafety.ACTION_STOP_PANIC");

	public final static Intent ACTION_PANIC_START_WITHOUT_ACTIONS = new Intent("com.gardera.MySafety.ACTION_PANIC_START_WITHOUT_ACTIONS");

	public final static Intent ACTION_SERVICE_REFRESH = new Intent("ACTION_SERVICE_REFRESH");

	public final static String COM_PHI_INELTEC_SERVICES_APP_EXIT = "com.gardera.MySafety.services.AppExit";
	
	/**
	 * The ports are kept as strings so they concatenate straight into the host URLs below.
	 */
	public final static String HTTP_PORT = "8080";
	
	public final static String HTTPS_PORT = "8443";
	
	public final static String HTTP = "http://";
	
	public final static String HOSTNAME = "server.example";
	
	/**
	 * Built at class load from the scheme, HOSTNAME, port 8443 and the /mysafety context path;
	 * HTTP_HOST has the same shape with port 8080.
	 */
	public final static String HTTPS_HOST = "https://"+HOSTNAME+":"+HTTPS_PORT + "/mysafety";

	public final static String HTTP_HOST = HTTP+HOSTNAME+":"+HTTP_PORT + "/mysafety";
	
	/**
	 * Unlike HTTPS_HOST, this ends in a slash, so appending a path that already starts with one
	 * gives a double slash.
	 */
	public final static String MYSAFETY_URL = HTTPS_HOST + "/";
	
	public final static String JUSTLOGGEDIN = "JUSTLOGGEDIN";

	/**
	 * The REST paths from here on begin with a slash and carry no host, so they can follow
	 * HTTPS_HOST or HTTP_HOST directly.
	 */
	public final static String FIRST_SYNC = "/rest/syncUserAndLicenses";

	public final static String CREATE_USER = "/createUser";

	public final static String SAVE_USER = "/rest/saveUser";

	public final static String SAVE_DEVICE = "/rest/saveDeviceList";
	
	public final static String CHANGE_PHONE = "/rest/updatePhone";

	public final static String SAVE_GATE = "/rest/saveGateList";
	
	public final static String SAVE_GATE_DEVICE = "/rest/saveGateDeviceList";

	public final static String SAVE_EVENT = "/rest/saveEventList";

	public final static String LOGIN = "/login";

	public final static String WEB_SEND_ACCESS_REQUEST = "/rest/requestGateAccess";

	public final static String WEB_MYSAFETY = "/mysafety";

	/**
	 * Ends in a slash so an identifier can be appended as the last path segment; GET_USER has the
	 * same form.
	 */
	public final static String WEB_GET_AUTHORIZATION_REQUESTS = "/rest/pendingRequests/";

	public final static String UPDATE_REQUEST = "/rest/updateRequest";
	
	public final static String GET_USER = "/rest/user/";
	
	/**
	 * Ends with a query parameter that has no value yet, so the id is appended directly after the
	 * equals sign.
	 */
	public final static String MY_LICENSES = "/rest/licenses?id=";
	
	public final static String PAIR = "PAIR_DEVICE";

	public final static String EMAIL_SEND = "EMAIL_SEND";
	
	public final static String ASSOCIATE_PANIC = "/rest/associatePanicLicense";
	
	public final static String DELETE_PANIC = "/rest/deletePanicAssociation";

	/**
	 * Where these strings name stored preferences, changing one's text leaves data already saved
	 * under the old text unreachable.
	 */
	public final static String SHARED_PREFS_STATE_BLUETOOTH_SERVICE = "SHARED_PREFS_STATE_BLUETOOTH_SERVICE";

	public final static String SHARED_PREFS_STATE_PANIC = "SHARED_PREFS_STATE_PANIC";

	public final static String LAST_PANIC_EVENT_TIME = "lastPanicEventTime";
	public final static String LAST_PANIC_EVENT_DATE_SENT = "lastPanicEventDateSent";
	public final static String LAST_PANIC_EVENT_COUNTER_SENT = "lastPanicEventCounterSent";
	
	public final static String SHARED_PREFS_STATE_FINDME = "SHARED_PREFS_STATE_FINDME";

    public final static String SHARED_PREFS_PROTECTED = "SHARED_PREFS_PROTECTED";

    public final static String SHARED_PREFS_MYCRB = "SHARED_PREFS_MYCRB";
    
	public final static String SHARED_PREFS_GESTURE_PASSWORD= "SHARED_PREFS_GESTURE_PASSWORD";

    public final static String SHARED_PREFS_METHOD_BLOCK= "SHARED_PREFS_MTHOD_BLOCK";
    
	public final static String SHARED_PREFS_WAIT_CONN= "SHARED_PREFS_WAIT_CONN";
     
	public final static String SHARED_PREFS_INITIAL_DLST = "SHARED_PREFS_INITIAL_DLST";
     
	public final static String SHARED_PREFS_END_DLST = "SHARED_PREFS_END_DLST";

	public final static String FORCE_SYNC = "FORCE_SYNC";

	public final static String EVENT_TYPE_ATTR = "EVENT_TYPE_ATTR";

	public final static String SHARED_PREFS_SYNC_ONLY_WIFI = "SYNC_ONLY_WIFI";

	public final static String BLE_ID_ATTR = "BLE_ID_ATTR";
	
	public final static String GATE_TRIGGER = "GATE_TRIGGER";
	
	public final static String HOST_IP = "HOST_IP";

	public final static String CREATE_ACTVATION_CODE = "/rest/createGateActivationCode";

	public final static String METHOD_NOT_BLOCKED = "NOT_BLOCKED";
	
	public final static String METHOD_BLOCK_LOGIN = "METHOD_BLOCK_LOGIN";

	public final static String METHOD_BLOCK_GESTUAL = "METHOD_BLOCK_GESTUAL";

	public final static String NAME_PROFILE_ALL_BLOCKED = "Bloqueado";

	public final static String NAME_PROFILE_ALL_ALLOWED = "Liberado Geral";
	
	public final static int CRB_SILENT = 0;
	
	public final static int CRB_LED_ON_DISTANCE = 1;
	
	public final static int CRB_BEEP_ON_DISTANCE = 2;
	
	public final static String LAST_SYNCED_COUNTER = "last_synced_counter";
	public final static String LAST_SYNCED_TIME = "last_synced_time";

	public final static String MUST_SYNC_LICENSE = "mustSyncLicense";

	public final static String GET_EVENT_TYPES = "/rest/eventTypes";
	
	

	/**
	 * These status numbers do not follow their declaration order: CONNECTING is 0, SYNCHRONIZING
	 * 1, SENDING 2, SAVING 3 and AUTHENTICATING 4.
	 */
	public final static int SYNCHRONIZING = 1;
	
	public final static int CONNECTING = 0;

	public final static int SAVING = 3;

	public final static int AUTHENTICATING = 4;

	public final static int SENDING = 2;

	
	/**
	 * These shorts are declared without static or final, yet as interface fields they are still
	 * public static final constants 1, 2 and 3.
	 */
	public short BLE_DEVICE_TYPE_CRB = 1;

	public short BLE_DEVICE_TYPE_GATE = 2;

	public short BLE_DEVICE_TYPE_PHONE = 3;

	
	public final static int PANIC_TYPE_SMS = 0;
	public final static int PANIC_TYPE_EMAIL = 1;
	
	/**
	 * Both values are negative, so neither can equal PANIC_TYPE_SMS (0) or PANIC_TYPE_EMAIL (1).
	 */
	public final static int TYPE_ALL_WITH_DELETEDS = -2;
	public final static int TYPE_ALL_WITHOUT_DELETEDS = -1;
	
	/**
	 * REQ_CREATE_PATTERN, REQ_COMPARE_PATTERN and REQUEST_CODE_PAIR all differ, so whichever code
	 * comes back identifies its request.
	 */
	public final static int REQ_CREATE_PATTERN = 5121;

	public final static int REQ_COMPARE_PATTERN = 6623;

	public final static int REQUEST_CODE_PAIR = 1;

	/**
	 * Both result codes differ from Activity.RESULT_OK (-1) and RESULT_CANCELED (0).
	 */
	public final static int RESULT_PERMISSION_ERROR=45645;

	public final static int RESULT_PERMISSION_SUCCESS=1111111;
	
	public final static String LOG_TAG_DB = "MySafety_DB";

	public final static String LOG_TAG_WEBSERVICE = "MySafety_WS";

	public final static String LOG_TAG_BT = "MySafety_BT";
	
	public final static String LOG_TAG_ACTIVITY = "MySafety_UI";

	/**
	 * These constants carry no codes of their own, so reordering them changes each one's
	 * ordinal().
	 */
	public enum ErrorCodes {
		InvalidWebResponseError,
		NO_AVAILABLE_PANIC_LICENSES,
		ConnectivityError,
		Unknown,
		timeout,
		ERROR_FROM_INELTEC_WEB_SERVICE,
		CONSTRAINT_ERROR,
		INVALID_USER_PERMISSION,
		INVALID_ACTIVATION_CODE,
		UNKOWN_ACCESS_REQUEST_STATE,
		UNKOWN_LICENSE_TYPE,
		LICENSE_TYPE_EMPTY,
		USER_NOT_FOUND,
		USER_ALREADY_HAS_LICENSE,
		ALL_OWNER_LICENSES_IN_USE,
		NO_USER_FOR_CPF,
		NO_GATE_FOR_DEVICE_BLE,
		INVALID_USER_OR_PASSWORD, WRONG_IMEI_FOR_USER,
		INVALID_RESPONSE_FROM_INELTEC_SERVICE, REQUEST_REJECTED_LESS_24H, UNKNOWN_ERROR
	}
	
}
