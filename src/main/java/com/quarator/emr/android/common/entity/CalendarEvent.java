/*
 * Models a schedule entry that the app both builds and reads. Day strings are kept as given and
 * parsed to a Date on every read. Start and end times are kept as epoch milliseconds and handed
 * out as new Timestamp objects. Readers must therefore handle a null Date but never get a null
 * Timestamp.
 */
package com.quarator.emr.android.common.entity;

import java.io.Serializable;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A schedule entry: a public meeting (category 20, from the server) or the doctor's own to-do
 * (category 30). Days are "yyyy-MM-dd" strings, start and end times epoch ms.
 */
public class CalendarEvent implements Serializable {

	/**
	 * A fixed id keeps the serialized form's id stable when methods change; altering or removing
	 * fields can still break reading previously serialized instances.
	 */
	private static final long serialVersionUID = 1L;

	private long categoryId;
	private String title;
	private String description;
	private long providerId;
	private String eventDate;
	private String endDate;
	/**
	 * Stored as milliseconds rather than as the Timestamp passed in, so later changes to that
	 * Timestamp do not reach the event.
	 */
	private long startTime;
	private long endTime;
	private String location;
	private String contactName;
	private String contactPhone;
	private String sponsor;
	/** 1 = a recommended meeting. */
	private int sharing;

	public long getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(long categoryId) {
		this.categoryId = categoryId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setProviderId(long providerId) {
		this.providerId = providerId;
	}

	/** The first day, or null when it is not a "yyyy-MM-dd" date. */
	public Date getEventDate() {
		return parseDay(eventDate);
	}

	public String getEventDateStr() {
		return eventDate;
	}

	public void setEventDate(String eventDate) {
		this.eventDate = eventDate;
	}

	/** The last day, or null when it is not a "yyyy-MM-dd" date. */
	public Date getEndDate() {
		return parseDay(endDate);
	}

	public String getEndDateStr() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public Timestamp getStartTime() {
		// A fresh Timestamp on each call; when no time was set, or null was passed to the setter,
		// this is the epoch instant 0, not null.
		return new Timestamp(startTime);
	}

	public void setStartTime(Timestamp startTime) {
		this.startTime = startTime == null ? 0 : startTime.getTime();
	}

	public Timestamp getEndTime() {
		return new Timestamp(endTime);
	}

	public void setEndTime(Timestamp endTime) {
		this.endTime = endTime == null ? 0 : endTime.getTime();
	}

	public String getLocation() {
		return location;
	}

	public String getContactName() {
		return contactName;
	}

	public String getContactPhone() {
		return contactPhone;
	}

	public String getSponsor() {
		return sponsor;
	}

	public int getSharing() {
		return sharing;
	}

	private static Date parseDay(String day) {
		if (day == null) {
			return null;
		}
		try {
			// A new formatter per call, because SimpleDateFormat keeps mutable state and cannot be
			// shared across threads. It parses in the default time zone, giving local midnight of
			// that day. It is lenient, so an out-of-range day rolls into the next month instead of
			// failing.
			return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).parse(day);
		} catch (ParseException e) {
			return null;
		}
	}
}
