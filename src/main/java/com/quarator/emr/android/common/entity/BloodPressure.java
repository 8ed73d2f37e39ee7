package com.quarator.emr.android.common.entity;

/** One blood-pressure reading of a patient (mmHg, pulse in bpm). */
public class BloodPressure extends BaseEntity {

	private int bps;
	private int bpd;
	private int pulse;

	public int getBps() {
		return bps;
	}

	public int getBpd() {
		return bpd;
	}

	public int getPulse() {
		return pulse;
	}
}
