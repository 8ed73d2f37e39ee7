/*
 * Keeps a local table of chat messages per conversation partner and reads them back as
 * InstantMessageEntity objects. Every write and read goes through the shared LocalDatabase: the
 * message is stored as JSON in the data column next to server_id, partner_id, create_time and the
 * file paths, and READER turns each row back into an entity by column position. Insertion goes
 * through LocalDatabase.insert, while modify and delete write the table directly, so after
 * insertion no sync state is changed. All public methods synchronize on the one instance, which is
 * rebuilt whenever LocalDatabase hands out a different helper.
 */
package com.quarator.emr.android.common.data;

import java.util.Collections;
import java.util.List;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.quarator.emr.android.common.Constants;
import com.quarator.emr.android.common.dao.entity.InstantMessageEntity;
import com.quarator.emr.android.common.entity.InstantMessage;

/**
 * 本地聊天消息，按会话对方的服务器用户标识归类。The server keeps the messages; rows here are
 * copies (or messages being sent), never uploaded by sync.
 */
public class InstantMessageDataManager {
	/** Messages in one page of a conversation. */
	public static final int PAGE_SIZE = 20;

	private static InstantMessageDataManager instance;

	private final LocalDatabase mDb;

	private InstantMessageDataManager(LocalDatabase db) {
		mDb = db;
	}

	public static synchronized InstantMessageDataManager getInstance(Context ctx) {
		LocalDatabase db = LocalDatabase.getInstance(ctx);
		// The helper is compared by reference, so a new application context, which gives a new
		// LocalDatabase, also gives a new manager bound to it.
		if (instance == null || instance.mDb != db) {
			instance = new InstantMessageDataManager(db);
		}
		return instance;
	}

	/**
	 * Stores a message of the conversation with partnerUserId. filePath is the file sent with it
	 * and thumbFilePath its thumbnail ("" for none). The message's id and create time become the
	 * entity's server id and create time. Returns the stored entity, or null on failure.
	 */
	public synchronized InstantMessageEntity AddInstantMessage(InstantMessage message, State state,
			String filePath, String thumbFilePath, long partnerUserId) {
		if (message == null) {
			return null;
		}
		ContentValues values = values(message, message.getId(), message.getCreateTime());
		values.put("partner_id", partnerUserId);
		values.put("file_path", filePath == null ? "" : filePath);
		values.put("thumb_file_path", thumbFilePath == null ? "" : thumbFilePath);
		// insert also writes the state column; a result of 0 means the row could not be inserted.
		int id = mDb.insert(LocalDatabase.TABLE_INSTANT_MESSAGE, values, state);
		if (id == 0) {
			return null;
		}
		// The row is read back through query, which leaves out DELETED rows, so a message inserted
		// with State.DELETED comes back as null even though it was stored.
		List<InstantMessageEntity> list = query(LocalDatabase.ID + " = ?",
				new String[] { String.valueOf(id) }, null, null);
		return list.isEmpty() ? null : list.get(0);
	}

	/** The message with this server id, or null. */
	public synchronized InstantMessageEntity GetInstantMessageByServerId(long serverId) {
		// server_id defaults to 0 for rows with no server id, so a lookup by 0 would match any
		// such row; it is refused instead.
		if (serverId == 0) {
			return null;
		}
		List<InstantMessageEntity> list = query(LocalDatabase.SERVER_ID + " = ?",
				new String[] { String.valueOf(serverId) }, null, "1");
		return list.isEmpty() ? null : list.get(0);
	}

	/** Removes the message with this server id. */
	public synchronized void DeleteInstantMessage(long serverId) {
		if (serverId != 0) {
			// The row is deleted at once whatever its state; no DELETED mark is left for sync.
			mDb.getWritableDatabase().delete(LocalDatabase.TABLE_INSTANT_MESSAGE,
					LocalDatabase.SERVER_ID + " = ?", new String[] { String.valueOf(serverId) });
		}
	}

	/**
	 * Removes the stored messages of a conversation before it is loaded again from the server;
	 * messages still being sent or failed to send are kept.
	 */
	public synchronized void DeleteInstantMessageByToUserId(long partnerUserId) {
		// Only rows whose create_time is below Constants.MAX_DATE_VALUE are removed, so a row
		// given a create time at or above that value survives the reload.
		mDb.getWritableDatabase().delete(LocalDatabase.TABLE_INSTANT_MESSAGE,
				"partner_id = ? AND create_time < ?", new String[] { String.valueOf(partnerUserId),
						String.valueOf(Constants.MAX_DATE_VALUE) });
	}

	/** Saves the message, its server id and create time (after a send or a failed one). */
	public synchronized void ModifyInstantMessage(InstantMessageEntity entity) {
		if (entity == null || entity.getInstantMessage() == null) {
			return;
		}
		ContentValues values = values(entity.getInstantMessage(), entity.getServerId(),
				entity.getCreateTime());
		// values() sets only server_id, create_time and data, so partner, file paths and state
		// keep what was stored; the row is found by local id, not server id.
		mDb.getWritableDatabase().update(LocalDatabase.TABLE_INSTANT_MESSAGE, values,
				LocalDatabase.ID + " = ?", new String[] { String.valueOf(entity.getId()) });
	}

	/**
	 * Messages of a conversation, oldest first. With startTime only (endTime 0): every message
	 * created at or after startTime. With endTime only: the page of messages just before endTime.
	 * With neither: the newest page. With both: the messages in [startTime, endTime).
	 */
	public synchronized List<InstantMessageEntity> GetLatestMessageList(long partnerUserId,
			long startTime, long endTime) {
		String partner = String.valueOf(partnerUserId);
		// Example for one partner: startTime 1000 and endTime 5000 select create times 1000 up to
		// 4999 in ascending order, with no page limit.
		if (startTime > 0 && endTime > 0) {
			return query("partner_id = ? AND create_time >= ? AND create_time < ?", new String[] {
					partner, String.valueOf(startTime), String.valueOf(endTime) }, ASCENDING, null);
		}
		if (startTime > 0) {
			return query("partner_id = ? AND create_time >= ?",
					new String[] { partner, String.valueOf(startTime) }, ASCENDING, null);
		}
		List<InstantMessageEntity> page;
		// The page is taken newest first so the limit keeps the PAGE_SIZE messages closest to
		// endTime (or the newest overall), then reversed to oldest first; with 50 earlier messages
		// this returns the 20 latest of them, the oldest of those first.
		if (endTime > 0) {
			page = query("partner_id = ? AND create_time < ?",
					new String[] { partner, String.valueOf(endTime) }, DESCENDING,
					String.valueOf(PAGE_SIZE));
		} else {
			page = query("partner_id = ?", new String[] { partner }, DESCENDING,
					String.valueOf(PAGE_SIZE));
		}
		Collections.reverse(page);
		return page;
	}

	// ---------------------------------------------------------------- rows

	private static final String ASCENDING = "create_time, " + LocalDatabase.ID;
	/**
	 * Both orders break ties in create_time by local id, so messages with the same time keep
	 * insertion order and a reversed page matches the ascending order.
	 */
	private static final String DESCENDING = "create_time DESC, " + LocalDatabase.ID + " DESC";
	/**
	 * Column positions read by READER: 0 _id, 1 server_id, 2 state, 3 data, then 4 partner_id, 5
	 * create_time, 6 file_path, 7 thumb_file_path.
	 */
	private static final String[] COLUMNS = LocalDatabase.columns("partner_id", "create_time",
			"file_path", "thumb_file_path");

	private List<InstantMessageEntity> query(String selection, String[] args, String orderBy,
			String limit) {
		return mDb.query(LocalDatabase.TABLE_INSTANT_MESSAGE, COLUMNS, selection, args, false,
				orderBy, limit, READER);
	}

	private static final LocalDatabase.RowReader<InstantMessageEntity> READER = new LocalDatabase.RowReader<InstantMessageEntity>() {
		@Override
		public InstantMessageEntity read(Cursor c) {
			// A row whose JSON is missing or can't be parsed yields null, and LocalDatabase.query
			// drops null rows, so it is left out of every list.
			InstantMessage message = LocalDatabase.fromJson(c.getString(3), InstantMessage.class);
			if (message == null) {
				return null;
			}
			InstantMessageEntity entity = new InstantMessageEntity();
			entity.setId(c.getInt(0));
			entity.setServerId(c.getLong(1));
			entity.setState(State.parse(c.getString(2)));
			entity.setInstantMessage(message);
			entity.setTo(c.getLong(4));
			entity.setCreateTime(c.getLong(5));
			// NULL file columns read as "", matching what AddInstantMessage stores when there is
			// no file.
			entity.setFilePath(c.isNull(6) ? "" : c.getString(6));
			entity.setThumbFilePath(c.isNull(7) ? "" : c.getString(7));
			return entity;
		}
	};

	private static ContentValues values(InstantMessage message, long serverId, long createTime) {
		ContentValues values = new ContentValues();
		values.put(LocalDatabase.SERVER_ID, serverId);
		values.put("create_time", createTime);
		values.put(LocalDatabase.DATA, LocalDatabase.toJson(message));
		return values;
	}
}
