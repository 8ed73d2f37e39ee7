/*
 * Describes one record document and classifies it by content type. getType reduces the mimetype to
 * one of the DocumentType kinds. Text, catalog, duration, mimetype and owner are settable, while
 * the server ids and file addresses only have getters.
 */
package com.quarator.emr.android.common.entity;

/** A document of a medical record: an image, a voice recording or a text. */
public class Document extends BaseEntity {

	/** Content types of documents; compile-time constants, compared by identity in places. */
	public static final class MimeType {
		/**
		 * Each constant lands in a different getType kind: IMAGE_JPEG is IMAGE, AUDIO_WAV is
		 * AUDIO, and PLAIN_TEXT falls through to TEXT.
		 */
		public static final String IMAGE_JPEG = "image/jpeg";
		/** Voice recordings. The recorder encodes them as MP3, hence the value. */
		public static final String AUDIO_WAV = "audio/mpeg";
		public static final String PLAIN_TEXT = "text/plain";
	}

	/** Kinds of documents, as returned by getType(). */
	public static final class DocumentType {
		public static final String IMAGE = "image";
		public static final String AUDIO = "audio";
		public static final String TEXT = "text";
	}

	private String mimetype;
	/** Category tag; null or "" means uncategorized. */
	private String catalog;
	private String content;
	/** Length of a voice recording in seconds. */
	private long duration;
	private long providerId;
	private String docUrl;
	private String iconUrl;
	/** Server ids of the document, its patient and its record, as the server sends them. */
	private long id;
	private long patientId;
	private long recordId;

	public String getMimetype() {
		return mimetype;
	}

	public void setMimetype(String mimetype) {
		this.mimetype = mimetype;
	}

	/** The kind of document, one of DocumentType, derived from the mimetype. */
	public String getType() {
		// Only the prefix counts, so "image/png" is also IMAGE and "audio/mpeg" is AUDIO. A null
		// mimetype or any other type, such as "application/pdf", falls through to TEXT. The match
		// is case-sensitive, so "Image/jpeg" is TEXT as well.
		if (mimetype != null && mimetype.startsWith("image/")) {
			return DocumentType.IMAGE;
		}
		if (mimetype != null && mimetype.startsWith("audio/")) {
			return DocumentType.AUDIO;
		}
		return DocumentType.TEXT;
	}

	public String getCatalog() {
		return catalog;
	}

	public void setCatalog(String catalog) {
		this.catalog = catalog;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public void setProviderId(long providerId) {
		this.providerId = providerId;
	}

	public String getDocUrl() {
		return docUrl;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public long getId() {
		return id;
	}

	public long getPatientId() {
		return patientId;
	}

	public long getRecordId() {
		return recordId;
	}
}
