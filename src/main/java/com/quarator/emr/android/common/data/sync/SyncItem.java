/*
 * Carries one row between the app and the server in either direction, keyed by type and server id,
 * together with the server ids of its parents. SyncManager builds these items for uploads and
 * reads the same fields from the ones it downloads.
 */
package com.quarator.emr.android.common.data.sync;

import com.quarator.emr.android.common.entity.BaseEntity;
import com.quarator.emr.android.common.entity.CalendarEvent;
import com.quarator.emr.android.common.entity.Document;
import com.quarator.emr.android.common.entity.PatientFull;
import com.quarator.emr.android.common.entity.Record;

/**
 * 同步的一行数据：一个患者、病历、文档或日程，带服务器标识
 * <p>
 * The unit of the sync routes (see RestClient), both ways. The item holds the row's id and its
 * parents' ids next to the entity (a CalendarEvent carries none of its own). Exactly one of
 * patient, record, document and event is set, the one its type names; a deleted item may carry
 * none.
 */
public class SyncItem extends BaseEntity {

	public static final String TYPE_PATIENT = "patient";
	public static final String TYPE_RECORD = "record";
	public static final String TYPE_DOCUMENT = "document";
	public static final String TYPE_EVENT = "event";

	/**
	 * One of the TYPE_ constants. SyncManager maps it to a local table and refuses an item with
	 * any other value.
	 */
	String type;
	/** Server id of the row; 0 for a row the server does not have yet. */
	long id;
	/** Server id of the patient of a record or a document. */
	long patientId;
	/** Server id of the record of a document. */
	long recordId;
	/** The row is gone (on the server for a download; to be removed for an upload). */
	boolean deleted;
	/** The patient; its own id equals the item's id once the server has it. */
	PatientFull patient;
	Record record;
	Document document;
	CalendarEvent event;

	/**
	 * Package-private, so only the sync package creates items. The other fields start at 0, false
	 * or null.
	 */
	SyncItem(String type, long id) {
		this.type = type;
		this.id = id;
	}
}
