/*
 * Keeps medical records in the local record table. Each row holds the Record as JSON, plus the
 * local id of its patient and the create time used for sorting. The screens add, change and delete
 * records of a patient already stored. Sync downloads records with SyncRecord and uploads pending
 * ones through GetUnSyncedRecordList and SetRecordSynced. Every read uses READER with
 * LocalDatabase.columns("local_patient_id"), so the patient id comes back as the fifth column.
 */
package com.quarator.emr.android.common.data;

import java.util.List;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quarator.emr.android.common.dao.entity.RecordEntity;
import com.quarator.emr.android.common.entity.Record;

/**
 * 本地病历，按患者的本地标识归类。Rows the doctor deleted are hidden from every method; see
 * {@link State} for the life cycle.
 */
public class RecordDataManager {
	private static RecordDataManager instance;

	private final LocalDatabase mDb;

	private RecordDataManager(LocalDatabase db) {
		mDb = db;
	}

	public static synchronized RecordDataManager getInstance(Context ctx) {
		LocalDatabase db = LocalDatabase.getInstance(ctx);
		if (instance == null || instance.mDb != db) {
			instance = new RecordDataManager(db);
		}
		return instance;
	}

	/**
	 * Every method reads the database, so there is no cache to reload; kept for the callers that
	 * refresh after a sync.
	 */
	public void Refresh() {
	}

	/** The record with this local id, or null (also for 0 and -1). */
	public synchronized RecordEntity GetRecordEntityById(int id) {
		// Returns the first of at most one matching row, or null when the list is empty.
		List<RecordEntity> list = query(LocalDatabase.ID + " = ?", new String[] { String.valueOf(id) },
				false);
		return list.isEmpty() ? null : list.get(0);
	}

	/** The records of a patient (local id), newest visit first. */
	public synchronized List<RecordEntity> getRecordsByPatientID(int localPatientId) {
		return query("local_patient_id = ?", new String[] { String.valueOf(localPatientId) }, false);
	}

	/** Same as {@link #getRecordsByPatientID(int)}. */
	public List<RecordEntity> GetRecordListByPatientId(int localPatientId) {
		return getRecordsByPatientID(localPatientId);
	}

	/** Stores a record the doctor created for a stored patient (CREATED); null on failure. */
	public synchronized RecordEntity AddRecord(Record record, int localPatientId) {
		// The patient must be readable through PatientDataManager, so no record is added for a
		// missing or deleted patient. This call takes the patient manager's lock while holding
		// this one.
		if (record == null
				|| PatientDataManager.getInstance(mDb.getContext()).GetPatientEntityById(localPatientId) == null) {
			return null;
		}
		// The row starts as CREATED and is read back, so the caller gets its stored id.
		int id = mDb.insert(LocalDatabase.TABLE_RECORD, values(record, localPatientId), State.CREATED);
		return id > 0 ? GetRecordEntityById(id) : null;
	}

	/** Saves the doctor's change of a record. */
	public synchronized boolean ModifyRecord(RecordEntity entity) {
		if (entity == null || entity.getRecord() == null) {
			return false;
		}
		// The patient id is taken from the entity, so the row's local_patient_id is written from
		// getLocalPatientId each time.
		State state = mDb.modify(LocalDatabase.TABLE_RECORD, entity.getId(),
				values(entity.getRecord(), entity.getLocalPatientId()));
		if (state == null) {
			return false;
		}
		entity.setState(state);
		return true;
	}

	/** Deletes a record and its documents, following the {@link State} life cycle. */
	public synchronized boolean DeleteRecord(RecordEntity entity) {
		if (entity == null) {
			return false;
		}
		SQLiteDatabase db = mDb.getWritableDatabase();
		db.beginTransaction();
		try {
			// The state is read from the table inside the transaction, so a record already marked
			// DELETED is refused instead of being deleted a second time.
			State stored = mDb.getState(LocalDatabase.TABLE_RECORD, entity.getId());
			if (stored == null || stored == State.DELETED) {
				return false;
			}
			// Documents are deleted outright when the record never reached the server or the
			// caller passes DELETED. Example: a CREATED record loses its documents here even when
			// the entity says SYNCED.
			if (stored == State.CREATED || entity.getState() == State.DELETED) {
				db.delete(LocalDatabase.TABLE_DOCUMENT, "local_record_id = ?",
						new String[] { String.valueOf(entity.getId()) });
			} else {
				// Otherwise the documents go to removeChildren instead of a plain delete.
				mDb.removeChildren(LocalDatabase.TABLE_DOCUMENT, "local_record_id", entity.getId());
			}
			// Unlike DeletePatient, the caller's state is passed to remove, not the stored one. A
			// false result skips setTransactionSuccessful, so the document deletes above are
			// rolled back.
			if (!mDb.remove(LocalDatabase.TABLE_RECORD, entity.getId(), entity.getState())) {
				return false;
			}
			db.setTransactionSuccessful();
			return true;
		} finally {
			db.endTransaction();
		}
	}

	// ---------------------------------------------------------------- sync

	/** Writes a record from the server, by its server id, as SYNCED; null on failure. */
	public synchronized RecordEntity SyncRecord(Record record, long serverId, int localPatientId) {
		if (record == null || serverId == 0) {
			return null;
		}
		// The entity is read back by the local id saveFromServer returns; a non-positive id means
		// nothing was stored.
		int id = mDb.saveFromServer(LocalDatabase.TABLE_RECORD, serverId, values(record, localPatientId));
		return id > 0 ? GetRecordEntityById(id) : null;
	}

	/** Records sync has to upload (CREATED, UPDATED and DELETED ones), oldest first. */
	public synchronized List<RecordEntity> GetUnSyncedRecordList() {
		// Deleted rows are included, and the ascending local id order puts records in the order
		// they were created here.
		return mDb.query(LocalDatabase.TABLE_RECORD, LocalDatabase.columns("local_patient_id"),
				LocalDatabase.STATE + " <> ?", new String[] { State.SYNCED.name() }, true,
				LocalDatabase.ID, null, READER);
	}

	/**
	 * Records an upload: a deleted record is purged, any other gets the server id and becomes
	 * SYNCED, stored as entity.getRecord().
	 */
	public synchronized boolean SetRecordSynced(RecordEntity entity, long serverId) {
		return mDb.markSynced(LocalDatabase.TABLE_RECORD, entity.getId(), serverId,
				values(entity.getRecord(), entity.getLocalPatientId()));
	}

	// ---------------------------------------------------------------- rows

	private List<RecordEntity> query(String selection, String[] args, boolean withDeleted) {
		// Sorting by create time and then by local id, both descending, keeps records with equal
		// create times in a fixed order, the later-stored one first.
		return mDb.query(LocalDatabase.TABLE_RECORD, LocalDatabase.columns("local_patient_id"),
				selection, args, withDeleted, "create_time DESC, " + LocalDatabase.ID + " DESC", null,
				READER);
	}

	private static final LocalDatabase.RowReader<RecordEntity> READER = new LocalDatabase.RowReader<RecordEntity>() {
		@Override
		public RecordEntity read(Cursor c) {
			RecordEntity re = new RecordEntity();
			re.setId(c.getInt(0));
			re.setServerId(c.getLong(1));
			re.setState(State.parse(c.getString(2)));
			re.setRecord(LocalDatabase.fromJson(c.getString(3), Record.class));
			// Column 4 is the local_patient_id requested from columns; the first four have the
			// same layout as the patient rows.
			re.setLocalPatientId(c.getInt(4));
			return re;
		}
	};

	private static ContentValues values(Record record, int localPatientId) {
		ContentValues values = new ContentValues();
		values.put("local_patient_id", localPatientId);
		// The create time is copied out of the JSON into its own column so the table can sort by
		// it.
		values.put("create_time", record.getCreateTime());
		values.put(LocalDatabase.DATA, LocalDatabase.toJson(record));
		return values;
	}
}
