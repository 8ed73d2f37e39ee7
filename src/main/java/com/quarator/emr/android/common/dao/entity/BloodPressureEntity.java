/*
 * Holds one locally stored blood pressure reading: the reading itself, its patient's server id and
 * the time it was taken, plus a comparator that sorts newest first.
 */
package com.quarator.emr.android.common.dao.entity;

import java.util.Comparator;

import com.quarator.emr.android.common.entity.BloodPressure;

/**
 * 本地血压记录：包装服务器的BloodPressure。createDate是测量时间（毫秒）。
 * A blank entity (no reading) serves as the header row of the history list.
 */
public class BloodPressureEntity extends BaseDataEntity {
	private BloodPressure bloodPressure;
	private long serverPatientId;
	private long createDate;

	public BloodPressureEntity() {
	}

	public BloodPressure getBloodPressure() {
		return bloodPressure;
	}

	public void setBloodPressure(BloodPressure bloodPressure) {
		this.bloodPressure = bloodPressure;
	}

	public long getServerPatientId() {
		return serverPatientId;
	}

	public void setServerPatientId(long serverPatientId) {
		this.serverPatientId = serverPatientId;
	}

	public long getCreateDate() {
		return createDate;
	}

	public void setCreateDate(long createDate) {
		this.createDate = createDate;
	}

	/** Newest reading first, as the history list shows them. */
	public static class CreateDateComparator implements Comparator<BloodPressureEntity> {
		@Override
		public int compare(BloodPressureEntity lhs, BloodPressureEntity rhs) {
			long l = lhs.getCreateDate();
			long r = rhs.getCreateDate();
			// Compares with < and == rather than subtracting, since a long difference cast to int
			// could flip sign; e.g. lhs 2000 and rhs 1000 give -1, which puts the later reading
			// first.
			return l < r ? 1 : (l == r ? 0 : -1);
		}
	}
}
