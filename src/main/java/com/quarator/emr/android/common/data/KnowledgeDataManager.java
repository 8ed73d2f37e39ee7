/*
 * Loads the doctor-category article list and headline slides from the server on a background
 * thread, stores each picture in the file cache, and serves copies of the lists from memory.
 * getInstance and Refresh start a load through startLoad, which sets STATE_LOADING before the
 * thread runs; load fetches both lists without the lock, then under the lock swaps in every list
 * that succeeded, records whether either failed and sets STATE_LOADED. Getters and the load
 * synchronize on the same instance, while mState is volatile so getDState can be polled without
 * the lock.
 */
package com.quarator.emr.android.common.data;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import android.content.Context;

import com.quarator.emr.android.common.entity.Knowledge;
import com.quarator.emr.android.common.rest.RestClient;
import com.quarator.emr.android.common.rest.RestResult;
import com.quarator.emr.android.common.util.FileCache;
import com.quarator.emr.android.common.util.Utils;

/**
 * 知识库：文章列表和头条幻灯片，在后台从服务器读取并保存在内存中
 * <p>
 * The screens show the pictures from a local path, so a load also keeps each picture in the file
 * cache and hands its path as img_Small / img_Large (the url when the download fails).
 * <p>
 * Getting the instance starts a load when no list has been loaded yet; the article screen polls
 * {@link #getDState()} until it reads {@link #STATE_LOADED}. A load that fails also ends in
 * STATE_LOADED (with the lists of the last good load, or none), so a polling screen never waits
 * for ever; such a load is tried again by the next getInstance once {@link #RETRY_AFTER} has
 * passed. Methods may be called from any thread.
 */
public class KnowledgeDataManager {
	/** No load has run yet. */
	public static final int STATE_IDLE = 0;
	public static final int STATE_LOADING = 1;
	/** The last load has ended (see {@link KnowledgeDataManager}). */
	public static final int STATE_LOADED = 2;

	/** The knowledge category the app shows: the int of getArticles, getHeadlines, getLatestDate. */
	public static final int CATEGORY_DOCTOR = 1;

	/** How long a failed load stands before getInstance tries again (ms). */
	private static final long RETRY_AFTER = 60 * 1000L;

	private static KnowledgeDataManager instance;

	private final Context mContext;
	/**
	 * Written under the lock by startLoad and load, read without it by getDState.
	 */
	private volatile int mState = STATE_IDLE;
	private List<Knowledge> mArticles = new ArrayList<Knowledge>();
	private List<Knowledge> mHeadlines = new ArrayList<Knowledge>();
	/** When the last load failed; 0 when it succeeded. */
	private long mFailedAt;

	private KnowledgeDataManager(Context appContext) {
		mContext = appContext;
	}

	/**
	 * The manager, starting a load when none has succeeded yet. caller says who asks (1 the start
	 * screen, 2 the article list); both are served alike.
	 */
	public static synchronized KnowledgeDataManager getInstance(Context ctx, int caller) {
		Context appContext = LocalDatabase.appContext(ctx);
		// A different application context gets a new, unloaded manager, so the loadIfNeeded below
		// starts a load for it.
		if (instance == null || instance.mContext != appContext) {
			instance = new KnowledgeDataManager(appContext);
		}
		instance.loadIfNeeded();
		return instance;
	}

	/** STATE_IDLE, STATE_LOADING or STATE_LOADED. */
	public int getDState() {
		return mState;
	}

	/** Loads the lists again in the background, unless a load is running; caller as in getInstance. */
	public synchronized void Refresh(int caller) {
		// A running load is never started twice; a Refresh ignores RETRY_AFTER and reloads at once
		// after a failure.
		if (mState != STATE_LOADING) {
			startLoad();
		}
	}

	/** The articles of a category, newest first; empty when none are loaded. */
	public synchronized List<Knowledge> getArticles(int category) {
		// Copies are returned so a caller can't change the stored list, though the Knowledge
		// objects in it are shared; any category but CATEGORY_DOCTOR gives an empty list.
		return category == CATEGORY_DOCTOR ? new ArrayList<Knowledge>(mArticles)
				: new ArrayList<Knowledge>();
	}

	/** The headline slides of a category, in order; empty when none are loaded. */
	public synchronized List<Knowledge> getHeadlines(int category) {
		return category == CATEGORY_DOCTOR ? new ArrayList<Knowledge>(mHeadlines)
				: new ArrayList<Knowledge>();
	}

	/**
	 * Publishing time of a category's newest loaded article, in epoch seconds like
	 * Knowledge.getPublish_Time(); 0 when none is loaded.
	 */
	public synchronized long getLatestDate(int category) {
		long latest = 0;
		// Every article is scanned rather than trusting list order; with no articles, or another
		// category, the result stays 0.
		for (Knowledge k : getArticles(category)) {
			latest = Math.max(latest, k.getPublish_Time());
		}
		return latest;
	}

	private synchronized void loadIfNeeded() {
		// Example: a load fails at time T; a getInstance at T + 30 s starts nothing, one at T + 60
		// s or later starts a new load. After a good load mFailedAt is 0 and this method never
		// loads again.
		if (mState == STATE_IDLE || (mState == STATE_LOADED && mFailedAt != 0
				&& System.currentTimeMillis() - mFailedAt >= RETRY_AFTER)) {
			startLoad();
		}
	}

	private void startLoad() {
		// Set before the thread starts, so a getInstance or Refresh arriving before the thread
		// runs sees LOADING and does not start a second load.
		mState = STATE_LOADING;
		new Thread(new Runnable() {
			@Override
			public void run() {
				load();
			}
		}, "KnowledgeLoader").start();
	}

	private void load() {
		RestResult articles = RestClient.getArticles(CATEGORY_DOCTOR);
		RestResult headlines = RestClient.getHeadlines(CATEGORY_DOCTOR);
		// The picture downloads in cacheImages run inside this block, so getters called meanwhile
		// wait until the new lists are in place.
		synchronized (this) {
			if (articles.getResult()) {
				// A failed request keeps the previous list, so a partial failure still shows the
				// last good data.
				mArticles = cacheImages(knowledgeOf(articles.getRestList()));
			}
			if (headlines.getResult()) {
				mHeadlines = cacheImages(knowledgeOf(headlines.getRestList()));
			}
			// A failure of either request marks the whole load failed, so loadIfNeeded later
			// fetches both again.
			mFailedAt = articles.getResult() && headlines.getResult() ? 0 : System.currentTimeMillis();
			mState = STATE_LOADED;
		}
	}

	private static List<Knowledge> cacheImages(List<Knowledge> list) {
		for (Knowledge k : list) {
			k.setImg_Small(cachedPath(k.getImg_Small()));
			k.setImg_Large(cachedPath(k.getImg_Large()));
		}
		return list;
	}

	/** The cached file of a picture's url, downloaded when not there yet; the url when that fails. */
	private static String cachedPath(String url) {
		// Values that don't start with http, such as a path cached by an earlier load, or null,
		// are returned unchanged.
		if (url == null || !url.startsWith("http")) {
			return url;
		}
		File f = FileCache.getInstance().getFileFromTemp(url);
		// An existing cached file is used without downloading; otherwise the download's success
		// decides between the cached path and the url.
		return f.isFile() || Utils.downloadFile(url, f.getAbsolutePath()) ? f.getAbsolutePath() : url;
	}

	private static List<Knowledge> knowledgeOf(List<?> list) {
		List<Knowledge> result = new ArrayList<Knowledge>();
		for (Object o : list) {
			// Items of any other type in the server result are dropped.
			if (o instanceof Knowledge) {
				result.add((Knowledge) o);
			}
		}
		return result;
	}
}
