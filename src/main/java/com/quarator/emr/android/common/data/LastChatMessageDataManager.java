/*
 * Stores a per-partner summary of each conversation in one private SharedPreferences file: the
 * last message as JSON, the last fetch time and the unread count, each under a key made of a
 * prefix and the partner id, such as unview_count_42. Every write uses commit, so it is on disk
 * when the call returns, and all methods synchronize on the one instance.
 */
package com.quarator.emr.android.common.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 每个会话的概要：最后一条消息、最后拉取时间和未读数，以对方的服务器用户标识为键，
 * 保存在SharedPreferences中
 */
public class LastChatMessageDataManager {
	private static final String PREFERENCE_NAME = "emr_last_chat_message";
	private static final String KEY_MESSAGE = "message_";
	private static final String KEY_FETCH_TIME = "fetch_time_";
	private static final String KEY_UNVIEW_COUNT = "unview_count_";

	private static LastChatMessageDataManager instance;

	private final Context mContext;
	private final SharedPreferences mPreferences;

	private LastChatMessageDataManager(Context appContext) {
		mContext = appContext;
		mPreferences = appContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
	}

	/** One instance per application context (a new application, as in a test, gets a new one). */
	public static synchronized LastChatMessageDataManager getInstance(Context ctx) {
		Context appContext = LocalDatabase.appContext(ctx);
		if (instance == null || instance.mContext != appContext) {
			instance = new LastChatMessageDataManager(appContext);
		}
		return instance;
	}

	/** A fresh copy of the last message with this partner, or null when there is none. */
	public synchronized ChatMessage GetLastChatMessage(long partnerId) {
		// A missing key gives null, and unreadable JSON also gives null through fromJson; each
		// call parses a new object.
		return LocalDatabase.fromJson(mPreferences.getString(KEY_MESSAGE + partnerId, null),
				ChatMessage.class);
	}

	public synchronized void SetLastChatMessage(long partnerId, ChatMessage message) {
		mPreferences.edit().putString(KEY_MESSAGE + partnerId, LocalDatabase.toJson(message)).commit();
	}

	/** Create time of the newest message fetched from the server; 0 before the first fetch. */
	public synchronized long GetLastMessageFetchTime(long partnerId) {
		return mPreferences.getLong(KEY_FETCH_TIME + partnerId, 0);
	}

	public synchronized void SetLastMessageFetchTime(long partnerId, long time) {
		mPreferences.edit().putLong(KEY_FETCH_TIME + partnerId, time).commit();
	}

	public synchronized void AddUnViewMessageCount(long partnerId) {
		// The read and the write happen under the same lock, so two increments through this
		// instance never lose one; with no key the count starts from 0 and becomes 1.
		mPreferences.edit().putInt(KEY_UNVIEW_COUNT + partnerId, GetUnViewMessageCount(partnerId) + 1)
				.commit();
	}

	public synchronized int GetUnViewMessageCount(long partnerId) {
		return mPreferences.getInt(KEY_UNVIEW_COUNT + partnerId, 0);
	}

	public synchronized void ClearUnViewMessageCount(long partnerId) {
		// The key is removed rather than set to 0; GetUnViewMessageCount still reads 0 afterwards.
		mPreferences.edit().remove(KEY_UNVIEW_COUNT + partnerId).commit();
	}

	/** 会话列表的一行：对方、显示名、头像和最后一条消息 */
	public static class ChatMessage {
		/**
		 * These public fields are what Gson writes and reads; the empty constructor is the one
		 * Gson uses to build a ChatMessage.
		 */
		public long userID;
		public String userName;
		public String avatarURL;
		public String content;
		public long createTime;

		public ChatMessage() {
		}

		public ChatMessage(long createTime, String content) {
			this.createTime = createTime;
			this.content = content;
		}
	}
}
