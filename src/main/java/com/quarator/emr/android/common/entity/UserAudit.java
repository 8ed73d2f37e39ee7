/*
 * Filled through its setters and sent as the JSON audit part of the multipart POST /api/audit,
 * next to the photo part; it has no getters.
 */
package com.quarator.emr.android.common.entity;

/** A doctor's application for verification; sent together with a photo. */
public class UserAudit {

	private long userId;
	private String userType;
	private String userName;
	private String phone;
	private String uuid;

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public void setUserType(String userType) {
		this.userType = userType;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
}
