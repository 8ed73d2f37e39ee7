/*
 * Helpers for the tests of the doctor's own patients and records, built on UserSteps. Most of them
 * run the main looper with idle after acting, so the action's handlers have run before the caller
 * asserts, while until keeps doing that while background threads work. recordScreen chains home,
 * newPatient and back, adds a record straight through the data managers, then taps list rows by
 * position to reach the record screen. Results of screens the app starts are delivered by hand
 * through back and picked; the caller's activity receives them only that way.
 */
package com.quarator.emr.android.doctor;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowNetworkInfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.DatePicker;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.quarator.emr.android.common.R;
import com.quarator.emr.android.common.dao.entity.DocumentEntity;
import com.quarator.emr.android.common.dao.entity.RecordEntity;
import com.quarator.emr.android.common.data.DocumentDataManager;
import com.quarator.emr.android.common.data.PatientDataManager;
import com.quarator.emr.android.common.data.RecordDataManager;
import com.quarator.emr.android.common.entity.Document;
import com.quarator.emr.android.common.entity.Record;
import com.quarator.emr.android.common.util.Utils;

/** Steps on the doctor's own patients and records: the way in from Home, lists, dialogs, results. */
public final class PatientSteps {
	private PatientSteps() {
	}

	/** Connects the device to WiFi, or else to a mobile network. */
	public static void network(boolean wifi) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Set on the ConnectivityManager's shadow, so the app's connectivity checks see an
		// available, connected network of the chosen type.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true,
				NetworkInfo.State.CONNECTED));
	}

	/** Registers, logs in and waits on Home until its start-of-session sync has ended in a prompt. */
	public static Activity home(TestServer server) throws Exception {
		// A phone other than Followed's, though each test has its own server anyway.
		server.register("13800000006", "abc123");
		Activity home = UserSteps.start(UserSteps.login("13800000006", "abc123"));
		// Waits up to 5 s for an alert with a message and returns even if none came; the prompt is
		// left showing for the caller to read or press.
		until(() -> shown().length() > 0, 5000);
		return home;
	}

	/** The caller gets the finished screen's result and shows again. */
	public static void back(Activity caller, Activity finished) {
		// receiveResult matches the finished screen's intent to the caller's request and hands
		// over that screen's result code and intent, so the caller's onActivityResult runs before
		// it is resumed.
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
				shadowOf(finished).getResultIntent());
		resume(caller);
	}

	/** The screen shows again (onResume). */
	public static void resume(Activity screen) {
		// Only onResume is called, directly; no other lifecycle step runs.
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(screen);
		idle();
	}

	/** 添加患者 on the list, the name typed and saved through the back button's dialog. */
	public static Activity newPatient(Activity list, String name) throws Exception {
		Activity patient = UserSteps.open(list, "btnaddpatient");
		UserSteps.act(patient, "tvname=" + name);
		UserSteps.act(patient, "btnback");
		// The dialog's negative button is the one that saves the name.
		press(AlertDialog.BUTTON_NEGATIVE);
		return patient;
	}

	/** The text a view shows. */
	public static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Home → 典型病历 → a new patient 王五, saved, with a record of 2014-03-01 09:30 added here →
	 * the patient's screen → the record's screen.
	 */
	public static Activity recordScreen(TestServer server) throws Exception {
		Activity list = UserSteps.open(home(server), "home_group_typicalcase");
		Activity patient = newPatient(list, "王五");
		Record r = new Record();
		// The time is parsed with the given pattern, so the record's date is fixed whatever the
		// clock says.
		r.setCreateTime(Utils.ConvertDatetimeLong("2014-03-01 09:30", "yyyy-MM-dd HH:mm"));
		// With a fresh account the only patient is the one just saved, so the empty keyword's
		// first result is that patient.
		RecordDataManager.getInstance(list).AddRecord(r,
				PatientDataManager.getInstance(list).SearchMyPatientListByKeyword("").get(0).getId());
		// Delivering the patient screen's result lets the list show the new patient before the tap
		// below.
		back(list, patient);
		// Position 1 counts headers, as row and tap do; on the patient screen the record is at
		// position 2.
		tap((AbsListView) list.findViewById(com.quarator.emr.client.android.R.id.patient_list), 1);
		patient = UserSteps.start(UserSteps.nextStarted(1000));
		tap((AbsListView) patient.findViewById(com.quarator.emr.client.android.R.id.lstcod), 2);
		return UserSteps.start(UserSteps.nextStarted(1000));
	}

	/** Stores a document on the record the screen shows. */
	public static DocumentEntity addDocument(Activity recordScreen, String mimetype, String catalog,
			String content, String file) {
		// The record id comes from the screen's "record_id" extra, 0 when the extra is missing.
		RecordEntity re = RecordDataManager.getInstance(recordScreen)
				.GetRecordEntityById(recordScreen.getIntent().getIntExtra("record_id", 0));
		Document d = new Document();
		d.setMimetype(mimetype);
		d.setCatalog(catalog);
		d.setContent(content);
		// The same file path is passed for both path arguments.
		return DocumentDataManager.getInstance(recordScreen).AddDocument(d, re.getLocalPatientId(), re.getId(), file, file);
	}

	/** Lays a list out and returns the row at a position (headers count). */
	public static View row(AbsListView list, int position) {
		// Measured and laid out at a fixed 480x4000 so the list creates its rows without a window.
		// A position past the laid-out rows makes getChildAt return null.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** Taps a row of a list; as on a device, a row that the adapter disables takes no tap. */
	public static void tap(AbsListView list, int position) {
		// When the adapter disables the position, no click is made, but idle still runs.
		if (list.getAdapter().isEnabled(position)) {
			list.performItemClick(row(list, position), position, position);
		}
		idle();
	}

	public static void idle() {
		// Runs only the tasks already due on the main looper; it does not wait for background
		// threads.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the app run (its tasks run on their own threads) until done holds, for at most millis. */
	public static void until(BooleanSupplier done, long millis) throws InterruptedException {
		// done is checked before any sleep, so this returns at once when it already holds, and it
		// ends without failing at the deadline.
		for (long end = System.currentTimeMillis() + millis; !done.getAsBoolean()
				&& System.currentTimeMillis() < end;) {
			Thread.sleep(50);
			idle();
		}
	}

	/** The message of the alert dialog on screen, "" when none shows. */
	public static String shown() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// "" covers no dialog, a hidden dialog and a dialog without a message alike.
		return d != null && d.isShowing() && shadowOf(d).getMessage() != null ? shadowOf(d).getMessage().toString() : "";
	}

	/** Presses a button (AlertDialog.BUTTON_*) of the latest alert dialog. */
	public static void press(int which) {
		// Throws when there is no alert dialog or it lacks that button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		idle();
	}

	/** Chooses the item with this text in the latest dialog's list (a menu or a choice). */
	public static void choose(String text) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = d.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			// String.valueOf compares items of any type by their string form; the first match is
			// clicked.
			if (String.valueOf(items.getItem(i)).equals(text)) {
				shadowOf(d).clickOnItem(i);
				idle();
				return;
			}
		}
		throw new AssertionError("no item " + text);
	}

	/** Sets the date (month from 1) on the date dialog on screen and applies it. */
	public static void date(int year, int month, int day) {
		Dialog d = ShadowDialog.getLatestDialog();
		((DatePicker) d.findViewById(R.id.startDatePicker)).updateDate(year, month - 1, day);
		d.findViewById(R.id.apply).performClick();
		idle();
	}

	/** A real JPEG of width x height pixels, as the camera or picker screen leaves one. */
	public static String jpeg(int width, int height) throws Exception {
		File f = File.createTempFile("photo", ".jpg");
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// Filled with one opaque color at quality 90; the temp file stays after the test.
		b.eraseColor(0xff3366cc);
		FileOutputStream out = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return f.getAbsolutePath();
	}

	/** Answers the camera or picker screen the activity started (action BYK.*) with these files. */
	public static String picked(Activity screen, String... paths) {
		// getNextStartedActivityForResult takes the request off the queue, so a second call sees
		// the next one; the action is returned so a test can tell camera from picker.
		Intent asked = shadowOf(screen).getNextStartedActivityForResult().intent;
		shadowOf(screen).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra("all_path", paths));
		idle();
		return asked.getAction();
	}
}
