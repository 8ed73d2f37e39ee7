/*
 * Local medical record row: the server's Record and the local id of the patient it belongs to.
 */
package com.quarator.emr.android.common.dao.entity;

import com.quarator.emr.android.common.entity.Record;

/**
 * 本地病历：包装Record，并记录所属患者的本地标识
 */
public class RecordEntity extends BaseDataEntity {
	private Record record;
	/**
	 * A local id, so the link holds before the patient is uploaded.
	 */
	private int localPatientId;

	public RecordEntity() {
	}

	public Record getRecord() {
		return record;
	}

	public void setRecord(Record record) {
		this.record = record;
	}

	public int getLocalPatientId() {
		return localPatientId;
	}

	public void setLocalPatientId(int localPatientId) {
		this.localPatientId = localPatientId;
	}
}
