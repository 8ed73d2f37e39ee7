/*
 * One chat message: sender and receiver ids with their user types, text or an attached file, the
 * creation time, a delivery state and a uuid. Most fields have setters, so a message can be built
 * locally; docUrl and the delete flag only have getters.
 */
package com.quarator.emr.android.common.entity;

/** A chat message between a doctor and a patient. */
public class InstantMessage {

	public static final String USER_TYPE_DOCTOR = "doctor";
	/**
	 * The patient type's value is "public", the same prefix NotificationTask puts before a patient
	 * id in its to field.
	 */
	public static final String USER_TYPE_PATIENT = "public";

	private long id;
	private long from;
	private long to;
	private String fromType;
	private String toType;
	/**
	 * Starts as "" but setContent can still store null, which is why getContent checks again.
	 */
	private String content = "";
	/** Content type of the attached file, if any. */
	private String mimetype;
	/** Address of the attached image; empty for a text message. */
	private String docUrl;
	private long createTime;
	/** 1 sent or received, 2 sending, 3 sending failed. */
	private int state;
	private String uuid;
	private boolean deleteFlag;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getFrom() {
		return from;
	}

	public void setFrom(long from) {
		this.from = from;
	}

	public long getTo() {
		return to;
	}

	public void setTo(long to) {
		this.to = to;
	}

	public void setFromType(String fromType) {
		this.fromType = fromType;
	}

	public void setToType(String toType) {
		this.toType = toType;
	}

	/** The text; never null ("" for an image message). */
	public String getContent() {
		return content == null ? "" : content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getMimetype() {
		return mimetype;
	}

	public void setMimetype(String mimetype) {
		this.mimetype = mimetype;
	}

	public String getDocUrl() {
		return docUrl;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public void setUUID(String uuid) {
		this.uuid = uuid;
	}

	/** true when the message was deleted on the server. */
	public boolean isDeleteFlag() {
		return deleteFlag;
	}
}
