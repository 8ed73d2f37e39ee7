/*
 * Robolectric tests of the local data managers: a patient row's sync state through create, edit,
 * upload and delete, keyword search order, and paging back through stored messages by create time.
 * Every patient is added with provider id 7, matching the 7 passed to the searches. Messages are
 * stored for user 42 and read back for users 42 and 43.
 */
package com.quarator.emr.android.common.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

import com.quarator.emr.android.common.dao.entity.InstantMessageEntity;
import com.quarator.emr.android.common.dao.entity.PatientEntity;
import com.quarator.emr.android.common.entity.InstantMessage;
import com.quarator.emr.android.common.entity.PatientFull;

@RunWith(RobolectricTestRunner.class)
public class LocalRowsTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private PatientEntity addPatient(String name) {
		PatientFull patient = new PatientFull();
		// The 7 here matches the last argument of every search in this class.
		patient.setProviderID(7);
		patient.setFirstName(name);
		return PatientDataManager.getInstance(context).AddPatient(patient);
	}

	@Test
	public void stateFollowsCreateChangeSyncAndDelete() {
		PatientDataManager patients = PatientDataManager.getInstance(context);
		PatientEntity created = addPatient("张三");
		assertEquals(State.CREATED, created.getState());
		// Editing a patient that was never uploaded keeps it CREATED, so the next sync still
		// creates it.
		patients.ModifyPatient(created);
		assertEquals(State.CREATED, patients.GetPatientEntityById(created.getId()).getState());

		// Marking it synced with server id 501 makes it findable by that id and removes it from
		// the unsynced list.
		assertTrue(patients.SetPatientSynced(created, 501));
		PatientEntity synced = patients.GetPatientEntityByServerId(501);
		assertEquals(State.SYNCED, synced.getState());
		assertTrue(patients.GetUnSyncedPatientList().isEmpty());
		// An edit after sync moves the row to UPDATED.
		patients.ModifyPatient(synced);
		assertEquals(State.UPDATED, patients.GetPatientEntityById(created.getId()).getState());

		// an uploaded patient waits, hidden, until sync uploads the delete
		assertTrue(patients.DeletePatient(patients.GetPatientEntityById(created.getId())));
		assertNull(patients.GetPatientEntityById(created.getId()));
		// The deleted patient is absent from search too, even with an empty keyword.
		assertTrue(patients.SearchPatientListByKeyword("", false, 7).isEmpty());
		List<PatientEntity> unsynced = patients.GetUnSyncedPatientList();
		assertEquals(1, unsynced.size());
		assertEquals(State.DELETED, unsynced.get(0).getState());
		// Syncing the DELETED row clears the last unsynced row.
		assertTrue(patients.SetPatientSynced(unsynced.get(0), 501));
		assertTrue(patients.GetUnSyncedPatientList().isEmpty());

		// a never-uploaded patient is gone at once
		PatientEntity local = addPatient("李四");
		// Deleting a CREATED patient leaves nothing to upload.
		assertTrue(patients.DeletePatient(local));
		assertTrue(patients.GetUnSyncedPatientList().isEmpty());
	}

	@Test
	public void patientSearchMatchesKeywordNewestFirst() {
		// "王小明" is added after "王五" and comes back first, and "赵六" does not match "王".
		addPatient("王五");
		addPatient("王小明");
		addPatient("赵六");
		List<PatientEntity> found = PatientDataManager.getInstance(context)
				.SearchPatientListByKeyword("王", false, 7);
		assertEquals(2, found.size());
		assertEquals("王小明", found.get(0).getPatient().getFirstName());
		assertEquals("王五", found.get(1).getPatient().getFirstName());
	}

	@Test
	public void messagePagesGoBackInTimeOldestFirst() {
		InstantMessageDataManager messages = InstantMessageDataManager.getInstance(context);
		// PAGE_SIZE + 5 messages with create times 1000, 2000, and so on, which make one full page
		// and five left over.
		int total = InstantMessageDataManager.PAGE_SIZE + 5;
		for (int i = 1; i <= total; i++) {
			InstantMessage m = new InstantMessage();
			m.setId(i);
			m.setCreateTime(1000L * i);
			messages.AddInstantMessage(m, State.SYNCED, "", "", 42);
		}
		// A last argument of 0 asks for the newest page, which holds messages 6 to PAGE_SIZE + 5
		// oldest first, so its first time is 6000 whatever PAGE_SIZE is.
		List<InstantMessageEntity> newest = messages.GetLatestMessageList(42, 0, 0);
		assertEquals(InstantMessageDataManager.PAGE_SIZE, newest.size());
		assertEquals(6000L, newest.get(0).getCreateTime());
		assertEquals(1000L * total, newest.get(newest.size() - 1).getCreateTime());
		// Passing the oldest time seen asks for what lies before it: the five messages from 1000
		// to 5000.
		List<InstantMessageEntity> older = messages.GetLatestMessageList(42, 0, newest.get(0).getCreateTime());
		assertEquals(5, older.size());
		assertEquals(1000L, older.get(0).getCreateTime());
		// Another user id sees none of these messages.
		assertTrue(messages.GetLatestMessageList(43, 0, 0).isEmpty());
	}
}
