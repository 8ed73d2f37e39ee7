/*
 * Shared constants for the doctor app: the broadcast action and extra keys that the base
 * activities use, notification ids, date patterns and service keys.
 */
package com.quarator.emr.android.doctor.common;

public class Constants {
	public static final long SEARCH_REMINDER_PAGE_COUNT = 20;
	public static final int RECORD_AUDIO_MAX_DURATION = 60;
	public static final int SMS_PIN_EXPIRED_TIME = 60;
	public static final int ID_NOTIFICATION_CHAT_MESSAGE = 1;
	public static final int ID_NOTIFICATION_FOLLOW = 2;

	/**
	 * These date patterns are not final, so any code could reassign them.
	 */
	public static String CHN_DATE_FORMATER = "yyyy年MM月dd日";
	public static String CHN_TIME_FORMATER = "yyyy年MM月dd日 HH时mm分";
	public static String DATE_FORMATER = "yyyy-MM-dd";

	/**
	 * Both base activities filter on this action, so senders must use it for
	 * handleBroadcastMessage to be called.
	 */
	public static final String BROADCAST_ACTION = "com.quarator.emr.android.doctor.service.broadcast";
	/**
	 * Extra key for the message type. Its values are the BROADCAST_TYPE_* strings below.
	 */
	public static final String BROADCAST_TYPE = "BROADCAST_TYPE";
	public static final String BROADCAST_ARGS = "BROADCAST_ARGS";

	public static final String BROADCAST_TYPE_CHAT_MESSAGE = "BROADCAST_TYPE_NEW_MESSAGE";
	public static final String BROADCAST_TYPE_FOLLOW = "BROADCAST_TYPE_NEW_FOLLOW";
	public static final String FLURRY_KEY = "YOUR_FLURRY_KEY";

	public static final String BAIDU_PUSH_SERVICE_API_KEY = "YOUR_BAIDU_PUSH_API_KEY";
}
