/*
 * Runs one sync between the local tables and the server through RestClient. Downloaded SyncItems
 * are applied one at a time by Sync2Local, and the instance tracks which are still unapplied, so
 * GetLastSyncTime offers a restart point only once all of them are in. For uploads, each row from
 * GetLocalUnSyncData goes to Sync2Server, which rereads the row's stored state, uploads missing
 * parents first, and then marks the row SYNCED or purges it. SyncPublicCalendarEvent is a separate
 * pass that copies the server's public meetings into the event table.
 */
package com.quarator.emr.android.common.data.sync;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import retrofit.mime.TypedFile;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quarator.emr.android.common.dao.entity.BaseDataEntity;
import com.quarator.emr.android.common.dao.entity.DocumentEntity;
import com.quarator.emr.android.common.dao.entity.EventEntity;
import com.quarator.emr.android.common.dao.entity.PatientEntity;
import com.quarator.emr.android.common.dao.entity.RecordEntity;
import com.quarator.emr.android.common.data.BloodPressureDataManager;
import com.quarator.emr.android.common.data.DocumentDataManager;
import com.quarator.emr.android.common.data.EventDataManager;
import com.quarator.emr.android.common.data.LocalDatabase;
import com.quarator.emr.android.common.data.PatientDataManager;
import com.quarator.emr.android.common.data.PrescriptionDataManager;
import com.quarator.emr.android.common.data.RecordDataManager;
import com.quarator.emr.android.common.data.State;
import com.quarator.emr.android.common.entity.BaseEntity;
import com.quarator.emr.android.common.entity.BloodPressure;
import com.quarator.emr.android.common.entity.Document;
import com.quarator.emr.android.common.entity.PatientFull;
import com.quarator.emr.android.common.entity.Prescription;
import com.quarator.emr.android.common.entity.Record;
import com.quarator.emr.android.common.rest.RestClient;
import com.quarator.emr.android.common.rest.RestResult;
import com.quarator.emr.android.common.util.NetworkHelper;

/**
 * 数据同步：上传本地未同步的数据，下载服务器上的变化，获取公共日程
 * <p>
 * One instance per sync run. Every call is synchronous: call it off the UI thread, except
 * GetLocalUnSyncData, which only reads the local database. Nothing throws; a failure is a false
 * or null result. Routes and the SyncItem format: see RestClient.
 * <ul>
 * <li>Upload: the doctor's own patients, records, documents and events whose {@link State} is
 * not SYNCED. A new or changed row is sent with its parents' server ids (a parent the server does
 * not have yet is sent first) and then stores the server's copy and id as SYNCED; a deleted row is
 * deleted on the server and then removed here with its children.</li>
 * <li>Download: the rows changed on the server since a time, each applied by server id as
 * SYNCED; a row with a change not uploaded yet keeps that change (see the data managers).</li>
 * </ul>
 */
public class SyncManager {

	/** Category of the public meetings. */
	private static final long CATEGORY_PUBLIC = 20;

	private final Context mContext;
	private final LocalDatabase mDb;
	/** Server time of this instance's last download; 0 before one. */
	private long mSyncTime;
	/** The items of that download that Sync2Local has not applied yet. */
	private final Set<BaseEntity> mUnapplied = Collections
			.newSetFromMap(new IdentityHashMap<BaseEntity, Boolean>());

	public SyncManager(Context ctx) {
		mContext = LocalDatabase.appContext(ctx);
		mDb = LocalDatabase.getInstance(mContext);
	}

	/**
	 * The doctor's rows changed on the server after lastSyncTime (0: all), oldest first, a parent
	 * before its children, to be applied one by one with Sync2Local; null when offline or when
	 * the server cannot be reached or refuses.
	 */
	public List<BaseEntity> GetLatestSyncData(long lastSyncTime) {
		// Both are reset first, so after a failed download GetLastSyncTime returns 0 instead of a
		// time from an earlier call.
		mSyncTime = 0;
		mUnapplied.clear();
		if (!NetworkHelper.isNetworkConnected(mContext)) {
			return null;
		}
		RestResult result = RestClient.getSyncData(lastSyncTime);
		// A successful answer that does not hold a SyncChanges is treated as a failure.
		if (!result.getResult() || !(result.getRestEntity() instanceof SyncChanges)) {
			return null;
		}
		SyncChanges changes = (SyncChanges) result.getRestEntity();
		List<BaseEntity> items = new ArrayList<BaseEntity>();
		if (changes.items != null) {
			for (SyncItem item : changes.items) {
				// Null entries are dropped, so every returned item can be handed to Sync2Local.
				if (item != null) {
					items.add(item);
				}
			}
		}
		// The set compares by identity, not equals, so each returned object is tracked on its own,
		// and only applying that very object clears it.
		mUnapplied.addAll(items);
		mSyncTime = changes.syncTime;
		return items;
	}

	/**
	 * Server time of this instance's last GetLatestSyncData, the time to pass to the next one; 0
	 * when none ran, or while an item it returned has not been applied with Sync2Local (a caller
	 * storing the time then would skip that change for good).
	 */
	public long GetLastSyncTime() {
		// Example: three items were returned and two applied, so one is still in the set and 0
		// comes back; once the third is applied, the stored server time is returned.
		return mUnapplied.isEmpty() ? mSyncTime : 0;
	}

	/**
	 * The rows to upload, parents before children: the doctor's own patients, then records,
	 * documents and events, deleted ones included. Never null.
	 */
	public List<BaseDataEntity> GetLocalUnSyncData() {
		List<BaseDataEntity> list = new ArrayList<BaseDataEntity>();
		// The order of these calls is the upload order: patients, then records, then documents,
		// then events. Sync2Server still uploads a missing parent by itself.
		list.addAll(PatientDataManager.getInstance(mContext).GetUnSyncedPatientList());
		list.addAll(RecordDataManager.getInstance(mContext).GetUnSyncedRecordList());
		list.addAll(DocumentDataManager.getInstance(mContext).GetUnSyncedDocumentList());
		list.addAll(EventDataManager.getInstance(mContext).GetUnSyncedEventList());
		return list;
	}

	/**
	 * Applies one downloaded row: an item of GetLatestSyncData, or a patient profile on its own
	 * (stored as a followed patient, see PatientSyncService), or a followed patient's Record,
	 * Document, BloodPressure or Prescription, filed by the server ids it carries. False when the
	 * row's parent is not here.
	 */
	public boolean Sync2Local(BaseEntity entity) {
		boolean applied = false;
		// Only the first matching class is used; an entity of any other class leaves applied
		// false.
		if (entity instanceof SyncItem) {
			applied = apply((SyncItem) entity);
		} else if (entity instanceof PatientFull) {
			applied = new PatientSyncService(mContext).Sync2Local((PatientFull) entity);
		} else if (entity instanceof BloodPressure) {
			BloodPressure bp = (BloodPressure) entity;
			// The blood pressure's own server id, patient server id and create time are passed as
			// they are, with no local patient lookup.
			applied = BloodPressureDataManager.getInstance(mContext).SyncBloodPressure(bp, bp.getId(),
					bp.getPatientId(), bp.getCreateTime()) != null;
		} else if (entity instanceof Prescription) {
			Prescription p = (Prescription) entity;
			applied = PrescriptionDataManager.getInstance(mContext).SyncPrescription(p, p.getId(), p.getPatientId());
		} else if (entity instanceof Record) {
			Record r = (Record) entity;
			// Records are filed by local patient id, so the patient's server id is turned into a
			// local id first. 0 means the patient is not stored here, and the record is refused.
			int localPatientId = mDb.findIdByServerId(LocalDatabase.TABLE_PATIENT, r.getPatientId());
			applied = localPatientId != 0
					&& RecordDataManager.getInstance(mContext).SyncRecord(r, r.getId(), localPatientId) != null;
		} else if (entity instanceof Document) {
			Document d = (Document) entity;
			int localPatientId = mDb.findIdByServerId(LocalDatabase.TABLE_PATIENT, d.getPatientId());
			int localRecordId = mDb.findIdByServerId(LocalDatabase.TABLE_RECORD, d.getRecordId());
			// Both parents must already be stored here; a document that arrives before its record
			// returns false.
			applied = localPatientId != 0 && localRecordId != 0 && DocumentDataManager.getInstance(mContext)
					.SyncDocument(d, d.getId(), localPatientId, localRecordId) != null;
		}
		if (applied) {
			// Only an applied entity leaves the set. A refused download item keeps GetLastSyncTime
			// at 0 until it is applied.
			mUnapplied.remove(entity);
		}
		return applied;
	}

	/**
	 * Uploads one row (an item of GetLocalUnSyncData, or a row just saved), as it is stored now.
	 * True when the server has it, also when there was nothing to send (the row is SYNCED or
	 * gone); false when offline or the upload failed, the row then stays as it was.
	 */
	public boolean Sync2Server(BaseDataEntity entity) {
		// An entity of any class other than the four row types has no table and is refused.
		String table = tableOf(entity);
		if (table == null || !NetworkHelper.isNetworkConnected(mContext)) {
			return false;
		}
		// Only the local id is taken from the entity. upload rereads everything else from the
		// table, so a stale caller's copy does not matter.
		return upload(table, entity.getId());
	}

	/**
	 * Reloads what the data managers keep in memory, after a sync. They read the database on
	 * every call, so this is cheap.
	 */
	public void RefreshAllData() {
		RecordDataManager.getInstance(mContext).Refresh();
	}

	/**
	 * Stores the public meetings (category 20) the server offers, by server id, as SYNCED, and
	 * removes the stored ones it no longer offers. False when offline or the server fails.
	 */
	public boolean SyncPublicCalendarEvent() {
		if (!NetworkHelper.isNetworkConnected(mContext)) {
			return false;
		}
		RestResult result = RestClient.getPublicCalendarEvents();
		if (!result.getResult()) {
			return false;
		}
		EventDataManager events = EventDataManager.getInstance(mContext);
		Set<Long> offered = new HashSet<Long>();
		boolean stored = true;
		for (Object o : result.getRestList()) {
			SyncItem item = o instanceof SyncItem ? (SyncItem) o : null;
			// An unusable entry makes the result false but does not stop the others from being
			// stored.
			if (item == null || item.id == 0 || item.event == null) {
				stored = false;
				continue;
			}
			// The id is recorded before SyncEvent runs, so an event the server offers is not
			// purged below even when storing it failed.
			offered.add(item.id);
			if (events.SyncEvent(item.event, item.id) == null) {
				stored = false;
			}
		}
		// Only public events with a server id are candidates. Example: stored public events have
		// server ids 5 and 7 and the answer offers only 5, so 7 is purged.
		for (EventEntity ee : events.GetEventList()) {
			if (ee.getEvent().getCategoryId() == CATEGORY_PUBLIC && ee.getServerId() != 0
					&& !offered.contains(ee.getServerId())) {
				mDb.purge(LocalDatabase.TABLE_EVENT, ee.getId());
			}
		}
		return stored;
	}

	// ---------------------------------------------------------------- download

	private boolean apply(SyncItem item) {
		String table = tableOf(item.type);
		// An unknown type or a server id of 0 cannot be matched to a local row, so the item stays
		// unapplied.
		if (table == null || item.id == 0) {
			return false;
		}
		// A delete from the server purges the row and its children. When no local row has that id,
		// there is nothing to do and the item still counts as applied.
		if (item.deleted) {
			int localId = mDb.findIdByServerId(table, item.id);
			if (localId != 0) {
				purge(table, localId);
			}
			return true;
		}
		// a row the doctor deleted here keeps its delete, which sync uploads later
		if (mDb.getState(table, mDb.findIdByServerId(table, item.id)) == State.DELETED) {
			// Returning true marks the item applied, so the sync time can move on while the local
			// delete waits for its upload.
			return true;
		}
		// parents are looked up with deleted rows too: their delete is uploaded later
		int localPatientId = mDb.findIdByServerId(LocalDatabase.TABLE_PATIENT, item.patientId);
		switch (item.type) {
		case SyncItem.TYPE_PATIENT:
			// The patient is stored by its own id, which SyncPatient reads, not by item.id;
			// SyncItem says the two are equal once the server has the patient.
			return item.patient != null
					&& PatientDataManager.getInstance(mContext).SyncPatient(item.patient) != null;
		case SyncItem.TYPE_RECORD:
			// A record whose patient is not stored here is refused and stays unapplied; because
			// the download puts parents first, the patient has normally been stored already.
			return item.record != null && localPatientId != 0
					&& RecordDataManager.getInstance(mContext).SyncRecord(item.record, item.id,
							localPatientId) != null;
		case SyncItem.TYPE_DOCUMENT:
			int localRecordId = mDb.findIdByServerId(LocalDatabase.TABLE_RECORD, item.recordId);
			return item.document != null && localPatientId != 0 && localRecordId != 0
					&& DocumentDataManager.getInstance(mContext).SyncDocument(item.document,
							item.id, localPatientId, localRecordId) != null;
		// The three cases above cover every other known type, and tableOf has already refused
		// unknown ones, so only events reach this branch.
		default:
			return item.event != null
					&& EventDataManager.getInstance(mContext).SyncEvent(item.event, item.id) != null;
		}
	}

	// ---------------------------------------------------------------- upload

	/** Uploads the row with this local id of a table; see Sync2Server. */
	private boolean upload(String table, int localId) {
		State state = mDb.getState(table, localId);
		// null means no row has this local id, for example one already purged. Like SYNCED, this
		// counts as done, so a parent lookup in parentServerId reads its server id straight back.
		if (state == null || state == State.SYNCED) {
			return true;
		}
		long serverId = serverIdOf(table, localId);
		// A DELETED row the server never had (server id 0) is only purged here. One the server has
		// is deleted there first, and if that request fails the row stays DELETED for the next
		// run.
		if (state == State.DELETED) {
			if (serverId != 0) {
				SyncItem item = new SyncItem(typeOf(table), serverId);
				item.deleted = true;
				if (!RestClient.uploadSyncItem(item, null).getResult()) {
					return false;
				}
			}
			purge(table, localId);
			return true;
		}
		switch (table) {
		case LocalDatabase.TABLE_PATIENT:
			return uploadPatient(localId, serverId);
		case LocalDatabase.TABLE_RECORD:
			return uploadRecord(localId, serverId);
		case LocalDatabase.TABLE_DOCUMENT:
			return uploadDocument(localId, serverId);
		default:
			return uploadEvent(localId, serverId);
		}
	}

	private boolean uploadPatient(int localId, long serverId) {
		PatientDataManager patients = PatientDataManager.getInstance(mContext);
		PatientEntity pe = patients.GetPatientEntityById(localId);
		if (pe == null) {
			return false;
		}
		// A server id of 0 tells the server it does not have the row yet (see SyncItem.id).
		SyncItem item = new SyncItem(SyncItem.TYPE_PATIENT, serverId);
		item.patient = pe.getPatient();
		SyncItem stored = send(item, null);
		// the local copy learns its server id only from the server's copy
		if (stored == null || stored.patient == null) {
			return false;
		}
		// The server's copy replaces the local patient before SetPatientSynced, which writes
		// entity.getPatient() into the row.
		pe.setPatient(stored.patient);
		return patients.SetPatientSynced(pe, stored.id);
	}

	private boolean uploadRecord(int localId, long serverId) {
		RecordDataManager records = RecordDataManager.getInstance(mContext);
		RecordEntity re = records.GetRecordEntityById(localId);
		if (re == null) {
			return false;
		}
		SyncItem item = new SyncItem(SyncItem.TYPE_RECORD, serverId);
		// The patient is uploaded first when the server lacks it; if it still has no server id,
		// the record waits for a later run.
		item.patientId = parentServerId(LocalDatabase.TABLE_PATIENT, re.getLocalPatientId());
		if (item.patientId == 0) {
			return false;
		}
		item.record = re.getRecord();
		SyncItem stored = send(item, null);
		if (stored == null) {
			return false;
		}
		// When the answer holds no record, the local one is stored unchanged as SYNCED under the
		// server's id.
		if (stored.record != null) {
			re.setRecord(stored.record);
		}
		return records.SetRecordSynced(re, stored.id);
	}

	private boolean uploadDocument(int localId, long serverId) {
		DocumentDataManager documents = DocumentDataManager.getInstance(mContext);
		DocumentEntity de = documents.GetDocumentEntityById(localId);
		if (de == null) {
			return false;
		}
		SyncItem item = new SyncItem(SyncItem.TYPE_DOCUMENT, serverId);
		item.patientId = parentServerId(LocalDatabase.TABLE_PATIENT, de.getLocalPatientId());
		// Each parent is uploaded first when the server lacks it. The patient is resolved before
		// the record, whose own upload also needs that patient.
		item.recordId = parentServerId(LocalDatabase.TABLE_RECORD, de.getLocalRecordId());
		if (item.patientId == 0 || item.recordId == 0) {
			return false;
		}
		item.document = de.getDocument();
		// the file goes up once, with the new document; later changes are category or text
		TypedFile file = null;
		// A null path becomes an empty path, which is never a file, so no file is attached.
		File f = new File(de.getFilePath() == null ? "" : de.getFilePath());
		// Example: a new document whose file exists is sent with the file; a document already
		// uploaded, or one whose file is gone, is sent without it.
		if (serverId == 0 && f.isFile()) {
			String mimetype = de.getDocument().getMimetype();
			// Without a stored MIME type the file goes up as application/octet-stream.
			file = new TypedFile(mimetype != null ? mimetype : "application/octet-stream", f);
		}
		SyncItem stored = send(item, file);
		if (stored == null) {
			return false;
		}
		if (stored.document != null) {
			de.setDocument(stored.document);
		}
		return documents.SetDocumentSynced(de, stored.id);
	}

	private boolean uploadEvent(int localId, long serverId) {
		EventDataManager events = EventDataManager.getInstance(mContext);
		EventEntity ee = events.GetEventEntityById(localId);
		if (ee == null) {
			return false;
		}
		SyncItem item = new SyncItem(SyncItem.TYPE_EVENT, serverId);
		item.event = ee.getEvent();
		SyncItem stored = send(item, null);
		if (stored == null) {
			return false;
		}
		if (stored.event != null) {
			ee.setEvent(stored.event);
		}
		return events.SetEventSynced(ee, stored.id);
	}

	/** Uploads a new or changed row; the row as the server now stores it, or null on failure. */
	private SyncItem send(SyncItem item, TypedFile file) {
		RestResult result = RestClient.uploadSyncItem(item, file);
		// A successful call whose entity is not a SyncItem counts as a failure.
		if (!result.getResult() || !(result.getRestEntity() instanceof SyncItem)) {
			return null;
		}
		SyncItem stored = (SyncItem) result.getRestEntity();
		// An answer with server id 0 also counts as a failure, because the row could not be
		// matched to the server afterwards.
		return stored.id != 0 ? stored : null;
	}

	/**
	 * Server id of a parent row, uploading the row first when the server does not have it yet;
	 * 0 when that fails.
	 */
	private long parentServerId(String table, int localId) {
		long serverId = serverIdOf(table, localId);
		// upload of the parent may itself upload the parent's own parent. After it succeeds, the
		// id is read again from the table. Example: a parent that was DELETED is purged instead,
		// so 0 comes back and the child waits.
		if (serverId == 0 && upload(table, localId)) {
			serverId = serverIdOf(table, localId);
		}
		return serverId;
	}

	// ---------------------------------------------------------------- rows

	/** Server id of a stored row, deleted ones included; 0 when it has none or is gone. */
	private long serverIdOf(String table, int localId) {
		Cursor c = mDb.getReadableDatabase().query(table, new String[] { LocalDatabase.SERVER_ID },
				LocalDatabase.ID + " = ?", new String[] { String.valueOf(localId) }, null, null, null);
		try {
			// A missing row gives 0, the same value as a row not uploaded yet.
			return c.moveToFirst() ? c.getLong(0) : 0;
		} finally {
			c.close();
		}
	}

	/**
	 * Removes a row for good, with its records and documents for a patient and its documents for
	 * a record (the server has removed them with it).
	 */
	private void purge(String table, int localId) {
		SQLiteDatabase db = mDb.getWritableDatabase();
		String[] arg = new String[] { String.valueOf(localId) };
		db.beginTransaction();
		try {
			// Children are deleted by the local parent id, documents before records, so no row is
			// left pointing at the removed one.
			if (LocalDatabase.TABLE_PATIENT.equals(table)) {
				db.delete(LocalDatabase.TABLE_DOCUMENT, "local_patient_id = ?", arg);
				db.delete(LocalDatabase.TABLE_RECORD, "local_patient_id = ?", arg);
			} else if (LocalDatabase.TABLE_RECORD.equals(table)) {
				db.delete(LocalDatabase.TABLE_DOCUMENT, "local_record_id = ?", arg);
			}
			// mDb.purge runs before setTransactionSuccessful, so it is committed or rolled back
			// together with the child deletes.
			mDb.purge(table, localId);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	private static String tableOf(BaseDataEntity entity) {
		// Maps a local entity class to its table; any other class gives null, which Sync2Server
		// refuses.
		if (entity instanceof PatientEntity) {
			return LocalDatabase.TABLE_PATIENT;
		}
		if (entity instanceof RecordEntity) {
			return LocalDatabase.TABLE_RECORD;
		}
		if (entity instanceof DocumentEntity) {
			return LocalDatabase.TABLE_DOCUMENT;
		}
		if (entity instanceof EventEntity) {
			return LocalDatabase.TABLE_EVENT;
		}
		return null;
	}

	/**
	 * One table maps both ways between SyncItem types and local tables, so tableOf and typeOf
	 * always agree.
	 */
	private static final String[][] TABLES = {
			{ SyncItem.TYPE_PATIENT, LocalDatabase.TABLE_PATIENT },
			{ SyncItem.TYPE_RECORD, LocalDatabase.TABLE_RECORD },
			{ SyncItem.TYPE_DOCUMENT, LocalDatabase.TABLE_DOCUMENT },
			{ SyncItem.TYPE_EVENT, LocalDatabase.TABLE_EVENT } };

	/** The local table of a SyncItem type; null for an unknown type. */
	private static String tableOf(String type) {
		for (String[] t : TABLES) {
			if (t[0].equals(type)) {
				return t[1];
			}
		}
		return null;
	}

	/** The SyncItem type of a local table. */
	private static String typeOf(String table) {
		for (String[] t : TABLES) {
			if (t[1].equals(table)) {
				return t[0];
			}
		}
		return null;
	}
}
