/*
 * A health article: title, publishing time, content address and small and large image addresses.
 * Only the two image addresses can be changed after creation.
 */
package com.quarator.emr.android.common.entity;

/** A health article. */
public class Knowledge {

	private String title;
	/** Publishing time in epoch seconds. */
	private long publish_Time;
	private String contentUrl;
	private String img_Small;
	private String img_Large;

	public String getTitle() {
		return title;
	}

	/**
	 * Multiply by 1000 before building a java.util.Date, which expects milliseconds.
	 */
	public long getPublish_Time() {
		return publish_Time;
	}

	public String getContentUrl() {
		return contentUrl;
	}

	public String getImg_Small() {
		return img_Small;
	}

	public String getImg_Large() {
		return img_Large;
	}

	public void setImg_Small(String img_Small) {
		this.img_Small = img_Small;
	}

	public void setImg_Large(String img_Large) {
		this.img_Large = img_Large;
	}
}
