/*
 * Describes one local slide of the home screen: the resource id to show, the tap target in url,
 * and the View built for it, which is kept with the item so it can be reused.
 */
package com.quarator.emr.android.common.entity;

import android.view.View;

/** One page of the home screen's slide show (local only). */
public class SlideItem {

	private int resID;
	/** null: no action on tap; "": the about page; otherwise an address to open. */
	private String url;
	private View itemView;

	public int getResID() {
		return resID;
	}

	public void setResID(int resID) {
		this.resID = resID;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public View getItemView() {
		return itemView;
	}

	public void setItemView(View itemView) {
		this.itemView = itemView;
	}
}
