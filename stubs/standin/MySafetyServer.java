/*
 * Stand-in for the MySafety web server and the vendor's sign-up site, for running and testing the
 * app here (neither real server can be had). One JDK HttpServer on 127.0.0.1:8080 plays both: the
 * MySafety server under /mysafety (the app's server address set to 127.0.0.1), and the vendor's two
 * sign-up calls and its e-mail confirmation link under /ecommerce (the app's vendor site setting
 * pointed at http://127.0.0.1:8080). Everything is kept in memory, and every
 * reply is worked out from what was stored and sent. It sells nothing: a licence exists only where
 * a test or the start puts one with addLicense.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MySafetyServer {

	public static final String HOST = "127.0.0.1";
	public static final int PORT = 8080;
	private static final long DAY = 24L * 60 * 60 * 1000;
	/**
	 * System property holding the running HttpServer: each Robolectric sandbox loads its own copy of
	 * this class, and a later start() takes the port over from an earlier copy.
	 */
	private static final String RUNNING = "standin.MySafetyServer";
	private static MySafetyServer instance;

	/** A MySafety user and the rows he owns, which keep the ids the app gave them. */
	private static final class Account {
		final long id;
		String name, email, cpf, password, alertType = "Both";
		boolean trackPanic, panicStopped;
		long counter;
		Long myPhone, myCRB;
		final Map<Long, JSONObject> devices = new TreeMap<>(), holidays = new TreeMap<>(), triggers = new TreeMap<>(),
				activators = new TreeMap<>(), schedules = new TreeMap<>(), profiles = new TreeMap<>();
		final JSONArray events = new JSONArray();

		Account(long id) {
			this.id = id;
		}
	}

	private static final class Gate {
		final JSONObject json;
		final long manager;
		final Map<Long, JSONObject> holidays = new TreeMap<>();

		Gate(JSONObject json, long manager) {
			this.json = json;
			this.manager = manager;
		}

		long id() {
			return json.optLong("id");
		}
	}

	/** Ends a /rest call that lacks (401) or fails (403) Basic authentication. */
	@SuppressWarnings("serial")
	private static final class Refused extends Exception {
		final int status;

		Refused(int status) {
			this.status = status;
		}
	}

	private final HttpServer http;
	private final Random random = new Random();
	private long lastId; // ids and counters of the rows the server makes
	private final Map<Long, Account> users = new LinkedHashMap<>();
	private final Map<Long, Gate> gates = new LinkedHashMap<>();
	private final Map<String, JSONObject> gateDevices = new LinkedHashMap<>(); // by "device/user/gate"
	private final Map<Long, JSONObject> licenses = new LinkedHashMap<>(), panicLicenses = new LinkedHashMap<>(),
			requests = new LinkedHashMap<>();
	private final Map<String, Boolean> vendorAccounts = new HashMap<>(); // e-mail -> confirmed
	private final Map<String, String> confirmTokens = new HashMap<>();

	private MySafetyServer() throws IOException {
		http = HttpServer.create(new InetSocketAddress(HOST, PORT), 0);
		http.createContext("/mysafety", this::handle);
		http.createContext("/ecommerce", this::handle);
		http.start();
	}

	/** Starts the server with no data, or returns it when it already runs from this class loader. */
	public static synchronized MySafetyServer start() throws IOException {
		Object running = System.getProperties().get(RUNNING);
		if (instance != null && running == instance.http) return instance;
		if (running instanceof HttpServer)
			((HttpServer) running).stop(0);
		instance = new MySafetyServer();
		System.getProperties().put(RUNNING, instance.http);
		return instance;
	}

	public static synchronized void stop() {
		if (instance != null) {
			System.getProperties().remove(RUNNING, instance.http);
			instance.http.stop(0);
			instance = null;
		}
	}

	// ---- seeding and reading, for tests and the start ----

	/**
	 * Adds a user. With a phone IMEI he is one whose phone has synced: phone device 1 with that IMEI,
	 * CRB device 2, and the two profiles the app makes ("Liberado Geral" 1, "Bloqueado" 2, good
	 * for a year as the app makes them).
	 */
	public synchronized long addUser(String name, String email, String cpf, String passwordHash, String phoneImei)
			throws JSONException {
		if (byEmail(email) != null) throw new IllegalArgumentException("e-mail already used: " + email);
		Account a = newAccount(name, email, cpf, passwordHash);
		if (phoneImei != null) {
			a.devices.put(1L, device(a, 1, 3, "Meu Celular").put("imei", phoneImei));
			a.devices.put(2L, device(a, 2, 1, "Meu sKEY"));
			a.myPhone = 1L;
			a.myCRB = 2L;
			a.profiles.put(1L, profile(a, 1, "Liberado Geral", 3));
			a.profiles.put(2L, profile(a, 2, "Bloqueado", 0));
		}
		return a.id;
	}

	/** Adds a licence owned by the user (through his cpf), with the fields vo/License reads. */
	public synchronized long addLicense(long userId, String licenseType, int elementCount, long expireDate,
			String gateBle, String authorizationCode) throws JSONException {
		Account owner = users.get(userId);
		long id = next();
		licenses.put(id, new JSONObject().put("id", id).put("licenseType", licenseType)
				.put("elementCount", elementCount).put("createdDate", now()).put("expireDate", expireDate)
				.put("cpf", owner.cpf).put("gateBle", gateBle == null ? "" : gateBle)
				.put("authorizationCode", authorizationCode).put("counter", next()).put("deleted", 0));
		grantManager(owner);
		return id;
	}

	/**
	 * Adds a gate of the user. He manages it while he holds a live GATE_CONTROL licence for its BLE
	 * address, and his phone then gets access to it.
	 */
	public synchronized long addGate(String bleInfo, String name, long managerId) throws JSONException {
		long id = next();
		gates.put(id, new Gate(new JSONObject().put("id", id).put("name", name).put("description", "")
				.put("bleInfo", bleInfo).put("createdDate", now()).put("counter", next()).put("deleted", 0), managerId));
		grantManager(users.get(managerId));
		return id;
	}

	/** Binds a panic licence to an e-mail, as its owner does through the app. */
	public synchronized long associatePanicLicense(long licenseId, String email) throws JSONException {
		if (!licenses.containsKey(licenseId)) throw new IllegalArgumentException("no licence " + licenseId);
		return bind(licenseId, lower(email));
	}

	/** A vendor account for the e-mail, its e-mail confirmed or not. */
	public synchronized void addVendorAccount(String email, boolean confirmed) {
		vendorAccounts.put(lower(email), confirmed);
	}

	/** The server stops the user's panic: his event uploads are answered with "disabled": true until one reports the panic's end. */
	public synchronized void setPanicStopped(long userId, boolean stopped) {
		users.get(userId).panicStopped = stopped;
	}

	/** The user's id, or -1 when no user has that e-mail. */
	public synchronized long userId(String email) {
		Account a = byEmail(email);
		return a == null ? -1 : a.id;
	}

	/** The user document as the app downloads it, or null for an unknown user. */
	public synchronized JSONObject userDocument(long userId) throws JSONException {
		Account a = users.get(userId);
		return a == null ? null : new JSONObject(document(a).toString());
	}

	/** The events the user's phone has uploaded, oldest first. */
	public synchronized JSONArray events(long userId) throws JSONException {
		return new JSONArray(users.get(userId).events.toString());
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			byte[] body = ex.getRequestBody().readAllBytes();
			synchronized (this) {
				if (path.startsWith("/ecommerce/")) {
					vendor(ex, path, body);
				} else {
					JSONObject reply = mysafety(ex, path.substring(9), new String(body, StandardCharsets.UTF_8));
					send(ex, reply == null ? 404 : 200, "application/json",
							(reply == null ? error("UNKNOWN_ERROR") : reply).toString());
				}
			}
		} catch (Refused r) {
			if (r.status == 401) ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"MySafety\"");
			send(ex, r.status, "application/json", "{\"error\":\"INVALID_USER_OR_PASSWORD\"}");
		} catch (Exception e) { // a body the app does not send
			send(ex, 400, "application/json", "{\"error\":\"UNKNOWN_ERROR\"}");
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		ex.sendResponseHeaders(status, bytes.length);
		ex.getResponseBody().write(bytes);
	}

	/** The MySafety server (path after /mysafety): a JSON object for each call, null for an unknown path. */
	private JSONObject mysafety(HttpExchange ex, String path, String body) throws Exception {
		if (path.equals("/login")) return login(new JSONObject(body));
		if (path.equals("/createUser")) return createUser(new JSONObject(body));
		if (!path.startsWith("/rest/")) return null;
		Account me = caller(ex);
		if (path.startsWith("/rest/user/"))
			return Long.parseLong(path.substring(11)) == me.id ? document(me) : error("INVALID_USER_PERMISSION");
		if (path.startsWith("/rest/pendingRequests/"))
			return pendingRequests(me, gates.get(Long.parseLong(path.substring(22))));
		if (path.equals("/rest/saveEventList")) return saveEvents(me, new JSONArray(body));
		JSONObject in = new JSONObject(body);
		switch (path) {
		case "/rest/saveUser":
		case "/rest/syncUserAndLicenses":
			return sync(me, in);
		case "/rest/updatePhone":
			return updatePhone(me, in);
		case "/rest/createGateActivationCode":
			return createActivationCode(me, gates.get(in.optLong("idGate")));
		case "/rest/requestGateAccess":
			return requestAccess(me, in);
		case "/rest/updateRequest":
			return updateRequest(me, in);
		case "/rest/associatePanicLicense":
			return associate(me, in);
		case "/rest/deletePanicAssociation":
			return dissociate(me, in);
		default:
			return null;
		}
	}

	/** The user of the Basic credentials, which the app sends only after a 401 challenge. */
	private Account caller(HttpExchange ex) throws Refused {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.startsWith("Basic ")) throw new Refused(401);
		String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.ISO_8859_1);
		int colon = pair.indexOf(':');
		Account a = colon < 0 ? null : byEmail(pair.substring(0, colon));
		if (a == null || !a.password.equals(pair.substring(colon + 1))) throw new Refused(403);
		return a;
	}

	private JSONObject login(JSONObject in) throws JSONException {
		Account a = byEmail(in.optString("email"));
		if (a == null || !a.password.equals(in.optString("password"))) return error("INVALID_USER_OR_PASSWORD");
		return new JSONObject().put("id", a.id);
	}

	private JSONObject createUser(JSONObject in) throws JSONException {
		String email = lower(in.optString("email"));
		if (email.isEmpty() || in.isNull("password") || byEmail(email) != null) return error("CONSTRAINT_ERROR");
		Account a = newAccount(in.optString("name"), email, in.optString("cpf"), in.getString("password"));
		a.alertType = in.optString("alertType", a.alertType);
		a.trackPanic = in.optBoolean("trackPanic");
		return document(a);
	}

	/** Moves the user's phone to the phone he logs in from. */
	private JSONObject updatePhone(Account me, JSONObject in) throws JSONException {
		if (in.optLong("userId", me.id) != me.id) return error("INVALID_USER_PERMISSION");
		JSONObject phone = me.myPhone == null ? null : me.devices.get(me.myPhone);
		if (phone != null) {
			phone.put("imei", text(in, "newPhoneImei"));
			if (!in.isNull("newPhoneBleInfo")) phone.put("bleInfo", in.getString("newPhoneBleInfo"));
		}
		return document(me);
	}

	/**
	 * Stores the upload that SyncDataService builds and answers the user document. The rows the app
	 * makes keep the app's ids, as persistUserData matches them by id; the rows it marks deleted and
	 * then deletes itself (holidays, panic triggers and activators) are dropped.
	 */
	private JSONObject sync(Account me, JSONObject in) throws JSONException {
		if (in.optLong("id", me.id) != me.id) return error("INVALID_USER_PERMISSION");
		JSONObject phone = in.optJSONObject("myPhone"), mine = me.myPhone == null ? null : me.devices.get(me.myPhone);
		String known = mine == null ? null : blank(text(mine, "imei"));
		if (known != null && !known.equals(phone == null ? null : blank(text(phone, "imei"))))
			return error("WRONG_IMEI_FOR_USER");
		String email = lower(in.optString("email", me.email));
		if (in.optInt("changeEmail") == 1 && !email.equals(me.email)) {
			if (byEmail(email) != null) return error("CONSTRAINT_ERROR");
			for (JSONObject p : panicLicenses.values())
				if (me.email.equals(p.optString("email"))) p.put("email", email);
			me.email = email;
		}
		me.name = in.optString("name", me.name);
		me.cpf = in.optString("cpf", me.cpf);
		me.password = in.optString("password", me.password);
		me.alertType = in.optString("alertType", me.alertType);
		me.trackPanic = in.optBoolean("trackPanic", me.trackPanic);
		me.counter = in.optLong("counter", me.counter);
		if (phone != null) me.myPhone = storeDevice(me, phone);
		if (in.optJSONObject("myCRB") != null) me.myCRB = storeDevice(me, in.getJSONObject("myCRB"));
		JSONArray devices = in.optJSONArray("devices");
		for (int i = 0; devices != null && i < devices.length(); i++) {
			JSONObject device = devices.getJSONObject(i);
			if (device.optLong("idUser") == me.id) storeDevice(me, device);
			JSONArray links = device.optJSONArray("gateDevices");
			for (int j = 0; links != null && j < links.length(); j++)
				storeGateDevice(me, links.getJSONObject(j));
		}
		store(me.holidays, in.optJSONArray("holidays"), "id", true, "description", "");
		store(me.triggers, in.optJSONArray("panicTriggers"), "lId", true, "name", "", "param", "");
		store(me.activators, in.optJSONArray("panicActivators"), "id", true);
		store(me.schedules, in.optJSONArray("accessSchedules"), "id", false);
		store(me.profiles, in.optJSONArray("accessProfiles"), "id", false, "name", "", "profileAccessSchedules",
				new JSONArray());
		JSONArray sentGates = in.optJSONArray("gates");
		for (int i = 0; sentGates != null && i < sentGates.length(); i++) {
			JSONObject sent = sentGates.getJSONObject(i);
			Gate gate = gates.get(sent.optLong("id"));
			if (!manages(me, gate)) continue;
			for (String key : new String[] { "name", "description" })
				if (!sent.isNull(key)) gate.json.put(key, sent.get(key));
			store(gate.holidays, sent.optJSONArray("gateHolidays"), "id", false, "description", "");
		}
		grantManager(me);
		return document(me);
	}

	/** A stopped panic is answered "disabled" until the phone reports its end. */
	private JSONObject saveEvents(Account me, JSONArray events) throws JSONException {
		boolean ended = false;
		for (int i = 0; i < events.length(); i++) {
			me.events.put(events.getJSONObject(i));
			ended |= "Panic_End".equals(events.getJSONObject(i).optString("type"));
		}
		JSONObject reply = new JSONObject().put("saved", events.length());
		if (me.panicStopped)
			reply.put("disabled", true);
		me.panicStopped &= !ended;
		return reply;
	}

	/** A code of four base-36 digits (Utils.convertTo4Digits), good for a day, for a gate the caller manages. */
	private JSONObject createActivationCode(Account me, Gate gate) throws JSONException {
		if (!manages(me, gate)) return error("INVALID_USER_PERMISSION");
		int code;
		do {
			code = random.nextInt(36 * 36 * 36 * 36);
		} while (gateWithCode(code) != null);
		long expire = now() + DAY;
		gate.json.put("activationCode", code).put("activationCodeExpireDate", expire);
		return new JSONObject().put("expireDate", expire).put("activationCode", code);
	}

	private JSONObject requestAccess(Account me, JSONObject in) throws JSONException {
		if (in.optLong("idUser", me.id) != me.id) return error("INVALID_USER_PERMISSION");
		Gate gate = gateWithCode(in.optLong("activationCode", -1));
		if (gate == null) return error("INVALID_ACTIVATION_CODE");
		for (JSONObject r : requests.values())
			if (r.getLong("idUser") == me.id && r.getLong("idGate") == gate.id() && r.getLong("createdDate") > now() - DAY)
				return error("REQUEST_REJECTED_LESS_24H");
		long id = next();
		JSONObject request = new JSONObject().put("id", id).put("idGate", gate.id()).put("idUser", me.id)
				.put("state", "PENDING").put("comment", "").put("createdDate", now());
		requests.put(id, request);
		return view(request);
	}

	private JSONObject pendingRequests(Account me, Gate gate) throws JSONException {
		if (!manages(me, gate)) return error("INVALID_USER_PERMISSION");
		JSONArray list = new JSONArray();
		for (JSONObject r : requests.values())
			if (r.getLong("idGate") == gate.id() && r.getString("state").equals("PENDING")) list.put(view(r));
		return new JSONObject().put("requests", list);
	}

	/** ACCEPTED gives the requester's phone access to the gate with the profile the manager chose. */
	private JSONObject updateRequest(Account me, JSONObject in) throws JSONException {
		JSONObject request = requests.get(in.optLong("id"));
		Gate gate = request == null ? null : gates.get(request.getLong("idGate"));
		if (!manages(me, gate)) return error("INVALID_USER_PERMISSION");
		String state = in.optString("state");
		if (!request.getString("state").equals("PENDING") || !(state.equals("ACCEPTED") || state.equals("REJECTED")))
			return error("UNKOWN_ACCESS_REQUEST_STATE");
		if (state.equals("ACCEPTED")) {
			Account user = users.get(request.getLong("idUser"));
			if (user.myPhone == null) return error("USER_NOT_FOUND");
			gateDevices.put(user.myPhone + "/" + user.id + "/" + gate.id(), link(gate, user, in.optLong("idProfile")));
		}
		request.put("state", state).put("comment", in.optString("comment"));
		return view(request);
	}

	/** Binds one of the caller's live panic licences to a user's e-mail. */
	private JSONObject associate(Account me, JSONObject in) throws JSONException {
		JSONObject license = licenses.get(in.optLong("idLicense"));
		if (license == null || !license.optString("licenseType").equals("PANIC")
				|| !me.cpf.equals(license.optString("cpf")) || !live(license))
			return error("NO_AVAILABLE_PANIC_LICENSES");
		Account target = byEmail(in.optString("email"));
		if (target == null) return error("USER_NOT_FOUND");
		JSONObject current = association(license.getLong("id"));
		for (JSONObject p : panicLicenses.values())
			if (p != current && p.optInt("deleted") == 0 && target.email.equals(p.optString("email"))
					&& live(licenses.get(p.getLong("idLicense"))))
				return error("USER_ALREADY_HAS_LICENSE");
		if (current == null || !target.email.equals(current.optString("email")))
			bind(license.getLong("id"), target.email);
		return new JSONObject().put("status", "ok");
	}

	private JSONObject dissociate(Account me, JSONObject in) throws JSONException {
		JSONObject license = licenses.get(in.optLong("idLicense"));
		if (license == null || !me.cpf.equals(license.optString("cpf"))) return error("NO_AVAILABLE_PANIC_LICENSES");
		JSONObject current = association(license.getLong("id"));
		if (current == null || !current.optString("email").equals(lower(in.optString("email"))))
			return error("USER_NOT_FOUND");
		current.put("deleted", 1).put("removedDate", now()).put("counter", next());
		return new JSONObject().put("status", "ok");
	}

	/**
	 * The vendor's site: verify_status answers the e-mail's state as a quoted digit (0 no account, 2
	 * e-mail not confirmed, 3 confirmed, 4 a MySafety user has it); user/create makes an account and
	 * answers the link that confirms its e-mail.
	 */
	private void vendor(HttpExchange ex, String path, byte[] body) throws IOException {
		Map<String, String> form = form(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		form.putAll(form(new String(body, StandardCharsets.ISO_8859_1), type != null && type.contains("charset=")
				? Charset.forName(type.substring(type.indexOf("charset=") + 8).trim()) : StandardCharsets.UTF_8));
		String email = lower(form.getOrDefault("email", ""));
		Boolean confirmed = vendorAccounts.get(email);
		if (path.equals("/ecommerce/mysafety/verify_status")) {
			send(ex, 200, "application/json", "\"" + (byEmail(email) != null ? 4 : confirmed == null ? 0 : confirmed ? 3 : 2) + "\"");
		} else if (path.equals("/ecommerce/interbases/user/create")) {
			if (email.isEmpty() || Boolean.TRUE.equals(confirmed)) {
				send(ex, email.isEmpty() ? 400 : 409, "text/plain", "");
				return;
			}
			vendorAccounts.put(email, false);
			String token = UUID.randomUUID().toString();
			confirmTokens.put(token, email);
			send(ex, 200, "text/plain", "http://" + HOST + ":" + PORT + "/ecommerce/confirm?token=" + token);
		} else if (path.equals("/ecommerce/confirm") && confirmTokens.containsKey(form.get("token"))) {
			vendorAccounts.put(confirmTokens.remove(form.get("token")), true);
			send(ex, 200, "text/html", "<html><body>E-mail confirmado.</body></html>");
		} else {
			send(ex, 404, "text/plain", "");
		}
	}

	private static Map<String, String> form(String text, Charset charset) {
		Map<String, String> form = new HashMap<>();
		for (String pair : text == null ? new String[0] : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(URLDecoder.decode(pair.substring(0, eq), charset), URLDecoder.decode(pair.substring(eq + 1), charset));
		}
		return form;
	}

	// ---- the data ----

	/**
	 * The user document that Utils.persistUserData and LoginResultCallback read; myPhone and myCRB
	 * are absent until the user's phone has synced. Besides his own rows it holds what only the
	 * server has: the gates he manages or may open (with their holidays), the other users' devices
	 * with access to the gates he manages, his licences and the panic licences bound to him.
	 */
	private JSONObject document(Account a) throws JSONException {
		JSONObject doc = new JSONObject().put("id", a.id).put("name", a.name).put("email", a.email).put("cpf", a.cpf)
				.put("password", a.password).put("alertType", a.alertType).put("trackPanic", a.trackPanic)
				.put("counter", a.counter).put("myPhone", a.myPhone).put("myCRB", a.myCRB)
				.put("holidays", values(a.holidays)).put("panicTriggers", values(a.triggers))
				.put("panicActivators", values(a.activators)).put("accessSchedules", values(a.schedules))
				.put("accessProfiles", values(a.profiles));
		Set<Long> managed = new TreeSet<>();
		for (Gate g : gates.values())
			if (g.manager == a.id) managed.add(g.id());
		Set<Long> shown = new TreeSet<>(managed);
		JSONArray devices = new JSONArray();
		for (Account owner : users.values())
			for (JSONObject device : owner.devices.values()) {
				JSONArray links = new JSONArray();
				for (JSONObject link : gateDevices.values())
					if (link.optLong("idDevice") == device.optLong("id") && link.optLong("idDeviceUser") == owner.id
							&& (owner == a || managed.contains(link.optLong("idGate")))) {
						links.put(link);
						shown.add(link.optLong("idGate"));
					}
				if (owner != a && links.length() == 0) continue;
				JSONObject copy = new JSONObject(device.toString()).put("gateDevices", links);
				if (owner != a)
					copy.remove("imei");
				else
					fill(copy, "imei", ""); // LoginResultCallback reads the phone's imei
				devices.put(copy);
			}
		JSONArray gateList = new JSONArray();
		for (long id : shown)
			gateList.put(new JSONObject(gates.get(id).json.toString()).put("gateHolidays", values(gates.get(id).holidays)));
		JSONArray licenseList = new JSONArray(), panicList = new JSONArray();
		Set<Long> bound = new HashSet<>();
		for (JSONObject p : panicLicenses.values()) {
			JSONObject license = licenses.get(p.getLong("idLicense"));
			if (p.optInt("deleted") == 0 && (a.cpf.equals(license.optString("cpf"))
					|| a.email.equals(p.optString("email")) && live(license))) {
				panicList.put(p);
				bound.add(license.getLong("id"));
			}
		}
		for (JSONObject license : licenses.values())
			if (a.cpf.equals(license.optString("cpf")) || bound.contains(license.getLong("id")))
				licenseList.put(license);
		return doc.put("devices", devices).put("gates", gateList).put("licenses", licenseList)
				.put("panicLicenses", panicList);
	}

	private long next() {
		return ++lastId;
	}

	private Account newAccount(String name, String email, String cpf, String password) {
		Account a = new Account(next());
		a.name = name;
		a.email = lower(email);
		a.cpf = cpf;
		a.password = password;
		users.put(a.id, a);
		return a;
	}

	private Account byEmail(String email) {
		for (Account a : users.values())
			if (a.email.equals(lower(email))) return a;
		return null;
	}

	private static JSONObject device(Account a, long id, int type, String name) throws JSONException {
		return new JSONObject().put("id", id).put("idUser", a.id).put("deviceType", type).put("name", name)
				.put("bleInfo", "").put("createdDate", now()).put("counter", 0).put("deleted", 0);
	}

	private static JSONObject profile(Account a, long id, String name, int gateType) throws JSONException {
		return new JSONObject().put("id", id).put("idUser", a.id).put("name", name).put("gateType", gateType)
				.put("createdDate", now()).put("expireDate", now() + 365 * DAY).put("counter", 0).put("deleted", 0)
				.put("profileAccessSchedules", new JSONArray());
	}

	private long storeDevice(Account me, JSONObject device) throws JSONException {
		long id = device.getLong("id");
		JSONObject row = me.devices.get(id);
		if (row == null) me.devices.put(id, row = new JSONObject());
		merge(row, device);
		row.put("idUser", me.id);
		row.remove("gateDevices");
		row.remove("user");
		fill(row, "bleInfo", "", "name", "", "deleted", 0);
		return id;
	}

	/**
	 * The manager of a gate sets its access rows (new ones for his own devices, and those of users he
	 * accepted); anyone else may only rename his own access.
	 */
	private void storeGateDevice(Account me, JSONObject link) throws JSONException {
		String key = link.optLong("idDevice") + "/" + link.optLong("idDeviceUser") + "/" + link.optLong("idGate");
		JSONObject row = gateDevices.get(key);
		boolean mine = link.optLong("idDeviceUser") == me.id;
		if (manages(me, gates.get(link.optLong("idGate"))) && (row != null || mine)) {
			if (row == null) gateDevices.put(key, row = new JSONObject());
			merge(row, link);
			row.remove("device");
			row.remove("gate");
			fill(row, "accessCode", "", "descriptionAuth", "", "descriptionManager", "", "counter", 0, "deleted", 0);
		} else if (row != null && mine && !link.isNull("descriptionAuth")) {
			row.put("descriptionAuth", link.getString("descriptionAuth"));
		}
	}

	/** Stores uploaded rows under the app's ids; with dropDeleted, a row marked deleted goes. */
	private static void store(Map<Long, JSONObject> rows, JSONArray list, String idKey, boolean dropDeleted,
			Object... defaults) throws JSONException {
		for (int i = 0; list != null && i < list.length(); i++) {
			JSONObject sent = list.getJSONObject(i);
			if (sent.isNull(idKey)) continue;
			long id = sent.getLong(idKey);
			if (dropDeleted && sent.optInt("deleted") == 1) {
				rows.remove(id);
				continue;
			}
			JSONObject row = rows.get(id);
			if (row == null) rows.put(id, row = new JSONObject());
			merge(row, sent);
			row.remove("user");
			fill(row, defaults);
		}
	}

	/** The manager's phone gets access to each gate he manages. */
	private void grantManager(Account a) throws JSONException {
		if (a == null || a.myPhone == null) return;
		long profile = 0;
		for (JSONObject p : a.profiles.values())
			if (p.optString("name").equals("Liberado Geral") && p.optInt("deleted") == 0) profile = p.getLong("id");
		for (Gate g : gates.values()) {
			String key = a.myPhone + "/" + a.id + "/" + g.id();
			if (manages(a, g) && !gateDevices.containsKey(key)) gateDevices.put(key, link(g, a, profile));
		}
	}

	/** A new access row for the user's phone on the gate, carrying the gate's authorization code. */
	private JSONObject link(Gate gate, Account user, long profile) throws JSONException {
		JSONObject license = gateLicense(users.get(gate.manager), gate);
		return new JSONObject().put("idGate", gate.id()).put("idDeviceUser", user.id).put("idDevice", user.myPhone)
				.put("createdDate", now()).put("idAccessProfile", profile)
				.put("accessCode", license == null ? "" : license.optString("authorizationCode", ""))
				.put("descriptionAuth", gate.json.optString("name")).put("descriptionManager", user.name)
				.put("counter", next()).put("deleted", 0);
	}

	private boolean manages(Account a, Gate gate) {
		return gate != null && gate.manager == a.id && gateLicense(a, gate) != null;
	}

	/** The user's live GATE_CONTROL licence for the gate, or null. */
	private JSONObject gateLicense(Account a, Gate gate) {
		for (JSONObject l : licenses.values())
			if (live(l) && l.optString("licenseType").equals("GATE_CONTROL") && a.cpf.equals(l.optString("cpf"))
					&& l.optString("gateBle").equalsIgnoreCase(gate.json.optString("bleInfo")))
				return l;
		return null;
	}

	private static boolean live(JSONObject license) {
		return license.optInt("deleted") == 0 && license.optLong("expireDate") > now();
	}

	private Gate gateWithCode(long code) {
		for (Gate g : gates.values())
			if (g.json.optLong("activationCode", -1) == code && g.json.optLong("activationCodeExpireDate") > now())
				return g;
		return null;
	}

	private JSONObject association(long licenseId) {
		for (JSONObject p : panicLicenses.values())
			if (p.optLong("idLicense") == licenseId && p.optInt("deleted") == 0) return p;
		return null;
	}

	/** Binds the licence to the e-mail, freeing its earlier binding. */
	private long bind(long licenseId, String email) throws JSONException {
		JSONObject current = association(licenseId);
		if (current != null) current.put("deleted", 1).put("removedDate", now()).put("counter", next());
		long id = next();
		panicLicenses.put(id, new JSONObject().put("id", id).put("idLicense", licenseId).put("email", email)
				.put("createdDate", now()).put("counter", next()).put("deleted", 0));
		return id;
	}

	private JSONObject view(JSONObject request) throws JSONException {
		Account user = users.get(request.getLong("idUser"));
		Gate gate = gates.get(request.getLong("idGate"));
		return new JSONObject(request.toString())
				.put("user", new JSONObject().put("id", user.id).put("name", user.name).put("email", user.email)
						.put("cpf", user.cpf))
				.put("gate", new JSONObject().put("id", gate.id()).put("name", gate.json.optString("name")));
	}

	private static JSONArray values(Map<Long, JSONObject> rows) {
		return new JSONArray(rows.values());
	}

	private static JSONObject error(String code) throws JSONException {
		return new JSONObject().put("error", code);
	}

	private static long now() {
		return System.currentTimeMillis();
	}

	private static String lower(String email) {
		return email.trim().toLowerCase(Locale.ROOT);
	}

	private static String text(JSONObject o, String key) {
		return o.isNull(key) ? null : o.optString(key);
	}

	private static String blank(String s) {
		return s == null || s.isEmpty() ? null : s;
	}

	private static void merge(JSONObject into, JSONObject from) throws JSONException {
		for (Iterator<String> keys = from.keys(); keys.hasNext();) {
			String key = keys.next();
			into.put(key, from.get(key));
		}
	}

	/** Puts each default whose key is missing or null (org.json leaves out null values). */
	private static void fill(JSONObject o, Object... keysAndDefaults) throws JSONException {
		for (int i = 0; i < keysAndDefaults.length; i += 2)
			if (o.isNull((String) keysAndDefaults[i])) o.put((String) keysAndDefaults[i], keysAndDefaults[i + 1]);
	}
}
