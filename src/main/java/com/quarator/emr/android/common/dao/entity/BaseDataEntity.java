/*
 * Base class for locally stored rows. Each row carries a local row id, a server id and a sync
 * state, and its identity follows the local id so that equals and hashCode agree in lists, sets
 * and maps.
 */
package com.quarator.emr.android.common.dao.entity;

import com.quarator.emr.android.common.data.State;

/**
 * 本地数据行的基类：本地标识、服务器标识和同步状态
 * <p>
 * Two rows of the same class are equal when they have the same local id, so an entity read by one
 * query can be found in a list filled by another. Rows not yet stored (id 0) are equal only to
 * themselves.
 */
public abstract class BaseDataEntity {
	private int id;
	private long serverId;
	/**
	 * Defaults to CREATED; the data managers' readers overwrite it with the stored state when they
	 * read a row.
	 */
	private State state = State.CREATED;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public long getServerId() {
		return serverId;
	}

	public void setServerId(long serverId) {
		this.serverId = serverId;
	}

	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || o.getClass() != getClass() || id == 0) {
			return false;
		}
		return ((BaseDataEntity) o).id == id;
	}

	@Override
	public int hashCode() {
		// Matches equals: an unstored row hashes by identity and a stored one by class and id, so
		// id 5 gives getClass().hashCode() * 31 + 5 for every copy of that row.
		return id == 0 ? System.identityHashCode(this) : getClass().hashCode() * 31 + id;
	}
}
