/*
 * Holds the logged-in doctor's session in memory and as JSON in a private SharedPreferences file,
 * and keeps RestClient's token in step with it. The constructor restores the saved session and
 * token. setSession and clearSession change the memory copy, the file and the token together, and
 * getSession returns a placeholder when no session is held.
 */
package com.quarator.emr.android.common.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.quarator.emr.android.common.entity.Session;
import com.quarator.emr.android.common.rest.RestClient;

/**
 * 登录会话：保存在SharedPreferences中，应用重启后仍然有效。
 * The session's token is handed to RestClient whenever the session is loaded, saved or cleared.
 */
public class SessionManager {
	private static final String PREFERENCE_NAME = "emr_session";
	private static final String KEY_SESSION = "session";
	/** User id of the session returned while nobody is logged in. */
	public static final long NO_USER = -1;

	private static SessionManager instance;

	private final Context mContext;
	private final SharedPreferences mPreferences;
	private Session mSession;

	private SessionManager(Context appContext) {
		mContext = appContext;
		mPreferences = appContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		mSession = LocalDatabase.fromJson(mPreferences.getString(KEY_SESSION, null), Session.class);
		// The token is set even when no session was saved, so RestClient starts with null rather
		// than a token left from an earlier instance.
		RestClient.setToken(mSession != null ? mSession.getSessionId() : null);
	}

	/** One instance per application context (a new application, as in a test, gets a new one). */
	public static synchronized SessionManager getInstance(Context ctx) {
		Context appContext = LocalDatabase.appContext(ctx);
		if (instance == null || instance.mContext != appContext) {
			instance = new SessionManager(appContext);
		}
		return instance;
	}

	/** The current session; never null. Its user id is -1 while nobody is logged in. */
	public synchronized Session getSession() {
		// The placeholder is built anew on each call and never stored, so changing it affects
		// nothing.
		return mSession != null ? mSession : new Session(NO_USER, null, "", "");
	}

	/** Saves the session of a successful login. */
	public synchronized void setSession(Session session) {
		mSession = session;
		// commit writes to storage before it returns, so a session saved here survives a process
		// that ends just after login.
		mPreferences.edit().putString(KEY_SESSION, LocalDatabase.toJson(session)).commit();
		// The session must not be null, because its session id is read here.
		RestClient.setToken(session.getSessionId());
	}

	/** Logs out: the session is forgotten here and in RestClient. */
	public synchronized void clearSession() {
		mSession = null;
		mPreferences.edit().remove(KEY_SESSION).commit();
		RestClient.setToken(null);
	}
}
