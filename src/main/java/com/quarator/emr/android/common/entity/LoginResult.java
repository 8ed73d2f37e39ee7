/*
 * Read-only result of a login that exposes the three values through getters; the class itself
 * never changes them.
 */
package com.quarator.emr.android.common.entity;

/** Answer to a login: the user's id, the session token for later calls and the chat password. */
public class LoginResult {

	private long id;
	private String sessionId;
	private String chatPassword;

	public long getId() {
		return id;
	}

	public String getSessionId() {
		return sessionId;
	}

	public String getChatPassword() {
		return chatPassword;
	}
}
