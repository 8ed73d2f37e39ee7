package com.quarator.emr.android.common.entity;

/** Answer to a login: the user's id and the session token for later calls. */
public class LoginResult {

	private long id;
	private String sessionId;

	public long getId() {
		return id;
	}

	public String getSessionId() {
		return sessionId;
	}
}
