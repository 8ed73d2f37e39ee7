/*
 * Local document row: the server's Document plus the local ids of its patient and record and the
 * paths of its local file and thumbnail.
 */
package com.quarator.emr.android.common.dao.entity;

import com.quarator.emr.android.common.entity.Document;

/**
 * 本地文档：包装Document，记录所属患者和病历的本地标识，以及本地文件和缩略图路径
 * （文本文档或未下载的文档为空字符串）
 */
public class DocumentEntity extends BaseDataEntity {
	private Document document;
	/**
	 * Local ids rather than server ids, so they link rows that have not been uploaded yet.
	 */
	private int localPatientId;
	private int localRecordId;
	/**
	 * Both paths start as "" rather than null, so callers can test isEmpty() without a null check.
	 */
	private String filePath = "";
	private String thumbFilePath = "";

	public Document getDocument() {
		return document;
	}

	public void setDocument(Document document) {
		this.document = document;
	}

	public int getLocalPatientId() {
		return localPatientId;
	}

	public void setLocalPatientId(int localPatientId) {
		this.localPatientId = localPatientId;
	}

	public int getLocalRecordId() {
		return localRecordId;
	}

	public void setLocalRecordId(int localRecordId) {
		this.localRecordId = localRecordId;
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
}
