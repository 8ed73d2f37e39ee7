/*
 * Records whether a local row still has a change for the server, how an edit changes that, and how
 * the stored name is read back.
 */
package com.quarator.emr.android.common.data;

/**
 * 本地数据行的同步状态
 * <p>
 * A row the doctor adds starts as CREATED. Changing a SYNCED row makes it UPDATED, while a CREATED
 * row stays CREATED until it is uploaded. Deleting a CREATED row removes it at once; deleting any
 * other row marks it DELETED, which hides it from every query until sync uploads the delete and
 * purges it. Rows written from the server are SYNCED.
 */
public enum State {
	CREATED, UPDATED, DELETED, SYNCED;

	/** The state a stored row moves to when the doctor changes it. */
	public State afterModify() {
		if (this == SYNCED) {
			return UPDATED;
		}
		// A CREATED row stays CREATED because its first upload carries the change anyway; UPDATED
		// and DELETED are left as they are.
		return this;
	}

	/** Reads a stored state name; an unknown or missing name counts as SYNCED. */
	public static State parse(String name) {
		if (name != null) {
			for (State s : values()) {
				if (s.name().equals(name)) {
					return s;
				}
			}
		}
		return SYNCED;
	}
}
