/*
 * Local patient row that wraps the server's full patient record, plus a side-bar initial that
 * screens fill in.
 */
package com.quarator.emr.android.common.dao.entity;

import com.quarator.emr.android.common.entity.PatientFull;

/**
 * 本地患者：包装服务器的PatientFull。服务器标识即getPatient().getId()。
 */
public class PatientEntity extends BaseDataEntity {
	/**
	 * Its getId() is the server id; the local id lives in BaseDataEntity.
	 */
	private PatientFull patient;
	/** Pinyin initial for the contacts side bar; set by the screen, never stored. */
	private String header;

	public PatientEntity() {
	}

	public PatientFull getPatient() {
		return patient;
	}

	public void setPatient(PatientFull patient) {
		this.patient = patient;
	}

	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}
}
