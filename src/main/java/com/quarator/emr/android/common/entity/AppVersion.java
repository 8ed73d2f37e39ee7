/*
 * One published app build: a version code, a display name and a download address; the code and
 * name can be set, while the address has no setter in this class.
 */
package com.quarator.emr.android.common.entity;

/** A released version of the Android app. */
public class AppVersion {

	private int versionCode;
	private String versionName;
	private String url;

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	/** Download address of this version. */
	public String getUrl() {
		return url;
	}
}
