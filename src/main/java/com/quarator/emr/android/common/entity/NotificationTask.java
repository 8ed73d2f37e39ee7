/*
 * A reminder that travels between Android components as a Parcelable. writeToParcel flattens every
 * field, including the nested Prescription array, and CREATOR rebuilds an equal object from that
 * parcel. Setters cover what a caller fills in before sending; id, state, content and createTime
 * only have getters.
 */
package com.quarator.emr.android.common.entity;

import android.os.Parcel;
import android.os.Parcelable;

/** A reminder (SMS) that a doctor has sent to a patient: drug use, follow-up or re-examination. */
public class NotificationTask implements Parcelable {

	private long id;
	/** "doctor" + user id. */
	private String from;
	/** "public" + patient server id. */
	private String to;
	/** TYPE_DRUG_USE, TYPE_FOLLOW_UP or TYPE_RE_EXAM. */
	private String type;
	/** CHANNEL_SMS. */
	private String channel;
	/** The drugs of a drug-use reminder; may be null. */
	private Prescription[] prescription;
	/** Date of the visit (ms): 00:00 for the morning, 12:00 for the afternoon. */
	private long endTime;
	/** ACTIVE while the reminder can still be cancelled. */
	private String state;
	/** The reminder's text as the server built it. */
	private String content;
	private long createTime;

	/**
	 * The creator reads fields in exactly the order and with the same types that writeToParcel
	 * writes them. Adding, removing or reordering a field in one method but not the other shifts
	 * every later read and corrupts the result.
	 */
	public static final Parcelable.Creator<NotificationTask> CREATOR = new Parcelable.Creator<NotificationTask>() {

		@Override
		public NotificationTask createFromParcel(Parcel in) {
			// Uses the implicit no-argument constructor and assigns the private fields directly,
			// which the nested anonymous class may do.
			NotificationTask t = new NotificationTask();
			t.id = in.readLong();
			t.from = in.readString();
			t.to = in.readString();
			t.type = in.readString();
			t.channel = in.readString();
			// A null array written by writeTypedArray comes back as null here, so a reminder
			// without drugs keeps null rather than an empty array.
			t.prescription = in.createTypedArray(Prescription.CREATOR);
			t.endTime = in.readLong();
			t.state = in.readString();
			t.content = in.readString();
			t.createTime = in.readLong();
			return t;
		}

		@Override
		public NotificationTask[] newArray(int size) {
			return new NotificationTask[size];
		}
	};

	@Override
	public int describeContents() {
		// 0 because no field holds a file descriptor.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeLong(id);
		out.writeString(from);
		out.writeString(to);
		out.writeString(type);
		out.writeString(channel);
		out.writeTypedArray(prescription, flags);
		out.writeLong(endTime);
		out.writeString(state);
		out.writeString(content);
		out.writeLong(createTime);
	}

	public long getId() {
		return id;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public Prescription[] getPrescription() {
		return prescription;
	}

	public void setPrescription(Prescription[] prescription) {
		this.prescription = prescription;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public String getState() {
		return state;
	}

	public String getContent() {
		return content;
	}

	public long getCreateTime() {
		return createTime;
	}
}
