/*
 * Keeps the prescriptions of followed patients as the server sends them: one row per prescription,
 * holding its JSON and the patient's server id. SyncPrescription is the only writer.
 * GetPrescriptionStringByServerPatientId reads the rows back through READER, which parses only the
 * JSON column, and joins their drug names into one line.
 */
package com.quarator.emr.android.common.data;

import java.util.List;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.quarator.emr.android.common.entity.Prescription;

/**
 * 关注患者的用药（来自服务器），按患者的服务器标识归类
 */
public class PrescriptionDataManager {
	private static PrescriptionDataManager instance;

	private final LocalDatabase mDb;

	private PrescriptionDataManager(LocalDatabase db) {
		mDb = db;
	}

	public static synchronized PrescriptionDataManager getInstance(Context ctx) {
		LocalDatabase db = LocalDatabase.getInstance(ctx);
		if (instance == null || instance.mDb != db) {
			instance = new PrescriptionDataManager(db);
		}
		return instance;
	}

	/** The patient's drug names in one line, such as "阿司匹林肠溶片、卡托普利片"; "" for none. */
	public synchronized String GetPrescriptionStringByServerPatientId(long serverPatientId) {
		// Rows come back in ascending local id order, so the names appear in the order the rows
		// were first stored.
		List<Prescription> list = mDb.query(LocalDatabase.TABLE_PRESCRIPTION,
				new String[] { LocalDatabase.DATA }, "server_patient_id = ?",
				new String[] { String.valueOf(serverPatientId) }, false, LocalDatabase.ID, null, READER);
		StringBuilder sb = new StringBuilder();
		for (Prescription p : list) {
			// A prescription with a missing or empty drug name adds neither a name nor a
			// separator, so the line never has two 、 in a row or one at either end.
			if (p.getDrugName() == null || p.getDrugName().length() == 0) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append("、");
			}
			sb.append(p.getDrugName());
		}
		return sb.toString();
	}

	/**
	 * Writes a prescription from the server, by its server id, for the patient with the given
	 * server id, as SYNCED. Returns false on failure.
	 */
	public synchronized boolean SyncPrescription(Prescription prescription, long serverId,
			long serverPatientId) {
		// A server id of 0 could not match the row on a later download, so the prescription is
		// refused.
		if (prescription == null || serverId == 0) {
			return false;
		}
		ContentValues values = new ContentValues();
		values.put("server_patient_id", serverPatientId);
		values.put(LocalDatabase.DATA, LocalDatabase.toJson(prescription));
		return mDb.saveFromServer(LocalDatabase.TABLE_PRESCRIPTION, serverId, values) > 0;
	}

	private static final LocalDatabase.RowReader<Prescription> READER = new LocalDatabase.RowReader<Prescription>() {
		@Override
		public Prescription read(Cursor c) {
			return LocalDatabase.fromJson(c.getString(0), Prescription.class);
		}
	};
}
