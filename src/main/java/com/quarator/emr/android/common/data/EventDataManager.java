/*
 * Stores calendar events in the local database and answers the queries that the calendar screen
 * and the alarms need. values() stores each event as JSON with copied columns: category, first and
 * last day as local midnights, and start time. The day query matches events whose day range covers
 * a date and marks category headers, and the around query finds events near an alarm time. Adds,
 * changes and deletes follow LocalDatabase's state rules, and the sync code reads pending rows and
 * writes server copies.
 */
package com.quarator.emr.android.common.data;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.quarator.emr.android.common.dao.entity.EventEntity;
import com.quarator.emr.android.common.entity.CalendarEvent;

/**
 * 本地日程：公共会议（类别20，来自服务器）和医生自己的待办（类别30）。
 * Rows the doctor deleted are hidden from every method; see {@link State} for the life cycle.
 */
public class EventDataManager {
	/** Events starting up to this long before the asked time count as starting around it. */
	private static final long AROUND_BEFORE = 60 * 1000L;
	/** ... and up to this long after it (the daily alarm fires 15 minutes early). */
	private static final long AROUND_AFTER = 16 * 60 * 1000L;

	private static EventDataManager instance;

	private final LocalDatabase mDb;

	private EventDataManager(LocalDatabase db) {
		mDb = db;
	}

	public static synchronized EventDataManager getInstance(Context ctx) {
		LocalDatabase db = LocalDatabase.getInstance(ctx);
		if (instance == null || instance.mDb != db) {
			instance = new EventDataManager(db);
		}
		return instance;
	}

	/** The event with this local id, or null. */
	public synchronized EventEntity GetEventEntityById(int id) {
		List<EventEntity> list = query(LocalDatabase.ID + " = ?", new String[] { String.valueOf(id) },
				false, null);
		return list.isEmpty() ? null : list.get(0);
	}

	/** All events, by first day and start time. */
	public synchronized List<EventEntity> GetEventList() {
		return query(null, null, false, "event_date, start_time");
	}

	/**
	 * The events whose days include the given day, meetings (20) before to-dos (30), each by start
	 * time; the first event of each category is marked {@link EventEntity#isFirstOfType()}.
	 */
	public synchronized List<EventEntity> GetEventListByDate(Date day) {
		// Both day columns hold local midnights, so the requested day is reduced to its midnight
		// before comparing.
		String dayStart = String.valueOf(dayStart(day.getTime()));
		// An event covers the day when it starts on or before it and ends on or after it; e.g. an
		// event stored for the 3rd to the 5th matches the 3rd, 4th and 5th but not the 6th.
		List<EventEntity> list = query("event_date <= ? AND end_date >= ?",
				new String[] { dayStart, dayStart }, false, "category_id, start_time");
		// A row is marked when its category differs from the one before; categories 20, 20, 30 in
		// order give true, false, true.
		long lastCategory = Long.MIN_VALUE;
		for (EventEntity ee : list) {
			long category = ee.getEvent().getCategoryId();
			ee.setFirstOfType(category != lastCategory);
			lastCategory = category;
		}
		return list;
	}

	/**
	 * The events starting from a minute before the given time to 16 minutes after it, so both the
	 * alarm at the start and the one 15 minutes early find them; by start time.
	 */
	public synchronized List<EventEntity> GetEventsStartAround(Date time) {
		long t = time.getTime();
		// Both ends are inclusive: for t at 10:00:00 the window runs from 09:59:00 to 10:16:00,
		// which covers the 15-minute early alarm with a minute to spare on each side.
		return query("start_time >= ? AND start_time <= ?", new String[] {
				String.valueOf(t - AROUND_BEFORE), String.valueOf(t + AROUND_AFTER) }, false,
				"start_time");
	}

	/** Stores an event in the given state (CREATED for the doctor's own); null on failure. */
	public synchronized EventEntity AddEvent(CalendarEvent event, State state) {
		if (event == null) {
			return null;
		}
		// The caller picks the state: CREATED marks the doctor's own event for upload, while a
		// SYNCED row is never in the upload list.
		int id = mDb.insert(LocalDatabase.TABLE_EVENT, values(event), state);
		return id > 0 ? GetEventEntityById(id) : null;
	}

	/** Saves the doctor's change of an event. */
	public synchronized boolean ModifyEvent(EventEntity entity) {
		if (entity == null || entity.getEvent() == null) {
			return false;
		}
		// A null state counts as failure; otherwise the entity takes the new state, so a later
		// DeleteEvent hands remove the right one.
		State state = mDb.modify(LocalDatabase.TABLE_EVENT, entity.getId(), values(entity.getEvent()));
		if (state == null) {
			return false;
		}
		entity.setState(state);
		return true;
	}

	/** Deletes an event, following the {@link State} life cycle. */
	public synchronized boolean DeleteEvent(EventEntity entity) {
		return entity != null && mDb.remove(LocalDatabase.TABLE_EVENT, entity.getId(), entity.getState());
	}

	// ---------------------------------------------------------------- sync

	/** Writes an event from the server, by its server id, as SYNCED; null on failure. */
	public synchronized EventEntity SyncEvent(CalendarEvent event, long serverId) {
		if (event == null || serverId == 0) {
			return null;
		}
		int id = mDb.saveFromServer(LocalDatabase.TABLE_EVENT, serverId, values(event));
		return id > 0 ? GetEventEntityById(id) : null;
	}

	/** Events sync has to upload (CREATED, UPDATED and DELETED ones), oldest first. */
	public synchronized List<EventEntity> GetUnSyncedEventList() {
		return mDb.query(LocalDatabase.TABLE_EVENT, COLUMNS, LocalDatabase.STATE + " <> ?",
				new String[] { State.SYNCED.name() }, true, LocalDatabase.ID, null, READER);
	}

	/**
	 * Records an upload: a deleted event is purged, any other gets the server id and becomes
	 * SYNCED, stored as entity.getEvent().
	 */
	public synchronized boolean SetEventSynced(EventEntity entity, long serverId) {
		return mDb.markSynced(LocalDatabase.TABLE_EVENT, entity.getId(), serverId,
				values(entity.getEvent()));
	}

	// ---------------------------------------------------------------- rows

	private static final String[] COLUMNS = LocalDatabase.columns();

	private List<EventEntity> query(String selection, String[] args, boolean withDeleted,
			String orderBy) {
		// The local id is always the last sort key, so rows with equal keys come back in a fixed
		// order.
		return mDb.query(LocalDatabase.TABLE_EVENT, COLUMNS, selection, args, withDeleted,
				orderBy != null ? orderBy + ", " + LocalDatabase.ID : LocalDatabase.ID, null, READER);
	}

	private static final LocalDatabase.RowReader<EventEntity> READER = new LocalDatabase.RowReader<EventEntity>() {
		@Override
		public EventEntity read(Cursor c) {
			CalendarEvent event = LocalDatabase.fromJson(c.getString(3), CalendarEvent.class);
			if (event == null) {
				return null;
			}
			EventEntity ee = new EventEntity();
			ee.setId(c.getInt(0));
			ee.setServerId(c.getLong(1));
			ee.setState(State.parse(c.getString(2)));
			ee.setEvent(event);
			return ee;
		}
	};

	private static ContentValues values(CalendarEvent event) {
		Date first = event.getEventDate();
		Date last = event.getEndDate();
		// A missing first day is stored as 0 and a missing last day copies the first, so a one-day
		// event needs only eventDate.
		long eventDate = first != null ? dayStart(first.getTime()) : 0;
		long endDate = last != null ? dayStart(last.getTime()) : eventDate;
		ContentValues values = new ContentValues();
		values.put("category_id", event.getCategoryId());
		values.put("event_date", eventDate);
		// Clamped so end_date is never before event_date; an end on the 2nd with a start on the
		// 4th is stored as the 4th, and the event still matches its first day.
		values.put("end_date", Math.max(eventDate, endDate));
		// The start time is required: it is read here without a null check.
		values.put("start_time", event.getStartTime().getTime());
		values.put(LocalDatabase.DATA, LocalDatabase.toJson(event));
		return values;
	}

	/** 00:00 local time of the day of t. */
	private static long dayStart(long t) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(t);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}
}
