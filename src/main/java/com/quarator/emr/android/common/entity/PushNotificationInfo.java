/*
 * Filled through its setters and sent as the JSON body of POST /api/push, whose answer has no
 * entity; the class has no getters.
 */
package com.quarator.emr.android.common.entity;

/** Push channel of this device, registered for the logged-in user. */
public class PushNotificationInfo {

	private String clientId;
	private String channelId;
	private String appVersionNumber;

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}

	public void setAppVersionNumber(String appVersionNumber) {
		this.appVersionNumber = appVersionNumber;
	}
}
