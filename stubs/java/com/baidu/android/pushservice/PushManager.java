// Stand-in for the Baidu push SDK (com.baidu.android.pushservice), written for this project.
// startWork binds at once: it answers with a user id and channel id that are generated on the first
// call and kept in SharedPreferences, so they stay the same for the life of the app install. Every
// answer goes out as a broadcast (action PushConstants.ACTION_PUSH_EVENT, package = the app's own)
// that a PushMessageReceiver subclass in the app decodes. deliverMessage lets a run or a test push a
// message the same way; it is the stand-in's own addition, not part of the SDK.
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.security.SecureRandom;

public final class PushManager {

	private static final String TAG = "PushManager";
	private static final String PREFS = "baidu_push_standin";
	private static final String KEY_USER_ID = "user_id";
	private static final String KEY_CHANNEL_ID = "channel_id";
	private static final String KEY_APP_ID = "app_id";

	private static final SecureRandom RANDOM = new SecureRandom();

	private PushManager() {
	}

	/**
	 * Binds this install to the push service. The result reaches the app's receiver through
	 * onBind(context, errorCode, appId, userId, channelId, requestId); an empty API key gives
	 * errorCode PushConstants.ERROR_NO_API_KEY and no ids.
	 */
	public static void startWork(Context context, int loginType, String apiKey) {
		Context app = appContext(context);
		Intent intent = newEvent(app, PushConstants.EVENT_BIND);
		intent.putExtra(PushConstants.EXTRA_REQUEST_ID, randomDigits(10));
		if (apiKey == null || apiKey.trim().isEmpty()) {
			Log.w(TAG, "startWork without an API key");
			intent.putExtra(PushConstants.EXTRA_ERROR_CODE, PushConstants.ERROR_NO_API_KEY);
		} else {
			SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
			String userId = prefs.getString(KEY_USER_ID, null);
			String channelId = prefs.getString(KEY_CHANNEL_ID, null);
			String appId = prefs.getString(KEY_APP_ID, null);
			if (userId == null || channelId == null || appId == null) {
				// These ids are made up on the device, while the Baidu SDK receives them from its
				// push server when it binds.
				userId = randomDigits(18);
				channelId = randomDigits(19);
				appId = randomDigits(7);
				prefs.edit().putString(KEY_USER_ID, userId).putString(KEY_CHANNEL_ID, channelId)
						.putString(KEY_APP_ID, appId).apply();
			}
			intent.putExtra(PushConstants.EXTRA_ERROR_CODE, PushConstants.ERROR_SUCCESS);
			intent.putExtra(PushConstants.EXTRA_APP_ID, appId);
			intent.putExtra(PushConstants.EXTRA_USER_ID, userId);
			intent.putExtra(PushConstants.EXTRA_CHANNEL_ID, channelId);
			Log.d(TAG, "startWork (login type " + loginType + "): user " + userId + ", channel "
					+ channelId);
		}
		app.sendBroadcast(intent);
	}

	/** The stand-in posts no notifications of its own, so the builder is only logged. */
	public static void setNotificationBuilder(Context context, int builderId,
			CustomPushNotificationBuilder builder) {
		// The Baidu SDK keeps the builder under builderId and uses it to style the notifications
		// it shows; here neither value is used beyond this log line.
		Log.d(TAG, "notification builder " + builderId + ": " + builder);
	}

	/**
	 * Stand-in only: delivers a pass-through message to the app's receiver, which gets
	 * onMessage(context, message, customContent), as when the push server sends one.
	 */
	public static void deliverMessage(Context context, String message, String customContent) {
		Context app = appContext(context);
		Intent intent = newEvent(app, PushConstants.EVENT_MESSAGE);
		intent.putExtra(PushConstants.EXTRA_MESSAGE, message);
		intent.putExtra(PushConstants.EXTRA_CUSTOM_CONTENT, customContent);
		app.sendBroadcast(intent);
	}

	private static Context appContext(Context context) {
		Context app = context.getApplicationContext();
		return app != null ? app : context;
	}

	private static Intent newEvent(Context context, String event) {
		Intent intent = new Intent(PushConstants.ACTION_PUSH_EVENT);
		intent.setPackage(context.getPackageName());
		intent.putExtra(PushConstants.EXTRA_EVENT, event);
		return intent;
	}

	/** A decimal string of the given length that does not start with 0. */
	private static String randomDigits(int length) {
		StringBuilder sb = new StringBuilder(length);
		sb.append((char) ('1' + RANDOM.nextInt(9)));
		while (sb.length() < length) {
			sb.append((char) ('0' + RANDOM.nextInt(10)));
		}
		return sb.toString();
	}
}
