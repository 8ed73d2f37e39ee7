/*
 * Holds one answer of GET /api/patients/{id}/data: the patient's changed blood pressures,
 * prescriptions, records and documents, plus the profile, filled by JSON field name. The list
 * initializers spare callers a null check, and lastFetchTime is passed back as since on the next
 * fetch.
 */
package com.quarator.emr.android.common.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * Everything of one attended patient that changed since a given time. Lists are newest first; a
 * list the server leaves out stays empty.
 */
public class PatientLatestData {

	private List<BloodPressure> bloodPressures = new ArrayList<BloodPressure>();
	private List<Prescription> prescriptions = new ArrayList<Prescription>();
	/**
	 * Has no initializer, so it stays null when the answer leaves the profile out.
	 */
	private PatientFull patientProfile;
	private List<Record> records = new ArrayList<Record>();
	private List<Document> documents = new ArrayList<Document>();
	/** Server time of this answer (ms): the starting point of the next fetch. */
	private long lastFetchTime;

	public List<BloodPressure> getBloodPressures() {
		return bloodPressures;
	}

	public List<Prescription> getPrescriptions() {
		return prescriptions;
	}

	public PatientFull getPatientProfile() {
		return patientProfile;
	}

	public List<Record> getRecords() {
		return records;
	}

	public List<Document> getDocuments() {
		return documents;
	}

	public long getLastFetchTime() {
		return lastFetchTime;
	}
}
