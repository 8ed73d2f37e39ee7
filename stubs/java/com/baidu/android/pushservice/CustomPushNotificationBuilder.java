// Stand-in for the Baidu push SDK (com.baidu.android.pushservice), written for this project.
// Holds the notification layout the app describes. The stand-in posts no notifications itself,
// so these values are only kept and shown in PushManager's debug log.
package com.baidu.android.pushservice;

import android.content.Context;

public class CustomPushNotificationBuilder {

	private final int layoutId;
	private final int iconViewId;
	private final int titleViewId;
	private final int textViewId;
	private int notificationFlags;
	private int notificationDefaults;
	private int statusbarIcon;
	private int layoutDrawable;

	public CustomPushNotificationBuilder(Context context, int layoutId, int iconViewId,
			int titleViewId, int textViewId) {
		this.layoutId = layoutId;
		this.iconViewId = iconViewId;
		this.titleViewId = titleViewId;
		this.textViewId = textViewId;
	}

	public void setNotificationFlags(int flags) {
		this.notificationFlags = flags;
	}

	public void setNotificationDefaults(int defaults) {
		this.notificationDefaults = defaults;
	}

	public void setStatusbarIcon(int iconResId) {
		this.statusbarIcon = iconResId;
	}

	public void setLayoutDrawable(int drawableResId) {
		this.layoutDrawable = drawableResId;
	}

	@Override
	public String toString() {
		return "CustomPushNotificationBuilder{layout=0x" + Integer.toHexString(layoutId)
				+ ", icon=0x" + Integer.toHexString(iconViewId)
				+ ", title=0x" + Integer.toHexString(titleViewId)
				+ ", text=0x" + Integer.toHexString(textViewId)
				+ ", flags=" + notificationFlags + ", defaults=" + notificationDefaults
				+ ", statusbarIcon=0x" + Integer.toHexString(statusbarIcon)
				+ ", layoutDrawable=0x" + Integer.toHexString(layoutDrawable) + "}";
	}
}
