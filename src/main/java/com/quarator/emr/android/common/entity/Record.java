/*
 * Models a record as exchanged with the server and inside sync items. The editable fields have
 * setters, while ids, provider name and diagnosis have only getters and are filled from JSON.
 * getTypeString maps the numeric recordType to a display name through TYPE_NAMES and guards
 * against unset or out-of-range values.
 */
package com.quarator.emr.android.common.entity;

/**
 * A medical record: one visit with its vital signs and lab values. A value of 0 means not
 * measured. Blood pressure in mmHg, lipids and blood sugar in mmol/L.
 */
public class Record extends BaseEntity {

	/** Names of the record types 1, 2, ...; the same as res string-array codtypes. */
	private static final String[] TYPE_NAMES = { "初诊记录", "复诊记录", "首次病程记录", "日常病程记录",
			"上级医师查房记录", "会诊记录", "出院记录" };

	/** Server id and the patient's server id, as the server sends them. */
	private long id;
	private long patientId;
	/** Time of the visit (ms). */
	private long createTime;
	private String title;
	private long providerId;
	private String providerName;
	private String diagnosis;
	private int bps;
	private int bpd;
	private int pulse;
	private float tg;
	private float tc;
	private float ldl_c;
	private float hdl_c;
	private float bloodSugar;
	/** 1-based index into TYPE_NAMES; -1 while none was chosen. */
	private int recordType = -1;

	public long getId() {
		return id;
	}

	public long getPatientId() {
		return patientId;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setProviderId(long providerId) {
		this.providerId = providerId;
	}

	public String getProviderName() {
		return providerName;
	}

	public String getDiagnosis() {
		return diagnosis;
	}

	/** Systolic pressure; the same value as getBps(). */
	public int getBPS() {
		return bps;
	}

	public int getBps() {
		return bps;
	}

	/**
	 * setBPS and setBPD are the only setters for the pressures; both getter spellings then return
	 * the new value.
	 */
	public void setBPS(int bps) {
		this.bps = bps;
	}

	/** Diastolic pressure; the same value as getBpd(). */
	public int getBPD() {
		return bpd;
	}

	public int getBpd() {
		return bpd;
	}

	public void setBPD(int bpd) {
		this.bpd = bpd;
	}

	public int getPulse() {
		return pulse;
	}

	public void setPulse(int pulse) {
		this.pulse = pulse;
	}

	public float getTg() {
		return tg;
	}

	public void setTg(float tg) {
		this.tg = tg;
	}

	public float getTc() {
		return tc;
	}

	public void setTc(float tc) {
		this.tc = tc;
	}

	public float getLdl_c() {
		return ldl_c;
	}

	public void setLdl_c(float ldl_c) {
		this.ldl_c = ldl_c;
	}

	public float getHdl_c() {
		return hdl_c;
	}

	public void setHdl_c(float hdl_c) {
		this.hdl_c = hdl_c;
	}

	public float getBloodSugar() {
		return bloodSugar;
	}

	public void setBloodSugar(float bloodSugar) {
		this.bloodSugar = bloodSugar;
	}

	public int getRecordType() {
		return recordType;
	}

	/**
	 * Stores any value without a range check; only getTypeString treats an out-of-range value as
	 * none.
	 */
	public void setRecordType(int recordType) {
		this.recordType = recordType;
	}

	/** Name of the record type; "" when none or an unknown one is set. */
	public String getTypeString() {
		// Checks both ends, so -1 (unset), 0 and anything past the seven names return "" instead
		// of throwing ArrayIndexOutOfBoundsException.
		if (recordType < 1 || recordType > TYPE_NAMES.length) {
			return "";
		}
		// Shifts the 1-based type to the 0-based array: type 1 reads TYPE_NAMES[0] and type 7 the
		// last entry.
		return TYPE_NAMES[recordType - 1];
	}
}
