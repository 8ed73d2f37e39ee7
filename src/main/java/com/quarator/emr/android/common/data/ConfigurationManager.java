/*
 * Keeps a few app-wide settings in one private SharedPreferences file: the last login name, the
 * first login time, two fetch times and the cached verification result as JSON. Every setter calls
 * commit(), which writes synchronously. Getters fall back to "", 0 or an empty result when nothing
 * is stored.
 */
package com.quarator.emr.android.common.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.quarator.emr.android.common.entity.UserAuditResult;

/**
 * 应用配置：上次登录的用户名、首次登录时间、同步时间和用户验证结果，保存在SharedPreferences中
 */
public class ConfigurationManager {
	private static final String PREFERENCE_NAME = "emr_configuration";
	private static final String KEY_LAST_LOGIN_USER_NAME = "last_login_user_name";
	private static final String KEY_FIRST_LOGIN_TIME = "first_login_time";
	private static final String KEY_LAST_SYNC_TIME = "last_sync_time";
	private static final String KEY_LAST_FOLLOW_FETCH_TIME = "last_follow_fetch_time";
	private static final String KEY_USER_AUDIT_RESULT = "user_audit_result";

	private static ConfigurationManager instance;

	private final Context mContext;
	private final SharedPreferences mPreferences;

	private ConfigurationManager(Context appContext) {
		mContext = appContext;
		mPreferences = appContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
	}

	/** One instance per application context (a new application, as in a test, gets a new one). */
	public static synchronized ConfigurationManager getInstance(Context ctx) {
		// Compares against the application context, so callers that pass an activity still share
		// one instance.
		Context appContext = LocalDatabase.appContext(ctx);
		if (instance == null || instance.mContext != appContext) {
			instance = new ConfigurationManager(appContext);
		}
		return instance;
	}

	public String GetLastLoginUserName() {
		return mPreferences.getString(KEY_LAST_LOGIN_USER_NAME, "");
	}

	public void SetLastLoginUserName(String userName) {
		mPreferences.edit().putString(KEY_LAST_LOGIN_USER_NAME, userName).commit();
	}

	/** Time of the first login on this device; later logins leave it unchanged. */
	public long GetFirstLoginTime() {
		return mPreferences.getLong(KEY_FIRST_LOGIN_TIME, 0);
	}

	public void SetFirstLoginTime(long time) {
		// Uses contains() rather than a check for 0, so only the first call stores a time, even
		// when that time is 0.
		if (!mPreferences.contains(KEY_FIRST_LOGIN_TIME)) {
			mPreferences.edit().putLong(KEY_FIRST_LOGIN_TIME, time).commit();
		}
	}

	/** Server time of the last down-sync; 0 before the first one. */
	public long GetLastSyncTime() {
		return mPreferences.getLong(KEY_LAST_SYNC_TIME, 0);
	}

	public void SetLastSyncTime(long time) {
		mPreferences.edit().putLong(KEY_LAST_SYNC_TIME, time).commit();
	}

	public long GetLastFollowFetchTime() {
		// 0 until SetLastFollowFetchTime is first called.
		return mPreferences.getLong(KEY_LAST_FOLLOW_FETCH_TIME, 0);
	}

	public void SetLastFollowFetchTime(long time) {
		mPreferences.edit().putLong(KEY_LAST_FOLLOW_FETCH_TIME, time).commit();
	}

	/** The cached verification result; never null (state 0, empty info before any fetch). */
	public UserAuditResult GetUserAuditResult() {
		UserAuditResult result = LocalDatabase.fromJson(
				mPreferences.getString(KEY_USER_AUDIT_RESULT, null), UserAuditResult.class);
		return result != null ? result : new UserAuditResult();
	}

	/** Caches a verification result; null forgets the cached one. */
	public void SetUserAuditResult(UserAuditResult result) {
		if (result == null) {
			// Removing the key, rather than storing a null value, makes the getter fall back to
			// its default.
			mPreferences.edit().remove(KEY_USER_AUDIT_RESULT).commit();
		} else {
			mPreferences.edit().putString(KEY_USER_AUDIT_RESULT, LocalDatabase.toJson(result)).commit();
		}
	}
}
