/*
 * Keeps a few one-time UI flags in a private SharedPreferences file through a singleton tied to
 * the application context. getInstance rebuilds it when a different application context arrives,
 * and the setters use apply, which writes to disk in the background while reads see the new value
 * at once.
 */
package com.quarator.emr.android.common.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用设置 (SharedPreferences) 的读写
 */
public class PreferenceUtils {
	private static final String PREFERENCE_NAME = "emr_preferences";
	private static final String KEY_GUIDE_PAGE_VISITED = "guide_page_visited";
	private static final String KEY_BP_CHART_HELP = "bp_chart_help_shown";

	private static PreferenceUtils instance;

	private final Context mContext;
	private final SharedPreferences mPreferences;

	private PreferenceUtils(Context appContext) {
		mContext = appContext;
		mPreferences = appContext.getSharedPreferences(PREFERENCE_NAME,
				Context.MODE_PRIVATE);
	}

	/**
	 * One instance per application context (a new application, as in a test, gets a new one).
	 */
	public static synchronized PreferenceUtils getInstance(Context context) {
		// The application context keeps the singleton from holding an Activity; the given context
		// is used when it has none.
		Context appContext = context.getApplicationContext() != null ? context
				.getApplicationContext() : context;
		// Compared by identity; the same application always gets the cached instance.
		if (instance == null || instance.mContext != appContext) {
			instance = new PreferenceUtils(appContext);
		}
		return instance;
	}

	/**
	 * 引导页是否已经看过
	 */
	public boolean getGuidePageVisited() {
		return mPreferences.getBoolean(KEY_GUIDE_PAGE_VISITED, false);
	}

	/**
	 * There is no way to reset this flag here; once set it stays true until the preferences are
	 * cleared.
	 */
	public void setGuidePageVisited() {
		mPreferences.edit().putBoolean(KEY_GUIDE_PAGE_VISITED, true).apply();
	}

	/**
	 * 血压图表的帮助是否已经显示过
	 */
	public boolean getBPChartHelpFlag() {
		return mPreferences.getBoolean(KEY_BP_CHART_HELP, false);
	}

	public void setBPChartHelpFlag(boolean shown) {
		mPreferences.edit().putBoolean(KEY_BP_CHART_HELP, shown).apply();
	}
}
