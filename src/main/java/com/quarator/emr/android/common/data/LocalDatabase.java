/*
 * Opens the one SQLite database shared by the data managers, creates its tables, and provides the
 * row operations they build on. Rows carry a local _id, a server_id and a state column next to the
 * JSON data; modify, remove, markSynced and saveFromServer each read the stored State with
 * getState and then decide whether to write, mark or purge, so a row's pending change is kept
 * until sync reports it done. query adds a filter that hides DELETED rows, and RowReader
 * implementations read the fixed column order given by columns. JSON goes through one Gson
 * instance whose DateAdapter stores dates as epoch milliseconds.
 */
package com.quarator.emr.android.common.data;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

/**
 * 本地数据库：所有数据管理器共用的一个SQLiteOpenHelper
 * <p>
 * Every row keeps its entity as Gson JSON in the "data" column, plus the columns the managers
 * query on. Dates inside the JSON are stored as epoch milliseconds so that they survive exactly.
 * The row life cycle ({@link State}) is applied through {@link #modify} and {@link #remove}.
 */
public class LocalDatabase extends SQLiteOpenHelper {
	public static final String DATABASE_NAME = "emr_doctor.db";
	private static final int DATABASE_VERSION = 1;

	public static final String ID = "_id";
	public static final String SERVER_ID = "server_id";
	public static final String STATE = "state";
	public static final String DATA = "data";

	public static final String TABLE_PATIENT = "patient";
	public static final String TABLE_RECORD = "record";
	public static final String TABLE_DOCUMENT = "document";
	public static final String TABLE_EVENT = "event";
	public static final String TABLE_DOCTOR_PATIENT = "doctor_patient";
	public static final String TABLE_INSTANT_MESSAGE = "instant_message";
	public static final String TABLE_BLOOD_PRESSURE = "blood_pressure";
	public static final String TABLE_PRESCRIPTION = "prescription";
	public static final String TABLE_USER = "user_profile";
	public static final String TABLE_DRUG = "drug";

	/**
	 * Shared head of the synced tables: server_id 0 means the row has no server id, and a row
	 * inserted without a state counts as SYNCED. The user_profile and drug tables leave it out, so
	 * they have no state column and query must be called on them with withDeleted true, since the
	 * added state test names that column.
	 */
	private static final String ROW = ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + SERVER_ID
			+ " INTEGER NOT NULL DEFAULT 0, " + STATE + " TEXT NOT NULL DEFAULT 'SYNCED', ";

	/**
	 * Registered for the type hierarchy, so Timestamp and java.sql.Date fields also go through
	 * DateAdapter.
	 */
	private static final Gson GSON = new GsonBuilder()
			.registerTypeHierarchyAdapter(Date.class, new DateAdapter()).create();

	private static LocalDatabase instance;

	private final Context mContext;

	/** One helper per application context (a new application, as in a test, gets a new one). */
	public static synchronized LocalDatabase getInstance(Context ctx) {
		Context appContext = appContext(ctx);
		// Compared by reference: another application context gets a new helper, and the old one is
		// no longer returned.
		if (instance == null || instance.mContext != appContext) {
			instance = new LocalDatabase(appContext);
		}
		return instance;
	}

	private LocalDatabase(Context appContext) {
		super(appContext, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = appContext;
	}

	/** The application context of any context (the context itself when it has none). */
	public static Context appContext(Context ctx) {
		// Every manager's getInstance compares this result by reference to decide whether to
		// rebuild its instance.
		return ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
	}

	public Context getContext() {
		return mContext;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE_PATIENT + " (" + ROW
				+ "provider_id INTEGER, favorite INTEGER, name TEXT, phone TEXT, external_id TEXT, "
				+ DATA + " TEXT)");
		db.execSQL("CREATE TABLE " + TABLE_RECORD + " (" + ROW
				+ "local_patient_id INTEGER, create_time INTEGER, " + DATA + " TEXT)");
		db.execSQL("CREATE TABLE " + TABLE_DOCUMENT + " (" + ROW
				+ "local_patient_id INTEGER, local_record_id INTEGER, file_path TEXT, thumb_file_path TEXT, "
				+ DATA + " TEXT)");
		db.execSQL("CREATE TABLE " + TABLE_EVENT + " (" + ROW
				+ "category_id INTEGER, event_date INTEGER, end_date INTEGER, start_time INTEGER, "
				+ DATA + " TEXT)");
		db.execSQL("CREATE TABLE " + TABLE_DOCTOR_PATIENT + " (" + ROW
				+ "doctor_id INTEGER, patient_server_id INTEGER, follow_state INTEGER, request_time INTEGER, "
				+ DATA + " TEXT)");
		db.execSQL("CREATE TABLE " + TABLE_INSTANT_MESSAGE + " (" + ROW
				+ "partner_id INTEGER, create_time INTEGER, file_path TEXT, thumb_file_path TEXT, "
				+ DATA + " TEXT)");
		db.execSQL("CREATE TABLE " + TABLE_BLOOD_PRESSURE + " (" + ROW
				+ "server_patient_id INTEGER, create_time INTEGER, " + DATA + " TEXT)");
		db.execSQL("CREATE TABLE " + TABLE_PRESCRIPTION + " (" + ROW
				+ "server_patient_id INTEGER, " + DATA + " TEXT)");
		db.execSQL("CREATE TABLE " + TABLE_USER + " (" + ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, user_id INTEGER, " + DATA + " TEXT)");
		db.execSQL("CREATE TABLE " + TABLE_DRUG + " (" + ID + " INTEGER PRIMARY KEY, name TEXT, "
				+ DATA + " TEXT)");
		// The partner_id, create_time index serves the message queries, which filter by partner
		// and filter and sort by create time.
		db.execSQL("CREATE INDEX idx_record_patient ON " + TABLE_RECORD + " (local_patient_id)");
		db.execSQL("CREATE INDEX idx_document_record ON " + TABLE_DOCUMENT + " (local_record_id)");
		db.execSQL("CREATE INDEX idx_message_partner ON " + TABLE_INSTANT_MESSAGE
				+ " (partner_id, create_time)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public static String toJson(Object o) {
		return GSON.toJson(o);
	}

	public static <T> T fromJson(String json, Class<T> type) {
		// Null or empty text gives null without calling Gson.
		if (json == null || json.length() == 0) {
			return null;
		}
		try {
			return GSON.fromJson(json, type);
		} catch (JsonParseException e) {
			return null;
		}
	}

	/** Reads and rewrites an object through JSON, so the copy shares nothing with the original. */
	public static <T> T copy(T o, Class<T> type) {
		// Gson skips transient and static fields, so those are not carried into the copy.
		return o == null ? null : fromJson(toJson(o), type);
	}

	/**
	 * Selection that hides rows the doctor deleted until sync purges them; its argument is
	 * {@link #DELETED_ARG}.
	 */
	public static final String NOT_DELETED = STATE + " <> ?";
	/**
	 * Passed as a bound argument, not written into the SQL.
	 */
	public static final String DELETED_ARG = State.DELETED.name();

	/** The stored state of a row, or null when there is no such row. */
	public State getState(String table, int id) {
		// Looked up by local id with no state filter, so DELETED rows are found too.
		Cursor c = getReadableDatabase().query(table, new String[] { STATE }, ID + " = ?",
				new String[] { String.valueOf(id) }, null, null, null);
		try {
			return c.moveToFirst() ? State.parse(c.getString(0)) : null;
		} finally {
			c.close();
		}
	}

	/** Inserts a row in the given state; returns the new local id, or 0 on failure. */
	public int insert(String table, ContentValues values, State state) {
		// The state is written into the caller's ContentValues, so that object is changed by the
		// call.
		values.put(STATE, state.name());
		long id = getWritableDatabase().insert(table, null, values);
		// SQLiteDatabase.insert returns -1 on error, which becomes 0 here; local ids start at 1,
		// so 0 is never a real id.
		return id > 0 ? (int) id : 0;
	}

	/**
	 * Saves a doctor's change: a SYNCED row becomes UPDATED, any other keeps its state. Returns
	 * the state written, or null when the row does not exist (or is already deleted).
	 */
	public State modify(String table, int id, ContentValues values) {
		State stored = getState(table, id);
		// A DELETED row is treated as gone, so a late edit can't bring it back.
		if (stored == null || stored == State.DELETED) {
			return null;
		}
		// The next state comes from State.afterModify and is written in the same update as the new
		// values.
		State next = stored.afterModify();
		values.put(STATE, next.name());
		int n = getWritableDatabase().update(table, values, ID + " = ?",
				new String[] { String.valueOf(id) });
		return n > 0 ? next : null;
	}

	/**
	 * Deletes a row the doctor removed. A row never synced (CREATED), or one the caller already
	 * marked DELETED because the server side is done, is purged; any other row is marked DELETED
	 * so that sync can upload the delete. Returns false when the row does not exist.
	 */
	public boolean remove(String table, int id, State callerState) {
		State stored = getState(table, id);
		if (stored == null) {
			return false;
		}
		// Example: a CREATED row is purged since the server never had it; a SYNCED row removed
		// with callerState SYNCED is marked DELETED, and a later remove with callerState DELETED
		// purges it.
		if (stored == State.CREATED || callerState == State.DELETED) {
			return purge(table, id);
		}
		// A second remove of a row already marked changes nothing and still reports success.
		if (stored == State.DELETED) {
			return true;
		}
		ContentValues values = new ContentValues();
		values.put(STATE, State.DELETED.name());
		return getWritableDatabase().update(table, values, ID + " = ?",
				new String[] { String.valueOf(id) }) > 0;
	}

	/**
	 * Deletes the children of a deleted parent by the same rule: never-uploaded children are
	 * purged, the others marked DELETED.
	 */
	public void removeChildren(String table, String parentColumn, int parentId) {
		SQLiteDatabase db = getWritableDatabase();
		// CREATED children are purged before the rest are marked; in the other order they would
		// already be DELETED and this delete would no longer match them.
		db.delete(table, parentColumn + " = ? AND " + STATE + " = ?",
				new String[] { String.valueOf(parentId), State.CREATED.name() });
		ContentValues values = new ContentValues();
		values.put(STATE, State.DELETED.name());
		// Every remaining child, including those already marked, gets DELETED; the number updated
		// is not checked.
		db.update(table, values, parentColumn + " = ?", new String[] { String.valueOf(parentId) });
	}

	/** Removes a row for good. */
	public boolean purge(String table, int id) {
		return getWritableDatabase().delete(table, ID + " = ?", new String[] { String.valueOf(id) }) > 0;
	}

	/**
	 * Records a finished upload: a row marked DELETED is purged, any other gets the server id and
	 * becomes SYNCED with the given values (the entity as the server now has it).
	 */
	public boolean markSynced(String table, int id, long serverId, ContentValues values) {
		State stored = getState(table, id);
		if (stored == null) {
			return false;
		}
		// An uploaded delete ends here: the marked row is removed for good instead of becoming
		// SYNCED.
		if (stored == State.DELETED) {
			return purge(table, id);
		}
		// server_id and state are added to the caller's values and written with them in one
		// update.
		values.put(SERVER_ID, serverId);
		values.put(STATE, State.SYNCED.name());
		return getWritableDatabase().update(table, values, ID + " = ?",
				new String[] { String.valueOf(id) }) > 0;
	}

	/**
	 * Writes a row that came from the server: updates the row with that server id, or inserts a
	 * new one, as SYNCED. A row with a change the doctor has not uploaded yet (UPDATED or
	 * DELETED) is left as it is, so the change is not lost. Returns the local id, or 0 on failure.
	 */
	public int saveFromServer(String table, long serverId, ContentValues values) {
		values.put(SERVER_ID, serverId);
		// With serverId 0 no row is found, so each such call inserts a new row.
		int id = findIdByServerId(table, serverId);
		if (id == 0) {
			return insert(table, values, State.SYNCED);
		}
		State stored = getState(table, id);
		// Example: a row the doctor edited (UPDATED) keeps its local values and state, and its id
		// is still returned; a CREATED row that the server now returns becomes SYNCED.
		if (stored == State.SYNCED || stored == State.CREATED) {
			values.put(STATE, State.SYNCED.name());
			getWritableDatabase().update(table, values, ID + " = ?", new String[] { String.valueOf(id) });
		}
		return id;
	}

	/** Local id of the row with this server id (deleted rows included), or 0. */
	public int findIdByServerId(String table, long serverId) {
		// 0 is the default for rows without a server id, so it is never matched.
		if (serverId == 0) {
			return 0;
		}
		Cursor c = getReadableDatabase().query(table, new String[] { ID }, SERVER_ID + " = ?",
				new String[] { String.valueOf(serverId) }, null, null, null);
		try {
			return c.moveToFirst() ? c.getInt(0) : 0;
		} finally {
			c.close();
		}
	}

	/** Reads one entity from the current row of a cursor. */
	public interface RowReader<T> {
		T read(Cursor c);
	}

	/**
	 * Runs a query and reads every row; rows marked DELETED are left out unless withDeleted.
	 * Never returns null.
	 */
	public <T> List<T> query(String table, String[] columns, String selection, String[] args,
			boolean withDeleted, String orderBy, String limit, RowReader<T> reader) {
		if (!withDeleted) {
			// The caller's selection is wrapped in parentheses so an OR inside it stays under the
			// state test. Example: "a = ? OR b = ?" with args [x, y] becomes "(a = ? OR b = ?) AND
			// state <> ?" with args [x, y, DELETED].
			selection = selection == null ? NOT_DELETED : "(" + selection + ") AND " + NOT_DELETED;
			String[] all = new String[args == null ? 1 : args.length + 1];
			if (args != null) {
				System.arraycopy(args, 0, all, 0, args.length);
			}
			// The state argument goes last because NOT_DELETED is appended at the end of the
			// selection.
			all[all.length - 1] = DELETED_ARG;
			args = all;
		}
		List<T> list = new ArrayList<T>();
		Cursor c = getReadableDatabase().query(table, columns, selection, args, null, null, orderBy,
				limit);
		try {
			while (c.moveToNext()) {
				T row = reader.read(c);
				// A reader may return null to skip a row it can't build; such rows still count
				// against limit, so a page can come back short.
				if (row != null) {
					list.add(row);
				}
			}
		} finally {
			c.close();
		}
		return list;
	}

	/** Columns every row entity is read from: _id, server_id, state, data, then the extras. */
	public static String[] columns(String... extra) {
		String[] cols = new String[4 + extra.length];
		cols[0] = ID;
		cols[1] = SERVER_ID;
		cols[2] = STATE;
		cols[3] = DATA;
		// The fixed first four positions let every RowReader read _id, server_id, state and data
		// at 0 to 3 and its extras from 4.
		System.arraycopy(extra, 0, cols, 4, extra.length);
		return cols;
	}

	/** Escapes a keyword for "LIKE ? ESCAPE '\'" and wraps it in %...%. */
	public static String likeArg(String keyword) {
		// Backslashes are doubled first so the escapes added for % and _ are not escaped again.
		// Example: 50%_a becomes %50\%\_a%.
		String k = keyword.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
		return "%" + k + "%";
	}

	/** Stores java.util.Date and its subclasses (java.sql.Timestamp) as epoch milliseconds. */
	private static class DateAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {
		@Override
		public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
			// Only the millisecond value is written, so no time zone or text format is involved.
			return new JsonPrimitive(src.getTime());
		}

		@Override
		public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
			long t = json.getAsLong();
			// typeOfT is the declared field type, so a Timestamp or java.sql.Date field gets back
			// its own class.
			if (typeOfT == java.sql.Timestamp.class) {
				return new java.sql.Timestamp(t);
			}
			if (typeOfT == java.sql.Date.class) {
				return new java.sql.Date(t);
			}
			return new Date(t);
		}
	}
}
