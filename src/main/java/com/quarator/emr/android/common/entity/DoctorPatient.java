/*
 * A doctor–patient follow request as the server reports it: ids, the request and answer times, and
 * a state code that getStateName turns into a display label. It can also carry the patient's full
 * profile.
 */
package com.quarator.emr.android.common.entity;

/** A patient's request to be followed by a doctor, and its answer. */
public class DoctorPatient {

	private long id;
	private long patientId;
	/** 1 pending, 2 accepted, 3 refused. */
	private int state;
	private long requestTime;
	private long confirmTime;
	private PatientFull patientInfo;

	public long getId() {
		return id;
	}

	public long getPatientId() {
		return patientId;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getStateName() {
		// Any code outside 1–3, including 0 for a state that was never set, yields "" rather than
		// a label.
		switch (state) {
		case 1:
			return "待确认";
		case 2:
			return "已同意";
		case 3:
			return "已拒绝";
		default:
			return "";
		}
	}

	public long getRequestTime() {
		return requestTime;
	}

	public long getConfirmTime() {
		return confirmTime;
	}

	/** The requesting patient's profile; may be null. */
	public PatientFull getPatientInfo() {
		return patientInfo;
	}
}
