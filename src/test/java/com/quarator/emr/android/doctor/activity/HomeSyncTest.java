/*
 * Drives the home screen's start-of-session sync against the test server and checks each patient's
 * sync State on both sides. homeUntil opens a fresh HomeActivity and waits for a given alert, and
 * the test then answers that alert with press. own finds the patient under test in local storage,
 * and serverRows dumps the server's sync feed as JSON so a row can be found by substring. Shown
 * dialogs pile up in ShadowDialog until the reset in homeUntil, so said only sees the current
 * session's alerts.
 */
package com.quarator.emr.android.doctor.activity;

import static com.quarator.emr.android.doctor.PatientSteps.*;
import static com.quarator.emr.android.doctor.UserSteps.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ListView;

import com.google.gson.Gson;
import com.quarator.emr.android.common.dao.entity.DocumentEntity;
import com.quarator.emr.android.common.dao.entity.PatientEntity;
import com.quarator.emr.android.common.dao.entity.RecordEntity;
import com.quarator.emr.android.common.data.DocumentDataManager;
import com.quarator.emr.android.common.data.PatientDataManager;
import com.quarator.emr.android.common.data.RecordDataManager;
import com.quarator.emr.android.common.data.State;
import com.quarator.emr.android.common.rest.RestClient;
import com.quarator.emr.android.doctor.TestServer;
import com.quarator.emr.android.doctor.UserSteps;
import com.quarator.emr.client.android.R;

@RunWith(RobolectricTestRunner.class)
public class HomeSyncTest {
	/**
	 * JUnit builds a new test instance for each test method, so every test gets its own server
	 * with no rows left from another test.
	 */
	@Rule
	public TestServer server = new TestServer();

	/**
	 * The prompt asking whether to sync over a mobile network; homeUntil and said match it by
	 * substring, so it must appear verbatim in the alert.
	 */
	private static final String ASK = "检查到有数据需要同步，但当前网络环境为2G/3G/4G，是否执行同步？";

	/** Home opens anew (a new session) and its start-of-session sync runs until this message shows. */
	private static Activity homeUntil(Activity home, String message) throws Exception {
		// Reset first, so alerts from an earlier session can neither end the wait below nor break
		// the later check that ASK was not shown.
		ShadowDialog.reset();
		Activity again = UserSteps.start(new Intent(home, HomeActivity.class));
		// Polls the joined alert messages until the message shows, for up to the given limit.
		until(() -> said().contains(message), 10000);
		return again;
	}

	/** The messages of every alert shown since the last reset. */
	private static String said() {
		StringBuilder all = new StringBuilder();
		// Only AlertDialogs count; other shown dialogs add nothing. Each message is followed by
		// '|', so two alerts "A" and "B" give "A|B|".
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog) {
				all.append(shadowOf((AlertDialog) d).getMessage()).append('|');
			}
		}
		return all.toString();
	}

	private static String serverRows() {
		// Reads the server's sync data from 0 and serializes it with Gson, so the tests can search
		// the raw JSON text for a patient row.
		return new Gson().toJson(RestClient.getSyncData(0).getRestEntity());
	}

	private static PatientEntity own(Activity a) {
		// The unsynced list comes first because a deleted patient drops out of the keyword search
		// (see the second test) but stays unsynced until the next sync.
		List<PatientEntity> list = PatientDataManager.getInstance(a).GetUnSyncedPatientList();
		// Once nothing is unsynced, falls back to the first patient in the empty-keyword search.
		// Both lists empty makes get(0) throw.
		return list.isEmpty() ? PatientDataManager.getInstance(a).SearchMyPatientListByKeyword("").get(0) : list.get(0);
	}

	@Test
	public void startOfSessionSyncAsksOnMobileUploadsAndDownloadsWhatChanged() throws Exception {
		Activity home = home(server);
		Activity list = open(home, "home_group_typicalcase");
		Activity patient = newPatient(list, "王五");
		// Saved locally but not yet uploaded.
		assertEquals(State.CREATED, own(home).getState());

		home = homeUntil(home, ASK);
		// Declining the prompt must leave the patient unuploaded.
		press(AlertDialog.BUTTON_NEGATIVE); // 稍后再说
		assertEquals(State.CREATED, own(home).getState());
		home = homeUntil(home, ASK);
		// Clearing the active network after the prompt is up makes the positive answer hit a
		// failed sync, and the state must stay CREATED.
		shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		press(AlertDialog.BUTTON_POSITIVE); // 同步, but the network is gone
		until(() -> said().contains("同步失败，请检查网络是否正常连接！"), 5000);
		assertEquals(State.CREATED, own(home).getState());

		network(false);
		home = homeUntil(home, ASK);
		press(AlertDialog.BUTTON_POSITIVE);
		until(() -> said().contains("同步成功！"), 5000);
		// The server id exists only after a sync. The JSON check expects it directly followed by
		// providerId, e.g. "id":42,"providerId".
		long serverId = own(home).getServerId();
		assertEquals(State.SYNCED, own(home).getState());
		assertTrue(serverRows().contains("\"id\":" + serverId + ",\"providerId\""));

		// Creates a visit record with a text document and an image document on the server for the
		// synced patient, so the next session has something to download.
		server.call("POST", "sim/record", "{\"patientId\":" + serverId + ",\"title\":\"复诊\",\"bps\":140,\"documents\":["
				+ "{\"mimetype\":\"text/plain\",\"catalog\":\"诊断\",\"content\":\"高血压\"},"
				+ "{\"mimetype\":\"image/jpeg\",\"catalog\":\"检查\",\"data\":\"/9j/4AAQSkZJRgABAQ==\"}]}");
		network(true);
		// After network(true) the session syncs without asking. The check below covers only this
		// session because homeUntil reset the dialogs.
		home = homeUntil(home, "同步成功！");
		assertTrue(said().indexOf(ASK) < 0);
		RecordEntity record = RecordDataManager.getInstance(home).getRecordsByPatientID(own(home).getId()).get(0);
		assertEquals("复诊 140 SYNCED", record.getRecord().getTitle() + " " + record.getRecord().getBPS() + " " + record.getState());
		List<DocumentEntity> docs = DocumentDataManager.getInstance(home).GetDocumentListByRecordId(record.getId());
		assertEquals("高血压", docs.get(0).getDocument().getContent());
		// The image is stored locally as a URL under the server's file path, not as its inline
		// data.
		assertTrue(docs.get(1).getDocument().getDocUrl().startsWith("http://127.0.0.1:8089/files/"));
	}

	@Test
	public void aPatientsStateThroughSaveSyncChangeAndDelete() throws Exception {
		network(true);
		Activity home = home(server);
		Activity list = open(home, "home_group_typicalcase");
		Activity patient = newPatient(list, "赵六");
		// Here saving a new patient syncs at once, with no prompt and no new session.
		until(() -> shown().equals("同步成功！"), 5000);
		assertEquals(State.SYNCED, own(home).getState());
		long serverId = own(home).getServerId();
		// Same pattern as the first test: the server row starts with this id followed by
		// providerId.
		assertTrue(serverRows().contains("\"id\":" + serverId + ",\"providerId\""));

		// The edit and delete below happen while network(false) is in effect, so their states stay
		// pending for the next session.
		network(false);
		back(list, patient);
		ListView patients = (ListView) list.findViewById(R.id.patient_list);
		tap(patients, 1);
		patient = UserSteps.start(UserSteps.nextStarted(1000));
		// Switches the view screen into edit mode before the phone field is changed.
		UserSteps.act(patient, "btneditsave");
		UserSteps.act(patient, "tvcell=13900000003");
		UserSteps.act(patient, "btnback");
		// The negative button is the one that saves here, and the change marks the synced patient
		// UPDATED.
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(State.UPDATED, own(home).getState());

		back(list, patient);
		// Deletion goes through the row's long-press menu and a confirmation.
		row(patients, 1).performLongClick();
		choose("删除");
		press(AlertDialog.BUTTON_POSITIVE);
		// The patient stays stored as DELETED until the next sync, yet the search list already
		// shows none.
		assertEquals(State.DELETED, own(home).getState());
		assertTrue(PatientDataManager.getInstance(home).SearchMyPatientListByKeyword("").isEmpty());

		network(true);
		home = homeUntil(home, "同步成功！");
		// After the sync nothing is pending, so the deleted patient is gone from the unsynced list
		// too.
		assertTrue(PatientDataManager.getInstance(home).GetUnSyncedPatientList().isEmpty());
		// The server's feed carries the deletion as a patient row with deleted true and zero
		// patientId and recordId.
		assertTrue(serverRows().contains("{\"type\":\"patient\",\"id\":" + serverId + ",\"patientId\":0,\"recordId\":0,\"deleted\":true}"));
	}
}
