/*
 * Keeps patients in the local patient table. Each row holds the whole PatientFull as JSON, plus
 * copies of the provider id, favourite flag, name, phone and case number that searches and filters
 * can use. Every public method is synchronized and goes straight to LocalDatabase, so nothing is
 * cached between calls. All reads pass through query, which sorts by local id, newest first, and
 * builds each PatientEntity with READER; all writes build their columns with values. The screens
 * use the add, modify, delete and search methods, while sync uses SyncPatient,
 * GetUnSyncedPatientList and SetPatientSynced.
 */
package com.quarator.emr.android.common.data;

import java.util.ArrayList;
import java.util.List;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quarator.emr.android.common.dao.entity.PatientEntity;
import com.quarator.emr.android.common.entity.PatientFull;

/**
 * 本地患者
 * <p>
 * A patient with providerId 0 is one the doctor follows through the server; any other is the
 * doctor's own patient, created here and uploaded by sync. Rows the doctor deleted are hidden
 * from every method. See {@link State} for the life cycle.
 */
public class PatientDataManager {
	private static PatientDataManager instance;

	private final LocalDatabase mDb;

	private PatientDataManager(LocalDatabase db) {
		mDb = db;
	}

	public static synchronized PatientDataManager getInstance(Context ctx) {
		LocalDatabase db = LocalDatabase.getInstance(ctx);
		// The database object is compared, not just checked for null, so a manager built for an
		// earlier LocalDatabase is replaced instead of going on with the old one.
		if (instance == null || instance.mDb != db) {
			instance = new PatientDataManager(db);
		}
		return instance;
	}

	/** The patient with this local id, or null. */
	public synchronized PatientEntity GetPatientEntityById(int id) {
		// The id is bound as a string argument, and queryOne takes the first of at most one
		// matching row.
		return queryOne(LocalDatabase.ID + " = ?", String.valueOf(id));
	}

	/** The patient with this server id, or null. */
	public synchronized PatientEntity GetPatientEntityByServerId(long serverId) {
		// Server id 0 is what every patient not yet uploaded carries, so several rows can share
		// it; looking it up would return an arbitrary one of them.
		if (serverId == 0) {
			return null;
		}
		return queryOne(LocalDatabase.SERVER_ID + " = ?", String.valueOf(serverId));
	}

	/** Local id of the patient with this server id; 0 when there is none. */
	public synchronized long GetLocalPatientIdByServerId(long serverId) {
		PatientEntity pe = GetPatientEntityByServerId(serverId);
		// 0 doubles as "not found". AddPatient treats only a positive insert id as stored, so a
		// stored patient does not report 0.
		return pe != null ? pe.getId() : 0;
	}

	/** Server id of the patient with this local id; 0 when unknown or not yet uploaded. */
	public synchronized long GetServerPatientIdById(int id) {
		PatientEntity pe = GetPatientEntityById(id);
		// A stored patient that was never uploaded also gives 0, so this value cannot tell it
		// apart from a missing patient.
		return pe != null ? pe.getServerId() : 0;
	}

	/** Stores a patient the doctor created (CREATED); null on failure. */
	public synchronized PatientEntity AddPatient(PatientFull patient) {
		// The row is read back instead of built from the argument, so the caller gets the stored
		// local id and the CREATED state.
		int id = mDb.insert(LocalDatabase.TABLE_PATIENT, values(patient), State.CREATED);
		return id > 0 ? GetPatientEntityById(id) : null;
	}

	/** Saves the doctor's change of a patient. */
	public synchronized boolean ModifyPatient(PatientEntity entity) {
		// Without the patient object there is nothing to put into the searchable columns or the
		// JSON, so the call fails before touching the database.
		if (entity == null || entity.getPatient() == null) {
			return false;
		}
		// modify returns the state the row now has, or null when nothing was changed. Copying it
		// into the entity keeps the caller's object in step with the table.
		State state = mDb.modify(LocalDatabase.TABLE_PATIENT, entity.getId(), values(entity.getPatient()));
		if (state == null) {
			return false;
		}
		entity.setState(state);
		return true;
	}

	/**
	 * Deletes a patient with its records and documents. A followed patient, a never-uploaded one
	 * and one the caller marked DELETED (unfollowed on the server) are removed at once, together
	 * with the followed patient's blood pressures and prescriptions; an uploaded own patient is
	 * marked DELETED until sync uploads the delete.
	 */
	public synchronized boolean DeletePatient(PatientEntity entity) {
		if (entity == null) {
			return false;
		}
		// The stored row decides whether the patient is followed and whether it was uploaded, not
		// the caller's possibly stale copy. A row already marked DELETED is not found here, so
		// deleting it again returns false.
		PatientEntity stored = GetPatientEntityById(entity.getId());
		if (stored == null) {
			return false;
		}
		// A followed row is forced to DELETED and removed at once. GetUnSyncedPatientList skips
		// provider id 0, so a followed row left marked DELETED would never be uploaded or purged.
		boolean followed = stored.getPatient() != null && stored.getPatient().getProviderId() == 0;
		State callerState = followed ? State.DELETED : entity.getState();
		SQLiteDatabase db = mDb.getWritableDatabase();
		db.beginTransaction();
		try {
			String[] patientArg = new String[] { String.valueOf(entity.getId()) };
			// This branch removes the row at once, and its children are deleted outright with SQL.
			// Example: an own patient stored as CREATED comes here even when the caller passes
			// SYNCED, because the server has no copy to delete.
			if (callerState == State.DELETED || stored.getState() == State.CREATED) {
				db.delete(LocalDatabase.TABLE_DOCUMENT, "local_patient_id = ?", patientArg);
				db.delete(LocalDatabase.TABLE_RECORD, "local_patient_id = ?", patientArg);
				// Blood pressures and prescriptions are filed by the patient's server id, not the
				// local one. They can only be found when the followed patient has a server id, and
				// own patients never reach this step.
				if (followed && stored.getServerId() != 0) {
					String[] serverArg = new String[] { String.valueOf(stored.getServerId()) };
					db.delete(LocalDatabase.TABLE_BLOOD_PRESSURE, "server_patient_id = ?", serverArg);
					db.delete(LocalDatabase.TABLE_PRESCRIPTION, "server_patient_id = ?", serverArg);
				}
			} else {
				// An uploaded own patient's documents and records are not deleted with SQL here;
				// they are handed to removeChildren. The patient row itself goes to remove with
				// the caller's state.
				mDb.removeChildren(LocalDatabase.TABLE_DOCUMENT, "local_patient_id", entity.getId());
				mDb.removeChildren(LocalDatabase.TABLE_RECORD, "local_patient_id", entity.getId());
			}
			// A failed remove returns before setTransactionSuccessful, so endTransaction rolls
			// back the child deletes made above.
			if (!mDb.remove(LocalDatabase.TABLE_PATIENT, entity.getId(), callerState)) {
				return false;
			}
			db.setTransactionSuccessful();
			return true;
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Own patients and followed ones (providerId 0) whose name, phone or case number contains
	 * the keyword ("" for all), optionally favourites only; newest first.
	 */
	public synchronized List<PatientEntity> SearchPatientListByKeyword(String keyword,
			boolean favoriteOnly, long providerId) {
		// Binding providerId and 0 in one IN list gets the doctor's own patients and the followed
		// ones in a single query. favoriteOnly adds a test on the stored 0/1 flag.
		String selection = "provider_id IN (?, 0)";
		List<String> args = new ArrayList<String>();
		args.add(String.valueOf(providerId));
		if (favoriteOnly) {
			selection += " AND favorite = ?";
			args.add("1");
		}
		return search(selection, args, keyword);
	}

	/** Followed patients (providerId 0) matching the keyword ("" for all); newest first. */
	public synchronized List<PatientEntity> SearchAttendedPatientListByKeyword(String keyword,
			long providerId) {
		List<String> args = new ArrayList<String>();
		args.add("0");
		return search("provider_id = ?", args, keyword);
	}

	/** The logged-in doctor's own patients matching the keyword ("" for all); newest first. */
	public synchronized List<PatientEntity> SearchMyPatientListByKeyword(String keyword) {
		// The provider id comes from the current session and is -1 while nobody is logged in.
		long providerId = SessionManager.getInstance(mDb.getContext()).getSession().getUserId();
		List<String> args = new ArrayList<String>();
		args.add(String.valueOf(providerId));
		args.add("0");
		return search("provider_id = ? AND provider_id <> ?", args, keyword);
	}

	// ---------------------------------------------------------------- sync

	/** Writes a patient from the server, by its server id, as SYNCED; null on failure. */
	public synchronized PatientEntity SyncPatient(PatientFull patient) {
		// A server patient without an id could never be matched to its row again, so it is refused
		// before anything is written.
		if (patient == null || patient.getId() == 0) {
			return null;
		}
		int id = mDb.saveFromServer(LocalDatabase.TABLE_PATIENT, patient.getId(), values(patient));
		return id > 0 ? GetPatientEntityById(id) : null;
	}

	/** The doctor's own patients sync has to upload (CREATED, UPDATED and DELETED ones). */
	public synchronized List<PatientEntity> GetUnSyncedPatientList() {
		// This is the only patient read with withDeleted true, because DELETED rows are among
		// those sync still has to upload. provider_id <> 0 leaves followed patients out.
		return query("provider_id <> ? AND " + LocalDatabase.STATE + " <> ?",
				new String[] { "0", State.SYNCED.name() }, true);
	}

	/**
	 * Records an upload: a deleted patient is purged, any other gets the server id and becomes
	 * SYNCED, stored as entity.getPatient() (set the server's copy there first).
	 */
	public synchronized boolean SetPatientSynced(PatientEntity entity, long serverId) {
		// entity.getPatient() must not be null, because values reads its fields to rewrite the
		// searchable columns and the JSON.
		return mDb.markSynced(LocalDatabase.TABLE_PATIENT, entity.getId(), serverId,
				values(entity.getPatient()));
	}

	// ---------------------------------------------------------------- rows

	private List<PatientEntity> search(String selection, List<String> args, String keyword) {
		// A null or blank keyword adds no condition, so the base selection alone decides.
		// Otherwise the trimmed keyword is matched in three columns.
		if (keyword != null && keyword.trim().length() > 0) {
			String like = LocalDatabase.likeArg(keyword.trim());
			// ESCAPE '\\' makes a backslash in the bound pattern escape the character after it, so
			// the pattern from likeArg is read with that rule in all three columns.
			selection += " AND (name LIKE ? ESCAPE '\\' OR phone LIKE ? ESCAPE '\\'"
					+ " OR external_id LIKE ? ESCAPE '\\')";
			// The same pattern is bound once for each of the three placeholders, after the base
			// arguments, in the order the ? marks appear.
			args.add(like);
			args.add(like);
			args.add(like);
		}
		return query(selection, args.toArray(new String[args.size()]), false);
	}

	private PatientEntity queryOne(String selection, String arg) {
		List<PatientEntity> list = query(selection, new String[] { arg }, false);
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * READER reads columns by index, so it depends on columns() giving local id, server id, state
	 * and JSON as columns 0 to 3. Sorting by local id descending puts the newest row first.
	 */
	private List<PatientEntity> query(String selection, String[] args, boolean withDeleted) {
		return mDb.query(LocalDatabase.TABLE_PATIENT, LocalDatabase.columns(), selection, args,
				withDeleted, LocalDatabase.ID + " DESC", null, READER);
	}

	private static final LocalDatabase.RowReader<PatientEntity> READER = new LocalDatabase.RowReader<PatientEntity>() {
		@Override
		public PatientEntity read(Cursor c) {
			PatientEntity pe = new PatientEntity();
			pe.setId(c.getInt(0));
			pe.setServerId(c.getLong(1));
			// parse never returns null, so every entity gets a state even if the stored text is
			// missing.
			pe.setState(State.parse(c.getString(2)));
			pe.setPatient(LocalDatabase.fromJson(c.getString(3), PatientFull.class));
			return pe;
		}
	};

	private static ContentValues values(PatientFull patient) {
		ContentValues values = new ContentValues();
		values.put("provider_id", patient.getProviderId());
		values.put("favorite", patient.isFavorite() ? 1 : 0);
		// The last name comes first with no space, then a space and the user name, so one LIKE on
		// this column finds any of the three. Example: last name A, first name B and user name c
		// give "AB c".
		String name = patient.getFirstName();
		if (patient.getLastName() != null) {
			name = patient.getLastName() + name;
		}
		values.put("name", name + " " + patient.getUsername());
		values.put("phone", patient.getPhonecell());
		values.put("external_id", patient.getExternalID());
		// READER rebuilds the patient from this JSON column alone; the other columns only serve
		// searches and filters.
		values.put(LocalDatabase.DATA, LocalDatabase.toJson(patient));
		return values;
	}
}
