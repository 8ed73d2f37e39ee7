/*
 * Local chat message row: the server's message, the peer's server user id, a sort time, local
 * media paths and whether the screen shows a time stamp.
 */
package com.quarator.emr.android.common.dao.entity;

import com.quarator.emr.android.common.entity.InstantMessage;

/**
 * 本地聊天消息：包装InstantMessage。to是会话对方的服务器用户标识，createTime用于分页。
 */
public class InstantMessageEntity extends BaseDataEntity {
	private InstantMessage instantMessage;
	/**
	 * Sort and paging key; see Constants.MAX_DATE_VALUE for messages not yet sent.
	 */
	private long createTime;
	private long to;
	/**
	 * Holds "" rather than null when the message has no local file or thumbnail.
	 */
	private String filePath = "";
	private String thumbFilePath = "";
	/**
	 * True by default; the accessors are isShowTime and setIsShowTime.
	 */
	private boolean isShowTime = true;

	public InstantMessage getInstantMessage() {
		return instantMessage;
	}

	public void setInstantMessage(InstantMessage instantMessage) {
		this.instantMessage = instantMessage;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public long getTo() {
		return to;
	}

	public void setTo(long to) {
		this.to = to;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getThumbFilePath() {
		return thumbFilePath;
	}

	public void setThumbFilePath(String thumbFilePath) {
		this.thumbFilePath = thumbFilePath;
	}

	public boolean isShowTime() {
		return isShowTime;
	}

	public void setIsShowTime(boolean isShowTime) {
		this.isShowTime = isShowTime;
	}
}
