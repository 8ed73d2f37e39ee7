/*
 * Holds one medicine reminder, fixed at construction: row id, drug name, time of day, dose per
 * intake and its unit.
 */
package com.quarator.emr.android.common.dao.entity;

/**
 * 服药提醒：药品名、时间（当天的毫秒数）、每次用量和单位
 */
public class DrugAlarmEntity {
	/**
	 * There are no setters, so a changed reminder needs a new object.
	 */
	private int id;
	private String drugName;
	private long time;
	private float size;
	private String unit;

	public DrugAlarmEntity(int id, String drugName, long time, float size, String unit) {
		this.id = id;
		this.drugName = drugName;
		this.time = time;
		this.size = size;
		this.unit = unit;
	}

	public int getId() {
		return id;
	}

	public String getDrugName() {
		return drugName;
	}

	public long getTime() {
		return time;
	}

	public float getSize() {
		return size;
	}

	public String getUnit() {
		return unit;
	}
}
