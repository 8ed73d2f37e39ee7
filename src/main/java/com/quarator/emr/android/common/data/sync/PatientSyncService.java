/*
 * Saves a patient profile from the server through PatientDataManager as a followed patient. It
 * works on a copy, so the caller's object keeps the provider id it came with.
 */
package com.quarator.emr.android.common.data.sync;

import android.content.Context;

import com.quarator.emr.android.common.data.LocalDatabase;
import com.quarator.emr.android.common.data.PatientDataManager;
import com.quarator.emr.android.common.entity.PatientFull;

/**
 * 保存从服务器取得的关注患者资料
 * <p>
 * A profile handed over on its own comes from the follow routes, so the patient is stored as
 * followed (providerId 0, read-only here), whatever providerId the server sent. Local only.
 */
public class PatientSyncService {

	private final Context mContext;

	public PatientSyncService(Context ctx) {
		mContext = LocalDatabase.appContext(ctx);
	}

	/**
	 * Adds the patient, or updates the one with its server id, as SYNCED. The caller's object is
	 * not changed. Returns false when the patient has no server id or cannot be stored.
	 */
	public boolean Sync2Local(PatientFull patient) {
		// When no copy can be made, the call fails before anything is written.
		PatientFull followed = LocalDatabase.copy(patient, PatientFull.class);
		if (followed == null) {
			return false;
		}
		followed.setProviderID(0);
		// SyncPatient refuses a patient whose id is 0; that is how a profile without a server id
		// ends in false.
		return PatientDataManager.getInstance(mContext).SyncPatient(followed) != null;
	}
}
