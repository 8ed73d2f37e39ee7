/*
 * A read-only blood-pressure reading with its bps, bpd and pulse values, the server ids and the
 * reading time. With no setters, an instance keeps whatever values it was created with.
 */
package com.quarator.emr.android.common.entity;

/** One blood-pressure reading of a patient (mmHg, pulse in bpm). */
public class BloodPressure extends BaseEntity {

	private int bps;
	private int bpd;
	private int pulse;
	/** Server id, the patient's server id and the time of the reading (ms), as the server sends them. */
	private long id;
	private long patientId;
	private long createTime;

	public int getBps() {
		return bps;
	}

	public int getBpd() {
		return bpd;
	}

	public int getPulse() {
		return pulse;
	}

	public long getId() {
		return id;
	}

	public long getPatientId() {
		return patientId;
	}

	public long getCreateTime() {
		return createTime;
	}
}
