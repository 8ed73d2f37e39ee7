/*
 * Carries the outcome of one RestClient call, either a success holding an entity and a list or a
 * failure holding a string-resource id. The constructors are package-private, so only code in this
 * package builds results, and callers check getResult before reading anything else.
 */
package com.quarator.emr.android.common.rest;

import java.util.List;

/** Outcome of one RestClient call. */
public class RestResult {

	private boolean result;
	private Object restEntity;
	private List<?> restList;
	private int msgID;

	/** A success, with the answer's entity and list (either may be null). */
	RestResult(Object restEntity, List<?> restList) {
		this.result = true;
		this.restEntity = restEntity;
		this.restList = restList;
	}

	/** A failure, described by a string resource. */
	RestResult(int msgID) {
		this.result = false;
		this.msgID = msgID;
	}

	/**
	 * True only for results made by the success constructor; on success msgID stays 0, on failure
	 * the entity and list stay null.
	 */
	public boolean getResult() {
		return result;
	}

	/** The single entity of the answer; null on failure. */
	public Object getRestEntity() {
		return restEntity;
	}

	/** The list of the answer; null on failure. */
	public List<?> getRestList() {
		return restList;
	}

	/** On failure, the id of a string resource that says what went wrong. */
	public int getMsgID() {
		return msgID;
	}
}
