package com.quarator.emr.android.common.entity;

/**
 * Common type of the server entities that down-sync hands over as one list (patients, records,
 * documents, blood pressures, prescriptions). Not Serializable: Prescription is Parcelable, and a
 * class that is both makes Intent.putExtra ambiguous.
 */
public abstract class BaseEntity {
}
