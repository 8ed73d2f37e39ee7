/*
 * Reads the active network from ConnectivityManager; a null context, a missing service or no
 * active network all count as not connected.
 */
package com.quarator.emr.android.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态判断。Both methods may be called off the UI thread.
 */
public final class NetworkHelper {

	private NetworkHelper() {
	}

	/**
	 * 是否有可用的网络连接
	 */
	@SuppressWarnings("deprecation")
	public static boolean isNetworkConnected(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnected();
	}

	/**
	 * 当前连接是否是 WIFI
	 */
	@SuppressWarnings("deprecation")
	public static boolean isWifiConnected(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnected()
				&& info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	@SuppressWarnings("deprecation")
	private static NetworkInfo getActiveNetworkInfo(Context context) {
		if (context == null) {
			return null;
		}
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}
}
