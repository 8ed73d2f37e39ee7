/*
 * Entity of GET /api/audit. The field initializers keep the not-applied state for any field the
 * server's JSON leaves out.
 */
package com.quarator.emr.android.common.entity;

/** Verification state of the current user. A new instance means "not applied yet". */
public class UserAuditResult {

	/** 0 not applied, 1 under review, 2 refused, 3 passed. */
	private int audit_state = 0;
	private String info = "";

	public int getAudit_state() {
		return audit_state;
	}

	/** Reason of a refusal or other notes; never null. */
	public String getInfo() {
		// info can still become null when the JSON holds an explicit null, which is why the check
		// is here.
		return info == null ? "" : info;
	}
}
