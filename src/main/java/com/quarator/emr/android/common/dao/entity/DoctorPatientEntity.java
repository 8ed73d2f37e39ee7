/*
 * Local copy of a follow request as received from the server, with a list-grouping flag and a
 * check box state that only screens use.
 */
package com.quarator.emr.android.common.dao.entity;

import com.quarator.emr.android.common.entity.DoctorPatient;

/**
 * 本地关注申请：包装DoctorPatient。始终以服务器数据为准保存。
 */
public class DoctorPatientEntity extends BaseDataEntity {
	/**
	 * Kept as the server sent it; DoctorPatientDataManager stores it as JSON and never uploads it.
	 */
	private DoctorPatient doctorPatient;
	/** 1 on the first row of each state group in a provider list, else 0. */
	private int flag;
	/** Check box state of the list screen; never stored. */
	private boolean selected;

	public DoctorPatientEntity() {
	}

	public DoctorPatient getDoctorPatient() {
		return doctorPatient;
	}

	public void setDoctorPatient(DoctorPatient doctorPatient) {
		this.doctorPatient = doctorPatient;
	}

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
