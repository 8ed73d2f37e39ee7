/*
 * Carries one prescription between the server's JSON, screens (as a Parcelable) and code that
 * reaches the dose times by name. writeToParcel and CREATOR.createFromParcel must handle the same
 * fields in the same order, because a Parcel holds no field names. id is left out of the Parcel,
 * so a copy that went through one has id 0.
 */
package com.quarator.emr.android.common.entity;

import android.os.Parcel;
import android.os.Parcelable;

/** A drug a patient takes, with up to four times of day for a reminder. */
public class Prescription extends BaseEntity implements Parcelable {

	/** Drug id; 0 for a drug name typed in freely. */
	private int drugID;
	private String drugName;
	/** Doses per day, 1 to 4. */
	private int quantity;
	/** Amount per dose, in drugunit. */
	private float size;
	private String drugunit;
	private long patientId;
	private long providerId;
	/** Server id of a patient's prescription; not parcelled. */
	private long id;
	// Times of day (ms) of the doses; read and written by name through reflection.
	private long time_1;
	private long time_2;
	private long time_3;
	private long time_4;

	public static final Parcelable.Creator<Prescription> CREATOR = new Parcelable.Creator<Prescription>() {

		@Override
		public Prescription createFromParcel(Parcel in) {
			// Reads in exactly the order writeToParcel writes: int, String, int, float, String,
			// two longs, then the four times. A new field must go at the same position in both
			// methods.
			Prescription p = new Prescription();
			p.drugID = in.readInt();
			p.drugName = in.readString();
			p.quantity = in.readInt();
			p.size = in.readFloat();
			p.drugunit = in.readString();
			p.patientId = in.readLong();
			p.providerId = in.readLong();
			p.time_1 = in.readLong();
			p.time_2 = in.readLong();
			p.time_3 = in.readLong();
			p.time_4 = in.readLong();
			return p;
		}

		@Override
		public Prescription[] newArray(int size) {
			return new Prescription[size];
		}
	};

	@Override
	public int describeContents() {
		// 0 because none of the parcelled fields is a file descriptor.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// This order is the layout createFromParcel reads back. A field moved or added here and
		// not there makes every later field read the wrong bytes.
		out.writeInt(drugID);
		out.writeString(drugName);
		out.writeInt(quantity);
		out.writeFloat(size);
		out.writeString(drugunit);
		out.writeLong(patientId);
		out.writeLong(providerId);
		out.writeLong(time_1);
		out.writeLong(time_2);
		out.writeLong(time_3);
		out.writeLong(time_4);
	}

	public int getDrugID() {
		return drugID;
	}

	public void setDrugID(int drugID) {
		this.drugID = drugID;
	}

	public String getDrugName() {
		return drugName;
	}

	public void setDrugName(String drugName) {
		this.drugName = drugName;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public float getSize() {
		return size;
	}

	public void setSize(float size) {
		this.size = size;
	}

	public String getDrugunit() {
		return drugunit;
	}

	public void setDrugunit(String drugunit) {
		this.drugunit = drugunit;
	}

	/**
	 * There is no setter, so id is set only from the server's JSON.
	 */
	public long getId() {
		return id;
	}

	public long getPatientId() {
		return patientId;
	}

	public void setPatientId(long patientId) {
		this.patientId = patientId;
	}

	public void setProviderId(long providerId) {
		this.providerId = providerId;
	}
}
