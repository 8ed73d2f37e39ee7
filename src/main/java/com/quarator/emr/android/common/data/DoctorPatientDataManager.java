/*
 * Stores follow requests from patients to doctors as local copies of the server's data. Each row
 * keeps the request as JSON, plus copied columns (patient server id, follow state, request time,
 * doctor id) that the list queries filter and sort on. Requests arrive through AddDoctorPatient,
 * which tags them with the logged-in doctor. Changes the server has accepted are written back as
 * SYNCED, and deletion purges the row instead of marking it.
 */
package com.quarator.emr.android.common.data;

import java.util.List;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.quarator.emr.android.common.dao.entity.DoctorPatientEntity;
import com.quarator.emr.android.common.entity.DoctorPatient;

/**
 * 患者的关注申请（1 待确认，2 已同意，3 已拒绝）。The server keeps them: every row here is a copy
 * of the server's, stored for the doctor logged in when it arrived, and never uploaded by sync.
 */
public class DoctorPatientDataManager {
	private static DoctorPatientDataManager instance;

	private final LocalDatabase mDb;

	private DoctorPatientDataManager(LocalDatabase db) {
		mDb = db;
	}

	public static synchronized DoctorPatientDataManager getInstance(Context ctx) {
		LocalDatabase db = LocalDatabase.getInstance(ctx);
		if (instance == null || instance.mDb != db) {
			instance = new DoctorPatientDataManager(db);
		}
		return instance;
	}

	/** The request with this local id, or null. */
	public synchronized DoctorPatientEntity GetDoctorPatientEntityById(int id) {
		return queryOne(LocalDatabase.ID + " = ?", String.valueOf(id));
	}

	/** The request with this server id, or null. */
	public synchronized DoctorPatientEntity GetDoctorPatientEntityByServerId(long serverId) {
		// 0 means no server id, so it is never looked up.
		if (serverId == 0) {
			return null;
		}
		return queryOne(LocalDatabase.SERVER_ID + " = ?", String.valueOf(serverId));
	}

	/** The newest request of a patient (server id) to a doctor (user id), or null. */
	public synchronized DoctorPatientEntity GetDoctorPatientEntity(long doctorUserId, long patientServerId) {
		// Newest here means the highest local id, that is the last row stored, not the latest
		// request_time.
		List<DoctorPatientEntity> list = mDb.query(LocalDatabase.TABLE_DOCTOR_PATIENT, COLUMNS,
				"doctor_id = ? AND patient_server_id = ?", new String[] { String.valueOf(doctorUserId),
						String.valueOf(patientServerId) }, false, LocalDatabase.ID + " DESC", "1", READER);
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * Stores a request from the server for the logged-in doctor; a request already stored under
	 * the same server id is overwritten. Returns the stored entity, or null on failure.
	 */
	public synchronized DoctorPatientEntity AddDoctorPatient(DoctorPatient doctorPatient, State state) {
		if (doctorPatient == null) {
			return null;
		}
		ContentValues values = values(doctorPatient);
		// The owning doctor is whoever is logged in now, read from the session on every call.
		values.put("doctor_id", currentUserId());
		// Looks the request up by server id, so a repeated delivery updates one row instead of
		// adding a second.
		int id = mDb.findIdByServerId(LocalDatabase.TABLE_DOCTOR_PATIENT, doctorPatient.getId());
		if (id == 0) {
			// The server id is written only on insert; an updated row already carries it.
			values.put(LocalDatabase.SERVER_ID, doctorPatient.getId());
			id = mDb.insert(LocalDatabase.TABLE_DOCTOR_PATIENT, values, state);
		} else {
			write(id, values, state);
		}
		// Read back so the caller gets the stored row with its local id and state.
		return id > 0 ? GetDoctorPatientEntityById(id) : null;
	}

	/** Overwrites the stored request with the server's copy held by the entity. */
	public synchronized void SyncDoctorPatientEntity(DoctorPatientEntity entity) {
		ContentValues values = values(entity.getDoctorPatient());
		// Unlike ModifyDoctorPatient, this also rewrites the server id, from the copy the entity
		// holds.
		values.put(LocalDatabase.SERVER_ID, entity.getDoctorPatient().getId());
		write(entity.getId(), values, State.SYNCED);
		// Mirrors the stored state on the caller's object without reading the row again.
		entity.setState(State.SYNCED);
	}

	/** Saves a request the server has just accepted a change of (such as a confirmation). */
	public synchronized void ModifyDoctorPatient(DoctorPatientEntity entity) {
		write(entity.getId(), values(entity.getDoctorPatient()), State.SYNCED);
		entity.setState(State.SYNCED);
	}

	/** Removes a request the server has already deleted. */
	public synchronized void DeleteDoctorPatient(DoctorPatientEntity entity) {
		if (entity != null) {
			// purge rather than remove: the row goes at once, since the server already lacks it
			// and nothing uploads requests.
			mDb.purge(LocalDatabase.TABLE_DOCTOR_PATIENT, entity.getId());
		}
	}

	/**
	 * All requests to a doctor grouped by state (pending, accepted, refused), newest first in a
	 * group; the first row of each group has flag 1.
	 */
	public synchronized List<DoctorPatientEntity> GetDoctorPatientListByProviderId(long providerId) {
		List<DoctorPatientEntity> list = mDb.query(LocalDatabase.TABLE_DOCTOR_PATIENT, COLUMNS,
				"doctor_id = ?", new String[] { String.valueOf(providerId) }, false,
				"follow_state, request_time DESC, " + LocalDatabase.ID + " DESC", null, READER);
		// Starting below any real state, the first row always opens a group; e.g. states 1, 1, 2,
		// 3, 3 give flags 1, 0, 1, 1, 0.
		int lastState = Integer.MIN_VALUE;
		for (DoctorPatientEntity entity : list) {
			int state = entity.getDoctorPatient().getState();
			entity.setFlag(state != lastState ? 1 : 0);
			lastState = state;
		}
		return list;
	}

	/** The requests to a doctor in one state, newest first. */
	public synchronized List<DoctorPatientEntity> GetDoctorPatientListByState(long providerId, int state) {
		return mDb.query(LocalDatabase.TABLE_DOCTOR_PATIENT, COLUMNS, "doctor_id = ? AND follow_state = ?",
				new String[] { String.valueOf(providerId), String.valueOf(state) }, false,
				"request_time DESC, " + LocalDatabase.ID + " DESC", null, READER);
	}

	// ---------------------------------------------------------------- rows

	private static final String[] COLUMNS = LocalDatabase.columns();

	private long currentUserId() {
		return SessionManager.getInstance(mDb.getContext()).getSession().getUserId();
	}

	private void write(int id, ContentValues values, State state) {
		// The state is stored as its enum name, the form State.parse turns back into a State.
		values.put(LocalDatabase.STATE, state.name());
		mDb.getWritableDatabase().update(LocalDatabase.TABLE_DOCTOR_PATIENT, values,
				LocalDatabase.ID + " = ?", new String[] { String.valueOf(id) });
	}

	private DoctorPatientEntity queryOne(String selection, String arg) {
		List<DoctorPatientEntity> list = mDb.query(LocalDatabase.TABLE_DOCTOR_PATIENT, COLUMNS,
				selection, new String[] { arg }, false, null, "1", READER);
		return list.isEmpty() ? null : list.get(0);
	}

	private static final LocalDatabase.RowReader<DoctorPatientEntity> READER = new LocalDatabase.RowReader<DoctorPatientEntity>() {
		@Override
		public DoctorPatientEntity read(Cursor c) {
			// The JSON sits at index 3, after id, server id and state; a row that does not parse
			// gives null.
			DoctorPatient dp = LocalDatabase.fromJson(c.getString(3), DoctorPatient.class);
			if (dp == null) {
				return null;
			}
			DoctorPatientEntity entity = new DoctorPatientEntity();
			entity.setId(c.getInt(0));
			entity.setServerId(c.getLong(1));
			entity.setState(State.parse(c.getString(2)));
			entity.setDoctorPatient(dp);
			return entity;
		}
	};

	/**
	 * Copies the request's patient, state and time out of the JSON into their own columns so SQL
	 * can filter and sort on them; the caller adds the doctor id.
	 */
	private static ContentValues values(DoctorPatient doctorPatient) {
		ContentValues values = new ContentValues();
		values.put("patient_server_id", doctorPatient.getPatientId());
		values.put("follow_state", doctorPatient.getState());
		values.put("request_time", doctorPatient.getRequestTime());
		values.put(LocalDatabase.DATA, LocalDatabase.toJson(doctorPatient));
		return values;
	}
}
