/*
 * Holds the logged-in user's identity and token. All four values are set once in the constructor
 * and never changed, and only userId and sessionId have getters; the session id is the value
 * RestClient.setToken takes.
 */
package com.quarator.emr.android.common.entity;

/** The logged-in user's session. Its sessionId is the token sent with every RestClient call. */
public class Session {

	private long userId;
	private String sessionId;
	private String userType;
	private String userName;

	public Session(long userId, String sessionId, String userType, String userName) {
		this.userId = userId;
		this.sessionId = sessionId;
		this.userType = userType;
		this.userName = userName;
	}

	public long getUserId() {
		return userId;
	}

	public String getSessionId() {
		return sessionId;
	}
}
