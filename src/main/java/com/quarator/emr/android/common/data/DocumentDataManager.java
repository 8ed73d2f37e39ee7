/*
 * Manages local document rows for records: screen actions add, change and delete them, and the
 * sync code uploads pending rows and writes server copies. Queries go through query(), which hides
 * deleted rows and orders by local id; the upload list is the exception and includes deleted rows.
 * Each document is stored as JSON beside its patient and record ids and two local file paths.
 * READER always yields an entity, filling in a blank Document and an empty catalog when needed.
 */
package com.quarator.emr.android.common.data;

import java.util.List;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.quarator.emr.android.common.dao.entity.DocumentEntity;
import com.quarator.emr.android.common.entity.Document;

/**
 * 本地文档（图片、录音、文字），按病历的本地标识归类，带本地文件和缩略图路径。
 * Rows the doctor deleted are hidden from every method; see {@link State} for the life cycle.
 * A document's catalog is never null ("" = uncategorized).
 */
public class DocumentDataManager {
	private static DocumentDataManager instance;

	private final LocalDatabase mDb;

	private DocumentDataManager(LocalDatabase db) {
		mDb = db;
	}

	public static synchronized DocumentDataManager getInstance(Context ctx) {
		LocalDatabase db = LocalDatabase.getInstance(ctx);
		if (instance == null || instance.mDb != db) {
			instance = new DocumentDataManager(db);
		}
		return instance;
	}

	/** The document with this local id, or null. */
	public synchronized DocumentEntity GetDocumentEntityById(int id) {
		List<DocumentEntity> list = query(LocalDatabase.ID + " = ?",
				new String[] { String.valueOf(id) }, false);
		return list.isEmpty() ? null : list.get(0);
	}

	/** The documents of a record (local id), in the order they were added. */
	public synchronized List<DocumentEntity> GetDocumentListByRecordId(int localRecordId) {
		return query("local_record_id = ?", new String[] { String.valueOf(localRecordId) }, false);
	}

	/**
	 * Stores a document the doctor added to a stored record (CREATED). The document is copied, so
	 * the caller may reuse it. filePath and thumbFilePath are the local image or recording and its
	 * thumbnail ("" for a text). Returns null on failure.
	 */
	public synchronized DocumentEntity AddDocument(Document doc, int localPatientId,
			int localRecordId, String filePath, String thumbFilePath) {
		// A document needs a stored record: a local record id with no row makes the add fail.
		if (doc == null
				|| RecordDataManager.getInstance(mDb.getContext()).GetRecordEntityById(localRecordId) == null) {
			return null;
		}
		ContentValues values = values(doc, localPatientId, localRecordId);
		// Null paths are stored as "" so the columns match the entity's never-null fields.
		values.put("file_path", filePath == null ? "" : filePath);
		values.put("thumb_file_path", thumbFilePath == null ? "" : thumbFilePath);
		int id = mDb.insert(LocalDatabase.TABLE_DOCUMENT, values, State.CREATED);
		return id > 0 ? GetDocumentEntityById(id) : null;
	}

	/** Saves the doctor's change of a document (category, text). */
	public synchronized boolean ModifyDocument(DocumentEntity entity) {
		if (entity == null || entity.getDocument() == null) {
			return false;
		}
		// A null state counts as failure; otherwise the entity takes the returned state, so a
		// later DeleteDocument passes the right one to remove.
		State state = mDb.modify(LocalDatabase.TABLE_DOCUMENT, entity.getId(), values(
				entity.getDocument(), entity.getLocalPatientId(), entity.getLocalRecordId()));
		if (state == null) {
			return false;
		}
		entity.setState(state);
		return true;
	}

	/** Deletes a document, following the {@link State} life cycle. */
	public synchronized boolean DeleteDocument(DocumentEntity entity) {
		// remove decides from the entity's state how far the delete goes, so that state has to be
		// current.
		return entity != null && mDb.remove(LocalDatabase.TABLE_DOCUMENT, entity.getId(), entity.getState());
	}

	// ---------------------------------------------------------------- sync

	/**
	 * Writes a document from the server, by its server id, as SYNCED; local file paths already
	 * stored are kept. Null on failure.
	 */
	public synchronized DocumentEntity SyncDocument(Document doc, long serverId, int localPatientId,
			int localRecordId) {
		if (doc == null || serverId == 0) {
			return null;
		}
		// values() carries no file path columns, which is why a write by server id leaves the
		// stored paths as they were.
		int id = mDb.saveFromServer(LocalDatabase.TABLE_DOCUMENT, serverId,
				values(doc, localPatientId, localRecordId));
		return id > 0 ? GetDocumentEntityById(id) : null;
	}

	/** Documents sync has to upload (CREATED, UPDATED and DELETED ones), oldest first. */
	public synchronized List<DocumentEntity> GetUnSyncedDocumentList() {
		// Deleted rows must reach sync so that their removal is uploaded, and local id order
		// uploads rows in the order they were made.
		return mDb.query(LocalDatabase.TABLE_DOCUMENT, COLUMNS, LocalDatabase.STATE + " <> ?",
				new String[] { State.SYNCED.name() }, true, LocalDatabase.ID, null, READER);
	}

	/**
	 * Records an upload: a deleted document is purged, any other gets the server id and becomes
	 * SYNCED, stored as entity.getDocument().
	 */
	public synchronized boolean SetDocumentSynced(DocumentEntity entity, long serverId) {
		return mDb.markSynced(LocalDatabase.TABLE_DOCUMENT, entity.getId(), serverId,
				values(entity.getDocument(), entity.getLocalPatientId(), entity.getLocalRecordId()));
	}

	// ---------------------------------------------------------------- rows

	private static final String[] COLUMNS = LocalDatabase.columns("local_patient_id",
			"local_record_id", "file_path", "thumb_file_path");

	private List<DocumentEntity> query(String selection, String[] args, boolean withDeleted) {
		// Local id order gives the order of adding that GetDocumentListByRecordId promises.
		return mDb.query(LocalDatabase.TABLE_DOCUMENT, COLUMNS, selection, args, withDeleted,
				LocalDatabase.ID, null, READER);
	}

	private static final LocalDatabase.RowReader<DocumentEntity> READER = new LocalDatabase.RowReader<DocumentEntity>() {
		@Override
		public DocumentEntity read(Cursor c) {
			DocumentEntity de = new DocumentEntity();
			de.setId(c.getInt(0));
			de.setServerId(c.getLong(1));
			de.setState(State.parse(c.getString(2)));
			// Unlike the other readers, this one never returns null: JSON that does not parse
			// becomes an empty Document, so the row is still listed with its paths.
			Document doc = LocalDatabase.fromJson(c.getString(3), Document.class);
			if (doc == null) {
				doc = new Document();
			}
			if (doc.getCatalog() == null) {
				doc.setCatalog("");
			}
			de.setDocument(doc);
			de.setLocalPatientId(c.getInt(4));
			de.setLocalRecordId(c.getInt(5));
			// Null columns read as "" to keep the path fields non-null.
			de.setFilePath(c.isNull(6) ? "" : c.getString(6));
			de.setThumbFilePath(c.isNull(7) ? "" : c.getString(7));
			return de;
		}
	};

	/**
	 * file_path and thumb_file_path are left out, so modify, sync and markSynced never touch them;
	 * only AddDocument sets them.
	 */
	private static ContentValues values(Document doc, int localPatientId, int localRecordId) {
		ContentValues values = new ContentValues();
		values.put("local_patient_id", localPatientId);
		values.put("local_record_id", localRecordId);
		values.put(LocalDatabase.DATA, LocalDatabase.toJson(doc));
		return values;
	}
}
