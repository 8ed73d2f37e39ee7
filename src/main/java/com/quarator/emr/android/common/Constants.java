/*
 * Holds constants shared across the app; the class carries only static values.
 */
package com.quarator.emr.android.common;

/**
 * 公共常量
 */
public final class Constants {

	/**
	 * Placeholder create time of a chat message that is being sent or failed to send: later than
	 * any real time, so such a message sorts after all others until the server time replaces it.
	 * 9999-12-31 23:59:59 UTC, still a valid date, and far from overflow when added to.
	 */
	public static final long MAX_DATE_VALUE = 253402300799000L;

	/**
	 * Private and empty, so the class is never instantiated.
	 */
	private Constants() {
	}
}
