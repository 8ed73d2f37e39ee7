// Stand-in for the Baidu push SDK (com.baidu.android.pushservice), written for this project.
// Base class of the app's push receiver: it decodes the stand-in's broadcasts (see PushConstants)
// and calls the matching callback. Declare the subclass in the manifest with an intent filter for
// PushConstants.ACTION_PUSH_EVENT.
package com.baidu.android.pushservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Only onBind, onMessage and onNotificationClicked are declared here; the Baidu SDK's receiver
 * also has callbacks such as onUnbind, onSetTags and onNotificationArrived.
 */
public abstract class PushMessageReceiver extends BroadcastReceiver {

	private static final String TAG = "PushMessageReceiver";

	/** Answer to PushManager.startWork; errorCode 0 means bound, and then the ids are set. */
	public abstract void onBind(Context context, int errorCode, String appId, String userId,
			String channelId, String requestId);

	/** A pass-through message from the push server. */
	public abstract void onMessage(Context context, String message, String customContent);

	/** The user opened a notification that the push server sent. */
	public abstract void onNotificationClicked(Context context, String title, String description,
			String customContent);

	@Override
	public final void onReceive(Context context, Intent intent) {
		if (intent == null || !PushConstants.ACTION_PUSH_EVENT.equals(intent.getAction())) {
			return;
		}
		String event = intent.getStringExtra(PushConstants.EXTRA_EVENT);
		if (PushConstants.EVENT_BIND.equals(event)) {
			onBind(context, intent.getIntExtra(PushConstants.EXTRA_ERROR_CODE, -1),
					intent.getStringExtra(PushConstants.EXTRA_APP_ID),
					intent.getStringExtra(PushConstants.EXTRA_USER_ID),
					intent.getStringExtra(PushConstants.EXTRA_CHANNEL_ID),
					intent.getStringExtra(PushConstants.EXTRA_REQUEST_ID));
		} else if (PushConstants.EVENT_MESSAGE.equals(event)) {
			onMessage(context, intent.getStringExtra(PushConstants.EXTRA_MESSAGE),
					intent.getStringExtra(PushConstants.EXTRA_CUSTOM_CONTENT));
		} else if (PushConstants.EVENT_NOTIFICATION_CLICKED.equals(event)) {
			onNotificationClicked(context, intent.getStringExtra(PushConstants.EXTRA_TITLE),
					intent.getStringExtra(PushConstants.EXTRA_DESCRIPTION),
					intent.getStringExtra(PushConstants.EXTRA_CUSTOM_CONTENT));
		} else {
			Log.w(TAG, "unknown push event " + event);
		}
	}
}
