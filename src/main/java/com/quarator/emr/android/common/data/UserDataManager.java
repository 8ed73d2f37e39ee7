/*
 * Keeps at most one doctor profile in the user table, stored as JSON next to the user's id.
 * AddUser clears the table and inserts in one transaction, ModifyUser updates every row and falls
 * back to AddUser, and GetUserProfile parses the first row it finds.
 */
package com.quarator.emr.android.common.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quarator.emr.android.common.entity.User;

/**
 * 当前医生的个人资料（本地只保存一份）
 */
public class UserDataManager {
	private static UserDataManager instance;

	private final LocalDatabase mDb;

	private UserDataManager(LocalDatabase db) {
		mDb = db;
	}

	public static synchronized UserDataManager getInstance(Context ctx) {
		LocalDatabase db = LocalDatabase.getInstance(ctx);
		if (instance == null || instance.mDb != db) {
			instance = new UserDataManager(db);
		}
		return instance;
	}

	/** The stored profile, a new copy on every call; null when none is stored. */
	public synchronized User.UserProfileFull GetUserProfile() {
		Cursor c = mDb.getReadableDatabase().query(LocalDatabase.TABLE_USER,
				new String[] { LocalDatabase.DATA }, null, null, null, null, null, "1");
		try {
			return c.moveToFirst() ? LocalDatabase.fromJson(c.getString(0), User.UserProfileFull.class)
					: null;
		} finally {
			c.close();
		}
	}

	/** Stores the profile of the user who just logged in, replacing any earlier one. */
	public synchronized boolean AddUser(User.UserProfileFull profile) {
		if (profile == null) {
			return false;
		}
		SQLiteDatabase db = mDb.getWritableDatabase();
		db.beginTransaction();
		try {
			// Clearing first keeps a single profile. If the insert fails, the early return skips
			// setTransactionSuccessful, so the rollback brings back the old profile.
			db.delete(LocalDatabase.TABLE_USER, null, null);
			if (db.insert(LocalDatabase.TABLE_USER, null, values(profile)) <= 0) {
				return false;
			}
			db.setTransactionSuccessful();
			return true;
		} finally {
			db.endTransaction();
		}
	}

	/** Saves a changed profile; stores it when there is none yet. */
	public synchronized boolean ModifyUser(User.UserProfileFull profile) {
		if (profile == null) {
			return false;
		}
		// With no where clause every stored row is rewritten. When the table is empty, n is 0 and
		// the profile is inserted through AddUser instead.
		int n = mDb.getWritableDatabase().update(LocalDatabase.TABLE_USER, values(profile), null, null);
		return n > 0 || AddUser(profile);
	}

	private static ContentValues values(User.UserProfileFull profile) {
		ContentValues values = new ContentValues();
		values.put("user_id", profile.id);
		values.put(LocalDatabase.DATA, LocalDatabase.toJson(profile));
		return values;
	}
}
