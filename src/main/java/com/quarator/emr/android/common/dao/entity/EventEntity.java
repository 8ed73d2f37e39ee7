/*
 * Local calendar event row that wraps the server's CalendarEvent, with a per-list marker for
 * category headers.
 */
package com.quarator.emr.android.common.dao.entity;

import com.quarator.emr.android.common.entity.CalendarEvent;

/**
 * 本地日程事件：包装CalendarEvent
 */
public class EventEntity extends BaseDataEntity {
	/**
	 * EventDataManager stores this as JSON; the first-of-type marker is worked out per query and
	 * never stored.
	 */
	private CalendarEvent event;
	/** True for the first event of its category in a list returned by a day query. */
	private boolean firstOfType;

	public CalendarEvent getEvent() {
		return event;
	}

	public void setEvent(CalendarEvent event) {
		this.event = event;
	}

	public boolean isFirstOfType() {
		return firstOfType;
	}

	public void setFirstOfType(boolean firstOfType) {
		this.firstOfType = firstOfType;
	}
}
