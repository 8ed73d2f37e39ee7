/*
 * A ChatPullListView that takes its own OnRefreshListener type and adapts it to the parent's
 * listener; all header and gesture handling stays in ChatPullListView.
 */
package com.quarator.emr.android.doctor.common;

import android.content.Context;
import android.util.AttributeSet;

import com.quarator.emr.android.common.widgets.ChatPullListView;

/**
 * 下拉刷新列表：与ChatPullListView相同的头部和手势，只是监听接口属于本类
 * 
 * One header view (the pull header), so adapter item k is at list position k + 1.
 */
public class RTPullListView extends ChatPullListView {

	public interface OnRefreshListener {
		void onRefresh();
	}

	public RTPullListView(Context context) {
		super(context);
	}

	public RTPullListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RTPullListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * 下拉刷新的监听；设置后才能下拉
	 */
	public void setonRefreshListener(final OnRefreshListener refreshListener) {
		// A null listener is passed on as null rather than wrapped, so clearing it reaches the
		// parent instead of a wrapper that would call a null listener.
		setonRefreshListener(refreshListener == null ? null
				: new ChatPullListView.OnRefreshListener() {
					public void onRefresh() {
						refreshListener.onRefresh();
					}
				});
	}
}
