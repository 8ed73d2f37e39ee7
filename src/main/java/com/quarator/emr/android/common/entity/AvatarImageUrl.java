/*
 * Wraps the single address of an uploaded avatar image; the class offers no way to change it.
 */
package com.quarator.emr.android.common.entity;

/** Address of an uploaded avatar image. */
public class AvatarImageUrl {

	private String url;

	public String getUrl() {
		return url;
	}
}
