package recordserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import recordserver.Http.Fail;
import recordserver.Http.Part;
import recordserver.Http.Req;

/**
 * Stand-in for the medical record system's server, written for this project: the real server that
 * the app's RestClient talks to can't be had, so this small replacement serves every route of
 * RestClient's table (see its top comment) and does the real work on data it holds in memory:
 * accounts with salted SHA-256 passwords and a random chat password, SMS codes (printed, not
 * sent), sessions, profiles, verification, follows, patients and their data, messages, reminders,
 * articles, calendar events and the doctor's own synced data. Uploaded files live in a temp folder and are served back under
 * /files/.
 *
 * What happens on the real system outside the app (patients, staff, publishers) enters through
 * the /sim/ routes: JSON bodies, no session; see sim().
 *
 * Start: mvn -B -q test-compile exec:java [-Dexec.args=PORT]   (default 8089, the app's server_url)
 * Tests: start(DEFAULT_PORT), as TestServer does (start(0): any free port; getBaseUrl()), then stop().
 */
public final class RecordServer {

	public static final int DEFAULT_PORT = 8089;
	private static final long PIN_LIFETIME = 10 * 60 * 1000L;
	private static final long PIN_INTERVAL = 60 * 1000L;
	private static final long DAY = 24 * 3600 * 1000L;

	private final Gson gson = new Gson();
	private final SecureRandom random = new SecureRandom();
	private final HttpServer http;
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final File dir;
	private final String base;

	/** Rows by table name, then id; each row is the JSON of its entity plus server fields. */
	private final Map<String, Map<Long, JsonObject>> tables = new HashMap<String, Map<Long, JsonObject>>();
	/** Session token -> user id. */
	private final Map<String, Long> sessions = new HashMap<String, Long>();
	/** Cellphone -> the last SMS code sent {code, reset, sent, used}. */
	private final Map<String, JsonObject> pins = new HashMap<String, JsonObject>();
	private long lastId;
	private long lastTick;
	/** While set (sim/outage), every route but /sim/ fails with HTTP 503, as a server that is down. */
	private boolean outage;
	/** The session whose sync upload is being written, null otherwise; save() notes it in writers. */
	private String writer;
	/** Table/id -> the session whose sync upload wrote the row last; kept out of the rows sent. */
	private final Map<String, String> writers = new HashMap<String, String>();

	private RecordServer(int port) throws IOException {
		dir = Files.createTempDirectory("recordserver").toFile();
		dir.deleteOnExit();
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
		http.setExecutor(pool);
		http.createContext("/", this::handle);
	}

	/** Starts a server on 127.0.0.1:port (0: any free port). */
	public static RecordServer start(int port) throws IOException {
		RecordServer s = new RecordServer(port);
		s.http.start();
		return s;
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
		File[] files = dir.listFiles();
		for (File f : files == null ? new File[0] : files) {
			f.delete();
		}
		dir.delete();
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	/** Base address, such as http://127.0.0.1:8089/ */
	public String getBaseUrl() {
		return base;
	}

	public static void main(String[] args) throws IOException {
		RecordServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
		System.out.println("Record server stand-in listening on " + s.base);
	}

	// ---------------------------------------------------------------- dispatch

	private void handle(HttpExchange ex) throws IOException {
		try {
			String answer;
			int status = 200;
			try {
				Req r = new Req(ex);
				synchronized (this) { // one call at a time, up to its answer's text
					Object result = route(r);
					if (result instanceof Part) { // a file, sent as it is
						Http.send(ex, 200, ((Part) result).type, ((Part) result).data);
						return;
					}
					JsonObject ok = Http.envelope(true, 0, "ok");
					ok.add(result instanceof List ? "list" : "entity", gson.toJsonTree(result));
					answer = ok.toString();
				}
			} catch (Fail f) {
				status = f.status;
				answer = Http.envelope(false, f.code, f.getMessage()).toString();
			} catch (RuntimeException | IOException e) {
				e.printStackTrace();
				status = 500;
				answer = Http.envelope(false, 500, String.valueOf(e)).toString();
			}
			Http.send(ex, status, "application/json; charset=UTF-8", answer.getBytes(Http.UTF8));
		} finally {
			ex.close();
		}
	}

	private Object route(Req r) throws IOException {
		if (r.seg.length > 0 && r.seg[0].equals("sim")) {
			return sim(r);
		}
		if (outage) {
			throw new Fail(503, 503, "the server is down (sim/outage)");
		}
		if (r.is("GET", "files/*")) {
			File f = new File(dir, r.args.get(0));
			if (!f.isFile() || !f.getParentFile().equals(dir)) {
				throw new Fail(404, 404, "no file " + r.args.get(0));
			}
			return raw(typeOf(f.getName()), Files.readAllBytes(f.toPath()));
		}
		if (r.is("GET", "qr/#")) { // the doctor's QR code, which a patient's app scans to follow
			return raw("image/png", qrPng("emr-doctor:" + r.arg(0)));
		}
		if (r.is("POST", "api/login")) {
			return login(r.json());
		}
		if (r.is("POST", "api/users")) {
			return register(r.json());
		}
		if (r.is("POST", "api/pins")) {
			return sendPin(r.json());
		}
		if (r.is("PUT", "api/users/password")) {
			return changePassword(r);
		}
		if (r.is("GET", "api/knowledge/articles") || r.is("GET", "api/knowledge/headlines")) { // news is public
			boolean slides = r.seg[2].equals("headlines");
			long category = r.q("category", 1);
			return sorted(select(slides ? "slides" : "articles", k -> num(k, "category") == category),
					slides ? "id" : "publish_Time", !slides);
		}
		long me = session(r);
		JsonObject user = table("users").get(me);
		if (r.is("GET", "api/audit")) {
			JsonObject a = new JsonObject();
			a.addProperty("audit_state", num(user, "audit_state"));
			a.addProperty("info", str(user, "info"));
			return a;
		}
		if (r.is("POST", "api/audit")) {
			return audit(user, r.parts());
		}
		if (r.is("GET", "api/users/#/profile")) {
			return user(me, r.arg(0)).get("profile");
		}
		if (r.is("PUT", "api/users/#/profile")) {
			updateProfile(user(me, r.arg(0)), r.json());
			return null;
		}
		if (r.is("POST", "api/avatar")) {
			Part file = r.parts().get("file");
			failIf(file == null || file.data.length == 0, 1009, "no image in part 'file'");
			JsonObject url = new JsonObject();
			url.addProperty("url", saveFile(file.data, file.type));
			user.getAsJsonObject("profile").add("avatarUrl", url.get("url"));
			save("users", user);
			return url;
		}
		if (r.is("GET", "api/version/android")) {
			JsonObject latest = null;
			for (JsonObject v : table("versions").values()) {
				if (latest == null || num(v, "versionCode") > num(latest, "versionCode")) {
					latest = v;
				}
			}
			failIf(latest == null, 6011, "no release yet");
			return latest;
		}
		if (r.is("POST", "api/feedbacks")) {
			JsonObject f = r.json();
			failIf(str(f, "feedback").trim().isEmpty(), 1001, "empty feedback");
			f.addProperty("userId", me);
			f.addProperty("createTime", tick());
			save("feedbacks", f);
			System.out.println("Feedback from doctor " + me + ": " + str(f, "feedback"));
			return null;
		}
		if (r.is("POST", "api/push")) {
			JsonObject p = r.json();
			failIf(str(p, "clientId").isEmpty() || str(p, "channelId").isEmpty(), 6013,
					"clientId and channelId are needed");
			p.addProperty("id", me); // one registration a user: the newest device
			save("push", p);
			return null;
		}
		if (r.is("GET", "api/follows")) {
			long since = r.q("since", 0);
			List<JsonObject> list = new ArrayList<JsonObject>();
			for (JsonObject f : select("follows", f -> num(f, "doctorId") == me && num(f, "updateTime") > since)) {
				list.add(followView(f));
			}
			return sorted(list, "updateTime", false);
		}
		if (r.is("PUT", "api/follows/#")) {
			JsonObject f = follow(me, r.arg(0));
			int state = (int) num(r.json(), "state");
			failIf(num(f, "state") != 1, 2103, "follow request already answered");
			failIf(state != 2 && state != 3, 1001, "state must be 2 (accept) or 3 (refuse)");
			f.addProperty("state", state);
			f.addProperty("confirmTime", tick());
			save("follows", f);
			return null;
		}
		if (r.is("DELETE", "api/follows/#")) {
			table("follows").remove(num(follow(me, r.arg(0)), "id"));
			return null;
		}
		if (r.is("GET", "api/patients/#")) {
			return patient(me, r.arg(0));
		}
		if (r.is("GET", "api/patients/#/data")) {
			return patientData(me, patient(me, r.arg(0)), r.q("since", 0));
		}
		if (r.is("POST", "api/messages")) {
			return sendMessage(me, r.parts());
		}
		if (r.is("DELETE", "api/messages/#")) {
			JsonObject m = table("messages").get(r.arg(0));
			failIf(m == null || !(isDoctor(m, "from", me) || isDoctor(m, "to", me)), 2107, "no message " + r.arg(0));
			m.addProperty("deleteFlag", true);
			save("messages", m);
			return null;
		}
		if (r.is("GET", "api/messages")) {
			return messages(me, r.q("with", 0), r.query.containsKey("after"), r.q("after", r.q("before", 0)),
					Math.min(Math.max(r.q("count", 20), 1), 500));
		}
		if (r.is("POST", "api/tasks")) {
			createTask(user, r.json());
			return null;
		}
		if (r.is("DELETE", "api/tasks/#")) {
			JsonObject t = table("tasks").get(r.arg(0));
			failIf(t == null || !str(t, "from").equals("doctor" + me), 2110, "no reminder " + r.arg(0));
			failIf(!taskState(t).equals("ACTIVE"), 2111, "reminder is " + taskState(t));
			t.addProperty("state", "CANCELLED");
			save("tasks", t);
			return null;
		}
		if (r.is("GET", "api/tasks")) {
			String to = r.query.containsKey("to") ? r.query.get("to") : "";
			List<JsonObject> all = sorted(select("tasks", t -> str(t, "from").equals("doctor" + me)
					&& str(t, "to").equals(to)), "id", true);
			List<JsonObject> page = new ArrayList<JsonObject>();
			long offset = Math.max(r.q("offset", 0), 0);
			long rows = Math.max(r.q("rows", 20), 0);
			for (long i = offset; i < Math.min(all.size(), offset + rows); i++) {
				JsonObject t = copy(all.get((int) i));
				t.addProperty("state", taskState(t));
				page.add(t);
			}
			return page;
		}
		if (r.is("GET", "api/sync")) {
			long since = r.q("since", 0);
			List<JsonObject> items = new ArrayList<JsonObject>();
			// parents first, then oldest first; a download since a time leaves out the rows that
			// this session's own upload wrote last, which its phone has (a full one, since 0, has
			// them all)
			String token = r.header("X-Session-Id");
			for (String type : SYNC_TABLES.keySet()) {
				String t = SYNC_TABLES.get(type);
				for (JsonObject row : sorted(select(t, x -> num(x, "updateTime") > since
						&& (since == 0 || !token.equals(writers.get(t + "/" + num(x, "id"))))
						&& owns(me, type, x)), "updateTime", false)) {
					items.add(item(type, row));
				}
			}
			JsonObject changes = new JsonObject();
			changes.addProperty("syncTime", tick());
			changes.add("items", gson.toJsonTree(items));
			return changes;
		}
		if (r.is("POST", "api/sync")) {
			writer = r.header("X-Session-Id");
			try {
				return upload(me, r.parts());
			} finally {
				writer = null;
			}
		}
		if (r.is("GET", "api/events/public")) {
			List<JsonObject> items = new ArrayList<JsonObject>();
			for (JsonObject e : sorted(select("events", e -> num(e, "doctorId") == 0 && !bool(e, "deleted")),
					"updateTime", true)) {
				items.add(item("event", e));
			}
			return items;
		}
		throw new Fail(404, 404, "no route " + r.method + " /" + String.join("/", r.seg));
	}

	// ---------------------------------------------------------------- sync of the doctor's own data

	/** Sync item type -> table, parents before children. */
	private static final Map<String, String> SYNC_TABLES = new LinkedHashMap<String, String>();
	static {
		SYNC_TABLES.put("patient", "patients");
		SYNC_TABLES.put("record", "records");
		SYNC_TABLES.put("document", "documents");
		SYNC_TABLES.put("event", "events");
	}

	/** Whether the row is the doctor's own: his patient, their record or document, his event. */
	private boolean owns(long me, String type, JsonObject row) {
		if (type.equals("event")) {
			return num(row, "doctorId") == me;
		}
		JsonObject p = type.equals("patient") ? row : table("patients").get(num(row, "patientId"));
		return p != null && num(p, "providerId") == me;
	}

	/** A row as SyncItem: {type, id, patientId, recordId, deleted, <type>: the entity}. */
	private static JsonObject item(String type, JsonObject row) {
		JsonObject v = new JsonObject();
		v.addProperty("type", type);
		v.addProperty("id", num(row, "id"));
		v.addProperty("patientId", num(row, "patientId"));
		v.addProperty("recordId", num(row, "recordId"));
		v.addProperty("deleted", bool(row, "deleted"));
		if (!bool(row, "deleted")) {
			v.add(type, row);
		}
		return v;
	}

	private Object upload(long me, Map<String, Part> parts) {
		Part ip = parts.get("item");
		JsonObject item = ip == null ? new JsonObject() : Http.parseObject(ip.text());
		String type = str(item, "type");
		String table = SYNC_TABLES.get(type);
		failIf(table == null, 1001, "item.type must be patient, record, document or event");
		long id = num(item, "id");
		JsonObject old = id == 0 ? null : table(table).get(id);
		failIf(old != null && !owns(me, type, old), 2005, type + " " + id + " is not yours");
		if (bool(item, "deleted")) { // a row already gone counts as deleted
			if (old != null) {
				delete(type, old);
			}
			JsonObject gone = old != null ? item(type, old) : item;
			gone.addProperty("deleted", true);
			return gone;
		}
		failIf(!item.has(type) || !item.get(type).isJsonObject(), 1001, "item." + type + " is needed");
		JsonObject row = copy(item.getAsJsonObject(type));
		if (old == null && id != 0) {
			throw new Fail(type.equals("patient") ? 2001 : type.equals("record") ? 2002
					: type.equals("document") ? 2003 : 2004, "no " + type + " " + id);
		}
		if (old != null) { // replace, keeping what the server owns
			failIf(bool(old, "deleted"), 2006, type + " " + id + " was deleted");
			for (String k : new String[] { "id", "patientId", "recordId", "doctorId", "providerId", "docUrl",
					"iconUrl" }) {
				if (old.has(k) && (!k.equals("providerId") || type.equals("patient"))) {
					row.add(k, old.get(k));
				}
			}
			return item(type, save(table, row));
		}
		row.remove("id");
		if (type.equals("patient")) {
			row.addProperty("providerId", me);
		} else if (type.equals("record")) {
			JsonObject p = table("patients").get(num(item, "patientId"));
			failIf(p == null || bool(p, "deleted"), 2001, "no patient " + num(item, "patientId"));
			failIf(!owns(me, "patient", p), 2005, "patient " + num(p, "id") + " is not yours");
			row.addProperty("patientId", num(p, "id"));
			if (num(row, "providerId") == 0) {
				row.addProperty("providerId", me);
			}
		} else if (type.equals("document")) {
			JsonObject rec = table("records").get(num(item, "recordId"));
			failIf(rec == null || bool(rec, "deleted"), 2002, "no record " + num(item, "recordId"));
			failIf(!owns(me, "record", rec), 2005, "record " + num(rec, "id") + " is not yours");
			row.addProperty("patientId", num(rec, "patientId"));
			row.addProperty("recordId", num(rec, "id"));
			Part file = parts.get("file");
			if (file != null && file.data.length > 0) {
				if (str(row, "mimetype").isEmpty()) {
					row.addProperty("mimetype", file.type);
				}
				String url = saveFile(file.data, str(row, "mimetype"));
				row.addProperty("docUrl", url);
				row.addProperty("iconUrl", str(row, "mimetype").startsWith("image/") ? url : "");
			}
		} else {
			row.addProperty("doctorId", me);
			row.addProperty("providerId", me);
			if (num(row, "categoryId") == 0) {
				row.addProperty("categoryId", 30);
			}
		}
		return item(type, save(table, row));
	}

	/** Marks a row deleted, with its records and documents. */
	private void delete(String type, JsonObject row) {
		if (bool(row, "deleted")) {
			return;
		}
		row.addProperty("deleted", true);
		save(SYNC_TABLES.get(type), row);
		String field = type.equals("patient") ? "patientId" : type.equals("record") ? "recordId" : null;
		if (field != null) {
			for (String child : new String[] { "record", "document" }) {
				for (JsonObject c : select(SYNC_TABLES.get(child), x -> num(x, field) == num(row, "id"))) {
					delete(child, c);
				}
			}
		}
	}

	// ---------------------------------------------------------------- accounts

	private Object login(JsonObject b) {
		String name = str(b, "username");
		failIf(name.isEmpty() || str(b, "password").isEmpty(), 1001, "username and password are needed");
		JsonObject u = userByPhone(name);
		failIf(u == null, 1002, "no account " + name);
		failIf(!hash(str(u, "salt"), str(b, "password")).equals(str(u, "hash")), 1003, "wrong password");
		String token = UUID.randomUUID().toString();
		sessions.put(token, num(u, "id"));
		JsonObject result = new JsonObject();
		result.addProperty("id", num(u, "id"));
		result.addProperty("sessionId", token);
		result.addProperty("chatPassword", str(u, "chatPassword"));
		return result;
	}

	private Object register(JsonObject b) {
		String phone = str(b, "cellphone");
		checkPhone(phone);
		checkPassword(str(b, "password"));
		failIf(userByPhone(phone) != null, 1004, phone + " is already registered");
		usePin(phone, str(b, "verifyCode"), false);
		JsonObject u = new JsonObject();
		u.addProperty("cellphone", phone);
		setPassword(u, str(b, "password"));
		u.addProperty("chatPassword", UUID.randomUUID().toString());
		u.addProperty("audit_state", 0);
		u.addProperty("info", "");
		save("users", u);
		JsonObject p = new JsonObject();
		p.addProperty("id", num(u, "id"));
		for (String f : new String[] { "firstName", "email", "organization", "department", "title", "upin",
				"stateLicenseNumber", "specialty", "treatDisease", "info" }) {
			p.addProperty(f, "");
		}
		p.addProperty("phonecell", phone);
		p.addProperty("qrCodeUrl", base + "qr/" + num(u, "id"));
		u.add("profile", p);
		return new JsonObject();
	}

	private Object sendPin(JsonObject b) {
		String phone = str(b, "cellphone");
		checkPhone(phone);
		boolean reset = bool(b, "resetPassword");
		failIf(reset && userByPhone(phone) == null, 1002, "no account " + phone);
		failIf(!reset && userByPhone(phone) != null, 1004, phone + " is already registered");
		JsonObject last = pins.get(phone);
		// one code a minute for each purpose (registering, resetting the password)
		failIf(last != null && bool(last, "reset") == reset
				&& System.currentTimeMillis() - num(last, "sent") < PIN_INTERVAL, 1008,
				"a code was sent less than a minute ago");
		JsonObject pin = new JsonObject();
		pin.addProperty("code", String.format("%06d", random.nextInt(1000000)));
		pin.addProperty("reset", reset);
		pin.addProperty("sent", System.currentTimeMillis());
		pins.put(phone, pin);
		System.out.println("SMS to " + phone + ": " + str(pin, "code"));
		return new JsonObject();
	}

	/** Consumes the SMS code sent to phone for the given purpose; error 1005 when it does not fit. */
	private void usePin(String phone, String code, boolean reset) {
		JsonObject pin = pins.get(phone);
		if (pin == null || bool(pin, "used") || bool(pin, "reset") != reset || !str(pin, "code").equals(code)
				|| System.currentTimeMillis() - num(pin, "sent") > PIN_LIFETIME) {
			throw new Fail(1005, "wrong or expired SMS code");
		}
		pin.addProperty("used", true);
	}

	private Object changePassword(Req r) {
		JsonObject b = r.json();
		JsonObject u;
		if (!str(b, "pin").isEmpty()) { // forgotten password: cellphone + SMS code
			u = userByPhone(str(b, "cellphone"));
			failIf(u == null, 1002, "no account " + str(b, "cellphone"));
			checkPassword(str(b, "newPassword"));
			usePin(str(b, "cellphone"), str(b, "pin"), true);
		} else {
			long me = session(r);
			failIf(num(b, "id") != 0 && num(b, "id") != me, 2005, "not your account");
			u = table("users").get(me);
			failIf(!hash(str(u, "salt"), str(b, "oldPassword")).equals(str(u, "hash")), 1006, "wrong old password");
			checkPassword(str(b, "newPassword"));
		}
		setPassword(u, str(b, "newPassword"));
		sessions.values().removeIf(id -> id == num(u, "id")); // log out everywhere
		return new JsonObject();
	}

	private long session(Req r) {
		String token = r.header("X-Session-Id");
		Long id = token == null ? null : sessions.get(token);
		failIf(id == null, 401, "no valid session");
		return id;
	}

	private JsonObject user(long me, long id) {
		failIf(id != me, 2005, "not your profile");
		return table("users").get(me);
	}

	private void updateProfile(JsonObject user, JsonObject b) {
		JsonObject p = user.getAsJsonObject("profile");
		String email = str(b, "email");
		String upin = str(b, "upin");
		String license = str(b, "stateLicenseNumber");
		if (!email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}")
				|| !(upin.isEmpty() || upin.length() == 24 || upin.length() == 27)
				|| !(license.isEmpty() || license.length() == 15)
				|| str(b, "specialty").length() > 1024 || str(b, "treatDisease").length() > 1024
				|| str(b, "info").length() > 8192) {
			throw new Fail(1001, "invalid profile field");
		}
		for (String f : new String[] { "firstName", "email", "organization", "department", "title", "upin",
				"stateLicenseNumber", "specialty", "treatDisease", "info", "groups" }) {
			boolean locked = f.equals("firstName") && num(user, "audit_state") == 3; // verified name
			if (b.has(f) && !locked) {
				p.add(f, b.get(f));
			}
		}
		save("users", user);
	}

	private Object audit(JsonObject user, Map<String, Part> parts) {
		long state = num(user, "audit_state");
		failIf(state == 3, 2205, "already verified");
		failIf(state == 1, 2203, "an application is under review");
		Part a = parts.get("audit");
		Part photo = parts.get("photo");
		JsonObject app = a == null ? new JsonObject() : Http.parseObject(a.text());
		failIf(str(app, "userName").trim().isEmpty() || str(app, "phone").trim().isEmpty(), 2206,
				"name and phone are needed");
		failIf(photo == null || photo.data.length == 0 || !photo.type.startsWith("image/"), 2207,
				"an image is needed in part 'photo'");
		app.addProperty("photoUrl", saveFile(photo.data, photo.type));
		user.add("application", app);
		user.addProperty("audit_state", 1);
		user.addProperty("info", "");
		save("users", user);
		System.out.println("Verification application of doctor " + num(user, "id") + ": " + app);
		return new JsonObject();
	}

	private JsonObject userByPhone(String phone) {
		return first(select("users", u -> str(u, "cellphone").equals(phone)));
	}

	private static void checkPhone(String phone) {
		failIf(!phone.matches("1[3-9]\\d{9}"), 1001, "invalid cellphone number");
	}

	private static void checkPassword(String password) {
		failIf(!password.matches("\\S{6,12}"), 1001, "the password must be 6-12 characters without spaces");
	}

	private void setPassword(JsonObject u, String password) {
		byte[] salt = new byte[16];
		random.nextBytes(salt);
		u.addProperty("salt", hex(salt));
		u.addProperty("hash", hash(str(u, "salt"), password));
	}

	private static String hash(String salt, String password) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.update(salt.getBytes(Http.UTF8));
			return hex(md.digest(password.getBytes(Http.UTF8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] bytes) {
		return String.format("%0" + 2 * bytes.length + "x", new BigInteger(1, bytes));
	}

	// ---------------------------------------------------------------- follows and patients

	private JsonObject follow(long me, long id) {
		JsonObject f = table("follows").get(id);
		failIf(f == null || num(f, "doctorId") != me, 2101, "no follow request " + id);
		return f;
	}

	/** A follow as DoctorPatient, with the patient's current profile. */
	private JsonObject followView(JsonObject f) {
		JsonObject v = copy(f);
		v.add("patientInfo", table("patients").get(num(f, "patientId")));
		return v;
	}

	private JsonObject followOf(long doctorId, long patientId) {
		return first(select("follows", f -> num(f, "doctorId") == doctorId && num(f, "patientId") == patientId));
	}

	/** The patient, if the doctor keeps them or they asked to follow or follow the doctor. */
	private JsonObject patient(long me, long id) {
		JsonObject p = table("patients").get(id);
		failIf(p == null || bool(p, "deleted"), 2001, "no patient " + id);
		JsonObject f = followOf(me, id);
		failIf(num(p, "providerId") != me && (f == null || num(f, "state") == 3), 2005,
				"patient " + id + " neither yours nor following you");
		return p;
	}

	private Object patientData(long me, JsonObject p, long since) {
		long id = num(p, "id");
		JsonObject d = new JsonObject();
		for (String t : new String[] { "bloodPressures", "prescriptions", "records", "documents" }) {
			d.add(t, gson.toJsonTree(sorted(select(t, x -> num(x, "patientId") == id
					&& num(x, "updateTime") > since && !bool(x, "deleted")), "updateTime", true)));
		}
		d.add("patientProfile", p);
		d.addProperty("lastFetchTime", tick());
		return d;
	}

	// ---------------------------------------------------------------- messages and reminders

	private static boolean isDoctor(JsonObject m, String side, long id) {
		return str(m, side + "Type").equals("doctor") && num(m, side) == id;
	}

	private Object sendMessage(long me, Map<String, Part> parts) {
		Part mp = parts.get("message");
		failIf(mp == null, 1001, "part 'message' is needed");
		JsonObject m = Http.parseObject(mp.text());
		long to = num(m, "to");
		JsonObject f = followOf(me, to);
		failIf(!table("patients").containsKey(to), 2001, "no patient " + to);
		failIf(f == null || num(f, "state") != 2, 2105, "patient " + to + " does not follow you");
		String uuid = str(m, "uuid");
		for (JsonObject old : select("messages",
				o -> !uuid.isEmpty() && isDoctor(o, "from", me) && str(o, "uuid").equals(uuid))) {
			return old; // the same message sent again
		}
		m.addProperty("from", me);
		m.addProperty("fromType", "doctor");
		m.addProperty("toType", "public");
		return storeMessage(m, parts.get("file"));
	}

	private JsonObject storeMessage(JsonObject m, Part file) {
		m.remove("id");
		if (file != null && file.data.length > 0) {
			m.addProperty("docUrl", saveFile(file.data, file.type));
			m.addProperty("mimetype", file.type);
		} else {
			m.addProperty("docUrl", "");
		}
		if (!m.has("content")) {
			m.addProperty("content", "");
		}
		m.addProperty("createTime", tick());
		m.addProperty("state", 1);
		m.addProperty("deleteFlag", false);
		return save("messages", m);
	}

	private List<JsonObject> messages(long me, long with, boolean after, long time, long count) {
		List<JsonObject> all = sorted(select("messages", m -> (isDoctor(m, "from", me) && num(m, "to") == with
				|| isDoctor(m, "to", me) && num(m, "from") == with)
				&& (after ? num(m, "createTime") > time : time == 0 || num(m, "createTime") < time)), "createTime",
				!after);
		List<JsonObject> page = new ArrayList<JsonObject>(all.subList(0, (int) Math.min(count, all.size())));
		if (after) {
			Collections.reverse(page); // the oldest count after time, newest first
		}
		return page;
	}

	private void createTask(JsonObject user, JsonObject t) {
		long me = num(user, "id");
		String to = str(t, "to");
		failIf(!to.matches("public\\d+"), 1001, "to must be \"public\" + patient id");
		JsonObject p = patient(me, Long.parseLong(to.substring(6)));
		String type = str(t, "type");
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
		StringBuilder text = new StringBuilder();
		String doctor = str(user.getAsJsonObject("profile"), "firstName");
		text.append(doctor.isEmpty() ? "您的医生" : doctor.endsWith("医生") ? doctor : doctor + "医生")
				.append("提醒您：");
		if (type.equals("TYPE_DRUG_USE")) {
			JsonArray drugs = t.has("prescription") && t.get("prescription").isJsonArray()
					? t.getAsJsonArray("prescription") : new JsonArray();
			failIf(drugs.size() == 0, 1001, "a drug reminder needs prescriptions");
			SimpleDateFormat hm = new SimpleDateFormat("HH:mm", Locale.CHINA);
			for (JsonElement e : drugs) {
				JsonObject d = e.getAsJsonObject();
				text.append(str(d, "drugName")).append(" 每日").append(num(d, "quantity")).append("次，每次")
						.append(new DecimalFormat("0.##").format(dbl(d, "size"))).append(str(d, "drugunit"));
				List<String> times = new ArrayList<String>();
				for (int i = 1; i <= Math.min(4, num(d, "quantity")); i++) {
					times.add(hm.format(new Date(num(d, "time_" + i))));
				}
				text.append("（").append(String.join("、", times)).append("）；");
			}
		} else if (type.equals("TYPE_FOLLOW_UP") || type.equals("TYPE_RE_EXAM")) {
			long end = num(t, "endTime");
			failIf(end < LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(), 2112,
					"the visit date is before today");
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(end);
			text.append("请于").append(day.format(new Date(end)))
					.append(c.get(Calendar.HOUR_OF_DAY) < 12 ? "上午" : "下午")
					.append(type.equals("TYPE_FOLLOW_UP") ? "到医院随访。" : "到医院复查。");
		} else {
			throw new Fail(1001, "unknown reminder type " + type);
		}
		t.remove("id");
		t.addProperty("from", "doctor" + me);
		if (str(t, "channel").isEmpty()) {
			t.addProperty("channel", "CHANNEL_SMS");
		}
		t.addProperty("state", "ACTIVE");
		t.addProperty("content", text.toString());
		t.addProperty("createTime", tick());
		save("tasks", t);
		System.out.println("SMS to " + str(p, "phonecell") + ": " + text);
	}

	/** ACTIVE, CANCELLED, or FINISHED once the day of a visit reminder has passed. */
	private static String taskState(JsonObject t) {
		if (str(t, "state").equals("ACTIVE") && num(t, "endTime") > 0
				&& num(t, "endTime") + DAY < System.currentTimeMillis()) {
			return "FINISHED";
		}
		return str(t, "state");
	}

	// ---------------------------------------------------------------- outside events (/sim)

	/**
	 * What happens on the real system outside the app. POST routes take a JSON body; a doctor is
	 * named by doctorId or doctorPhone. The answer is the envelope with the created entity.
	 * GET sim/sms?phone=P          the last SMS code sent to P: {cellphone, code}
	 * GET sim/push?phone=P         the push channel P's device registered: PushNotificationInfo
	 * POST sim/follow              doctor, patientId of a known patient or the new patient's
	 *                              PatientFull fields (firstName, needed, gender, birthday, phonecell..):
	 *                              a pending follow request -> DoctorPatient
	 * POST sim/message             doctor, patientId, content [, image: base64 JPEG]
	 * POST sim/bp                  patientId, bps, bpd, pulse [, createTime]
	 * POST sim/prescription        patientId, drugName, drugID, quantity, size, drugunit, time_1..4
	 * POST sim/record              patientId, Record fields, documents: [Document fields
	 *                              (mimetype, catalog, content, duration) + data: base64 file]
	 * POST sim/audit               doctor, pass: true|false, info (the reason of a refusal)
	 * POST sim/version             versionCode, versionName, url
	 * POST sim/article             title, contentUrl, img_Small, img_Large (or image: base64 JPEG,
	 *                              served as both) [, publish_Time (s),
	 *                              category (1), slide: true for a headline slide]
	 * POST sim/event               CalendarEvent fields (title, eventDate, startTime, location..):
	 *                              a public meeting (category 20)
	 * POST sim/outage              on: true|false: the server is down (every other route fails
	 *                              with HTTP 503) or back -> {on}
	 */
	private Object sim(Req r) {
		if (r.is("GET", "sim/sms")) {
			String phone = r.query.containsKey("phone") ? r.query.get("phone") : "";
			failIf(!pins.containsKey(phone), 1005, "no SMS code sent to " + phone);
			JsonObject sms = new JsonObject();
			sms.addProperty("cellphone", phone);
			sms.add("code", pins.get(phone).get("code"));
			return sms;
		}
		if (r.is("GET", "sim/push")) {
			JsonObject u = userByPhone(r.query.containsKey("phone") ? r.query.get("phone") : "");
			failIf(u == null || !table("push").containsKey(num(u, "id")), 6013, "no push channel registered");
			return table("push").get(num(u, "id"));
		}
		JsonObject b = r.json();
		if (r.is("POST", "sim/follow")) {
			long doctor = doctorOf(b);
			JsonObject p = b.has("patientId") ? table("patients").get(num(b, "patientId"))
					: first(select("patients", x -> num(x, "providerId") == 0
							&& !str(b, "phonecell").isEmpty() && str(x, "phonecell").equals(str(b, "phonecell"))));
			failIf(p == null && b.has("patientId"), 2001, "no patient " + num(b, "patientId"));
			failIf(p == null && str(b, "firstName").isEmpty(), 1001, "firstName of the new patient is needed");
			if (p == null) {
				p = copy(b);
				p.remove("doctorId");
				p.remove("doctorPhone");
				p.addProperty("providerId", 0);
				p.addProperty("createTime", tick());
				save("patients", p);
			}
			JsonObject f = followOf(doctor, num(p, "id"));
			failIf(f != null && num(f, "state") != 3, 2102, "patient already follows or asked to follow this doctor");
			f = f != null ? f : new JsonObject();
			f.addProperty("doctorId", doctor);
			f.addProperty("patientId", num(p, "id"));
			f.addProperty("state", 1);
			f.addProperty("requestTime", tick());
			f.addProperty("confirmTime", 0);
			return followView(save("follows", f));
		}
		if (r.is("POST", "sim/message")) {
			long doctor = doctorOf(b);
			JsonObject f = followOf(doctor, num(b, "patientId"));
			failIf(f == null || num(f, "state") != 2, 2105, "the patient does not follow this doctor");
			JsonObject m = new JsonObject();
			m.addProperty("from", num(b, "patientId"));
			m.addProperty("fromType", "public");
			m.addProperty("to", doctor);
			m.addProperty("toType", "doctor");
			m.addProperty("content", str(b, "content"));
			m.addProperty("uuid", UUID.randomUUID().toString());
			return storeMessage(m, b.has("image") // base64 JPEG
					? raw("image/jpeg", Base64.getMimeDecoder().decode(str(b, "image"))) : null);
		}
		if (r.is("POST", "sim/bp") || r.is("POST", "sim/prescription")) {
			String t = r.seg[1].equals("bp") ? "bloodPressures" : "prescriptions";
			simPatient(b);
			b.remove("id");
			if (!b.has("createTime")) {
				b.addProperty("createTime", System.currentTimeMillis());
			}
			return save(t, b);
		}
		if (r.is("POST", "sim/record")) {
			simPatient(b);
			JsonArray docs = b.has("documents") ? b.getAsJsonArray("documents") : new JsonArray();
			b.remove("documents");
			b.remove("id");
			if (!b.has("createTime")) {
				b.addProperty("createTime", System.currentTimeMillis());
			}
			JsonObject rec = save("records", b);
			JsonArray stored = new JsonArray();
			for (JsonElement e : docs) {
				stored.add(addDocument(e.getAsJsonObject(), num(b, "patientId"), num(rec, "id")));
			}
			JsonObject v = copy(rec);
			v.add("documents", stored);
			return v;
		}
		if (r.is("POST", "sim/audit")) {
			JsonObject u = table("users").get(doctorOf(b));
			failIf(num(u, "audit_state") != 1, 2202, "no application under review");
			u.addProperty("audit_state", bool(b, "pass") ? 3 : 2);
			u.addProperty("info", str(b, "info"));
			save("users", u);
			JsonObject a = new JsonObject();
			a.add("audit_state", u.get("audit_state"));
			a.add("info", u.get("info"));
			return a;
		}
		if (r.is("POST", "sim/outage")) {
			outage = bool(b, "on");
			JsonObject o = new JsonObject();
			o.addProperty("on", outage);
			return o;
		}
		if (r.is("POST", "sim/version")) {
			failIf(num(b, "versionCode") <= 0 || str(b, "url").isEmpty(), 1001, "versionCode and url are needed");
			b.remove("id");
			return save("versions", b);
		}
		if (r.is("POST", "sim/event")) {
			failIf(str(b, "title").isEmpty(), 1001, "title is needed");
			b.remove("id");
			if (!b.has("categoryId")) {
				b.addProperty("categoryId", 20);
			}
			b.addProperty("providerId", 0);
			b.addProperty("doctorId", 0);
			return item("event", save("events", b));
		}
		if (r.is("POST", "sim/article")) {
			failIf(str(b, "title").isEmpty() || str(b, "contentUrl").isEmpty() || !b.has("image")
					&& (str(b, "img_Small").isEmpty() || str(b, "img_Large").isEmpty()), 1001,
					"title, contentUrl and image (or img_Small and img_Large) are needed");
			b.remove("id");
			if (b.has("image")) { // base64 JPEG, served as both pictures
				String url = saveFile(Base64.getMimeDecoder().decode(str(b, "image")), "image/jpeg");
				b.remove("image");
				b.addProperty("img_Small", url);
				b.addProperty("img_Large", url);
			}
			if (!b.has("category")) {
				b.addProperty("category", 1);
			}
			if (!b.has("publish_Time")) {
				b.addProperty("publish_Time", System.currentTimeMillis() / 1000);
			}
			return save(bool(b, "slide") ? "slides" : "articles", b);
		}
		throw new Fail(404, 404, "no route " + r.method + " /" + String.join("/", r.seg));
	}

	private long doctorOf(JsonObject b) {
		JsonObject u = b.has("doctorId") ? table("users").get(num(b, "doctorId"))
				: userByPhone(str(b, "doctorPhone"));
		failIf(u == null, 1002, "no such doctor");
		return num(u, "id");
	}

	private void simPatient(JsonObject b) {
		failIf(!table("patients").containsKey(num(b, "patientId")), 2001, "no patient " + num(b, "patientId"));
	}

	/** Stores a document; its file comes as base64 in "data" and is served back as docUrl. */
	private JsonObject addDocument(JsonObject d, long patientId, long recordId) {
		d.remove("id");
		d.addProperty("patientId", patientId);
		d.addProperty("recordId", recordId);
		if (d.has("data")) {
			String type = str(d, "mimetype").isEmpty() ? "application/octet-stream" : str(d, "mimetype");
			String url = saveFile(Base64.getMimeDecoder().decode(str(d, "data")), type);
			d.remove("data");
			d.addProperty("docUrl", url);
			if (type.startsWith("image/")) {
				d.addProperty("iconUrl", url);
			}
		}
		if (!d.has("createTime")) {
			d.addProperty("createTime", System.currentTimeMillis());
		}
		return save("documents", d);
	}

	// ---------------------------------------------------------------- storage helpers

	/** Fails the call with error code when bad holds. */
	private static void failIf(boolean bad, int code, String msg) {
		if (bad) {
			throw new Fail(code, msg);
		}
	}

	private Map<Long, JsonObject> table(String name) {
		return tables.computeIfAbsent(name, k -> new LinkedHashMap<Long, JsonObject>());
	}

	/** Stores a row, giving it an id when it has none, stamps its updateTime and notes its writer. */
	private JsonObject save(String table, JsonObject row) {
		long id = num(row, "id");
		if (id == 0) {
			id = ++lastId;
			row.addProperty("id", id);
		}
		row.addProperty("updateTime", tick());
		writers.put(table + "/" + id, writer);
		table(table).put(id, row);
		return row;
	}

	private List<JsonObject> select(String table, Predicate<JsonObject> p) {
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (JsonObject o : table(table).values()) {
			if (p.test(o)) {
				out.add(o);
			}
		}
		return out;
	}

	/** A PNG of the QR code of text, drawn by zxing. */
	private static byte[] qrPng(String text) throws IOException {
		BitMatrix m;
		try {
			m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 296, 296);
		} catch (WriterException e) {
			throw new IOException(e);
		}
		BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
		for (int y = 0; y < m.getHeight(); y++) {
			for (int x = 0; x < m.getWidth(); x++) {
				img.setRGB(x, y, m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	private static Part raw(String type, byte[] data) {
		Part p = new Part();
		p.type = type;
		p.data = data;
		return p;
	}

	private static JsonObject first(List<JsonObject> list) {
		return list.isEmpty() ? null : list.get(0);
	}

	private static List<JsonObject> sorted(List<JsonObject> list, String field, boolean newestFirst) {
		Collections.sort(list, Comparator.comparingLong((JsonObject o) -> num(o, field)));
		if (newestFirst) {
			Collections.reverse(list);
		}
		return list;
	}

	/** The current time in ms, strictly increasing, so "changed after T" never misses a row. */
	private long tick() {
		lastTick = Math.max(lastTick + 1, System.currentTimeMillis());
		return lastTick;
	}

	private String saveFile(byte[] data, String type) {
		String ext = type.contains("jpeg") || type.contains("jpg") ? ".jpg" : type.contains("png") ? ".png"
				: type.contains("mpeg") || type.contains("mp3") ? ".mp3" : type.startsWith("text/") ? ".txt" : ".bin";
		String name = ++lastId + ext;
		try {
			Files.write(new File(dir, name).toPath(), data);
		} catch (IOException e) {
			throw new Fail(1009, "cannot store the file: " + e);
		}
		return base + "files/" + name;
	}

	private static String typeOf(String name) {
		return name.endsWith(".jpg") ? "image/jpeg" : name.endsWith(".png") ? "image/png"
				: name.endsWith(".mp3") ? "audio/mpeg" : name.endsWith(".txt") ? "text/plain; charset=UTF-8"
						: "application/octet-stream";
	}

	private static JsonObject copy(JsonObject o) {
		return Http.parseObject(o.toString());
	}

	static String str(JsonObject o, String k) {
		JsonElement e = o == null ? null : o.get(k);
		return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	static long num(JsonObject o, String k) {
		try {
			return str(o, k).isEmpty() ? 0 : o.get(k).getAsLong();
		} catch (RuntimeException x) {
			return (long) dbl(o, k);
		}
	}

	static double dbl(JsonObject o, String k) {
		JsonElement e = o == null ? null : o.get(k);
		try {
			return e == null || e.isJsonNull() || str(o, k).isEmpty() ? 0 : e.getAsDouble();
		} catch (RuntimeException x) {
			throw new Fail(1001, k + " is not a number");
		}
	}

	static boolean bool(JsonObject o, String k) {
		JsonElement e = o == null ? null : o.get(k);
		return e != null && e.isJsonPrimitive() && (e.getAsJsonPrimitive().isBoolean() ? e.getAsBoolean()
				: str(o, k).equals("true") || str(o, k).equals("1"));
	}
}
