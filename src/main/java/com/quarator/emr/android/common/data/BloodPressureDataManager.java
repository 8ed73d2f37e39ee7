/*
 * Reads and writes patients' blood pressure readings in the local database, keyed by the patient's
 * server id and the time each was taken. Readings arrive only from the server, through
 * SyncBloodPressure. Queries return them newest first, and getDailyBPs folds them into one reading
 * per calendar day for the week and month views. Row access goes through LocalDatabase, with the
 * shared columns first and this table's two extra columns after them, and READER maps each cursor
 * row back to an entity.
 */
package com.quarator.emr.android.common.data;

import java.util.Calendar;
import java.util.List;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.quarator.emr.android.common.dao.entity.BloodPressureEntity;
import com.quarator.emr.android.common.entity.BloodPressure;

/**
 * 关注患者的血压记录（来自服务器），按患者的服务器标识归类
 */
public class BloodPressureDataManager {
	private static BloodPressureDataManager instance;

	private final LocalDatabase mDb;

	private BloodPressureDataManager(LocalDatabase db) {
		mDb = db;
	}

	public static synchronized BloodPressureDataManager getInstance(Context ctx) {
		LocalDatabase db = LocalDatabase.getInstance(ctx);
		// Rebuilt when LocalDatabase.getInstance hands back a different database object, so the
		// manager never keeps an old one.
		if (instance == null || instance.mDb != db) {
			instance = new BloodPressureDataManager(db);
		}
		return instance;
	}

	/** All readings of a patient, newest first. */
	public synchronized List<BloodPressureEntity> GetBloodPressureListByServerPatientId(long serverPatientId) {
		return query("server_patient_id = ?", new String[] { String.valueOf(serverPatientId) },
				"create_time DESC");
	}

	/** The readings of a patient taken in [fromTime, toTime), newest first. */
	public synchronized List<BloodPressureEntity> GetBPListByServerPatientId(long serverPatientId,
			long fromTime, long toTime) {
		// Half-open range: a reading at exactly toTime belongs to the next range, so back-to-back
		// day ranges never count a reading twice.
		return query("server_patient_id = ? AND create_time >= ? AND create_time < ?",
				new String[] { String.valueOf(serverPatientId), String.valueOf(fromTime),
						String.valueOf(toTime) }, "create_time DESC");
	}

	/** Time of a patient's earliest reading; now when there is none. */
	public synchronized long getMinBPDateByServerPatientId(long serverPatientId) {
		// rawQuery does not go through mDb.query, so the not-deleted condition is added by hand;
		// its argument follows the patient id to match the order of the placeholders.
		Cursor c = mDb.getReadableDatabase().rawQuery(
				"SELECT MIN(create_time) FROM " + LocalDatabase.TABLE_BLOOD_PRESSURE
						+ " WHERE server_patient_id = ? AND " + LocalDatabase.NOT_DELETED,
				new String[] { String.valueOf(serverPatientId), LocalDatabase.DELETED_ARG });
		try {
			// MIN over no rows still returns one row holding NULL, hence the isNull check before
			// falling back to now.
			if (c.moveToFirst() && !c.isNull(0)) {
				return c.getLong(0);
			}
		} finally {
			c.close();
		}
		return System.currentTimeMillis();
	}

	/** One reading for each of the 7 days ending on endDate, oldest day first. */
	public BloodPressure[] GetWeekBPsByServerPatientId(long serverPatientId, long endDate) {
		return getDailyBPs(serverPatientId, endDate, 7);
	}

	/** One reading for each of the 31 days ending on endDate, oldest day first. */
	public BloodPressure[] GetMonthBPsByServerPatientId(long serverPatientId, long endDate) {
		return getDailyBPs(serverPatientId, endDate, 31);
	}

	/** The latest reading as "120/80mmHg 脉搏72次/分"; "" when there is none. */
	public synchronized String getPatientBloodPressureSummary(long serverPatientId) {
		List<BloodPressureEntity> list = mDb.query(LocalDatabase.TABLE_BLOOD_PRESSURE, COLUMNS,
				"server_patient_id = ?", new String[] { String.valueOf(serverPatientId) }, false,
				"create_time DESC", "1", READER);
		if (list.isEmpty()) {
			return "";
		}
		BloodPressure bp = list.get(0).getBloodPressure();
		return bp.getBps() + "/" + bp.getBpd() + "mmHg 脉搏" + bp.getPulse() + "次/分";
	}

	// ---------------------------------------------------------------- sync

	/**
	 * Writes a reading from the server, by its server id, as SYNCED: serverPatientId is its
	 * patient, createTime when it was taken. Null on failure.
	 */
	public synchronized BloodPressureEntity SyncBloodPressure(BloodPressure bp, long serverId,
			long serverPatientId, long createTime) {
		if (bp == null || serverId == 0) {
			return null;
		}
		ContentValues values = new ContentValues();
		values.put("server_patient_id", serverPatientId);
		values.put("create_time", createTime);
		values.put(LocalDatabase.DATA, LocalDatabase.toJson(bp));
		// Writes by server id and returns the local id, and the row is then read back. An id with
		// no matching row, as after a failed save, leaves the read-back empty and the method
		// returns null.
		int id = mDb.saveFromServer(LocalDatabase.TABLE_BLOOD_PRESSURE, serverId, values);
		List<BloodPressureEntity> list = query(LocalDatabase.ID + " = ?",
				new String[] { String.valueOf(id) }, null);
		return list.isEmpty() ? null : list.get(0);
	}

	// ---------------------------------------------------------------- rows

	/** For each day, the day's latest reading, or an empty one (all zero). */
	private synchronized BloodPressure[] getDailyBPs(long serverPatientId, long endDate, int days) {
		// Builds the day boundaries with Calendar so each one is local midnight even across a
		// daylight saving change, where adding 24 hours would drift. Example with days 7 and
		// endDate Wednesday 15:00: to is Thursday 00:00, dayStarts[0] is the previous Thursday
		// 00:00 and dayStarts[7] equals to, so the slots cover Thursday through Wednesday.
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(endDate);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		c.add(Calendar.DATE, 1);
		long to = c.getTimeInMillis();
		c.add(Calendar.DATE, -days);
		long[] dayStarts = new long[days + 1];
		for (int i = 0; i <= days; i++) {
			dayStarts[i] = c.getTimeInMillis();
			c.add(Calendar.DATE, 1);
		}
		BloodPressure[] bps = new BloodPressure[days];
		// newest first: the first reading met in a day is that day's latest
		for (BloodPressureEntity entity : GetBPListByServerPatientId(serverPatientId, dayStarts[0], to)) {
			// Days are half-open [dayStarts[i], dayStarts[i+1]), so a reading falls in exactly one
			// slot, and the null check stops older readings of that day from replacing it.
			for (int i = 0; i < days; i++) {
				long t = entity.getCreateDate();
				if (t >= dayStarts[i] && t < dayStarts[i + 1] && bps[i] == null) {
					bps[i] = entity.getBloodPressure();
				}
			}
		}
		// A day with no reading gets an empty BloodPressure, so callers never see a null slot.
		for (int i = 0; i < days; i++) {
			if (bps[i] == null) {
				bps[i] = new BloodPressure();
			}
		}
		return bps;
	}

	/**
	 * The shared columns come first and the two named ones after them, which is why READER reads
	 * the patient at index 4 and the time at index 5.
	 */
	private static final String[] COLUMNS = LocalDatabase.columns("server_patient_id", "create_time");

	private List<BloodPressureEntity> query(String selection, String[] args, String orderBy) {
		return mDb.query(LocalDatabase.TABLE_BLOOD_PRESSURE, COLUMNS, selection, args, false,
				orderBy, null, READER);
	}

	private static final LocalDatabase.RowReader<BloodPressureEntity> READER = new LocalDatabase.RowReader<BloodPressureEntity>() {
		@Override
		public BloodPressureEntity read(Cursor c) {
			// A row whose JSON does not yield a BloodPressure gives null rather than an entity
			// without a reading.
			BloodPressure bp = LocalDatabase.fromJson(c.getString(3), BloodPressure.class);
			if (bp == null) {
				return null;
			}
			BloodPressureEntity entity = new BloodPressureEntity();
			entity.setId(c.getInt(0));
			entity.setServerId(c.getLong(1));
			entity.setState(State.parse(c.getString(2)));
			entity.setBloodPressure(bp);
			entity.setServerPatientId(c.getLong(4));
			entity.setCreateDate(c.getLong(5));
			return entity;
		}
	};
}
