// Stand-in for the Baidu push SDK (com.baidu.android.pushservice), written for this project.
// The names and values below belong to this stand-in: the broadcast that PushManager sends to the
// app's PushMessageReceiver subclass, and the extras that PushMessageReceiver decodes.
package com.baidu.android.pushservice;

public final class PushConstants {

	/** Login type the app passes to PushManager.startWork: log in with the API key. */
	public static final int LOGIN_TYPE_API_KEY = 0;

	/**
	 * Action of every broadcast the stand-in sends. It is sent with the package set to the app's own
	 * package, so the app's receiver must declare this action in its intent filter.
	 */
	public static final String ACTION_PUSH_EVENT = "com.baidu.android.pushservice.action.PUSH_EVENT";

	/** Which callback the broadcast is for: one of the EVENT_ values. */
	public static final String EXTRA_EVENT = "push_event";
	public static final String EVENT_BIND = "bind";
	public static final String EVENT_MESSAGE = "message";
	public static final String EVENT_NOTIFICATION_CLICKED = "notification_clicked";

	// EVENT_BIND
	public static final String EXTRA_ERROR_CODE = "error_code";
	public static final String EXTRA_APP_ID = "app_id";
	public static final String EXTRA_USER_ID = "user_id";
	public static final String EXTRA_CHANNEL_ID = "channel_id";
	public static final String EXTRA_REQUEST_ID = "request_id";

	// EVENT_MESSAGE (and EXTRA_CUSTOM_CONTENT for EVENT_NOTIFICATION_CLICKED)
	public static final String EXTRA_MESSAGE = "message";
	public static final String EXTRA_CUSTOM_CONTENT = "custom_content";

	// EVENT_NOTIFICATION_CLICKED
	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_DESCRIPTION = "description";

	/** Error codes of onBind. */
	public static final int ERROR_SUCCESS = 0;
	public static final int ERROR_NO_API_KEY = 10001;

	private PushConstants() {
	}
}
