/*
 * Tests the patient screen against a fresh test server: entering a new patient with gender and
 * dates, date validation, viewing, editing, marking as favourite and deleting, and the
 * visit-record list. Each test starts at home(server) and opens the typical-case list. Saving goes
 * through the dialog shown on leaving, where the negative button saves. stored and the data
 * managers read what was really written, so each check covers more than the screen.
 */
package com.quarator.emr.android.doctor.activity;

import static com.quarator.emr.android.doctor.PatientSteps.*;
import static com.quarator.emr.android.doctor.UserSteps.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.quarator.emr.android.common.dao.entity.RecordEntity;
import com.quarator.emr.android.common.data.PatientDataManager;
import com.quarator.emr.android.common.data.RecordDataManager;
import com.quarator.emr.android.common.entity.PatientFull;
import com.quarator.emr.android.common.entity.Record;
import com.quarator.emr.android.doctor.TestServer;
import com.quarator.emr.android.doctor.UserSteps;
import com.quarator.emr.client.android.R;

@RunWith(RobolectricTestRunner.class)
public class PatientActivityTest {
	@Rule
	public TestServer server = new TestServer();

	/**
	 * Each test creates at most one patient, so the first result of the empty-keyword search is
	 * that patient. With none stored, get(0) throws.
	 */
	private static PatientFull stored(Activity a) {
		return PatientDataManager.getInstance(a).SearchMyPatientListByKeyword("").get(0).getPatient();
	}

	/** Saves through the save dialog and returns the toast it left, or "" when none. */
	private static String saveAndReturn(Activity screen) {
		// Resetting makes sure a toast from an earlier save cannot be returned as this save's
		// result.
		ShadowToast.reset();
		UserSteps.act(screen, "btnback");
		assertEquals("是否要保存您所作的修改？", shown());
		// The negative button is the one that saves, as the first test shows by the screen
		// finishing and the patient being stored.
		press(AlertDialog.BUTTON_NEGATIVE);
		// A save with no toast, which is a save that passed validation, returns "".
		return ShadowToast.getTextOfLatestToast() == null ? "" : ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void newPatientWithGenderAndDatesIsSavedThroughTheBackKeysDialog() throws Exception {
		Activity screen = open(open(home(server), "home_group_typicalcase"), "btnaddpatient");
		UserSteps.act(screen, "tvcategory=BA-1024");
		UserSteps.act(screen, "tvname=张三");
		UserSteps.act(screen, "tvcell=13900000001");
		// Picks female and confirms, then picks male but cancels. Reopening and confirming with no
		// new choice keeps female, so the field must end as "女".
		UserSteps.act(screen, "btngender");
		choose("女");
		press(AlertDialog.BUTTON_POSITIVE);
		UserSteps.act(screen, "btngender");
		choose("男");
		press(AlertDialog.BUTTON_NEGATIVE);
		UserSteps.act(screen, "btngender");
		press(AlertDialog.BUTTON_POSITIVE); // confirmed as preselected
		UserSteps.act(screen, "btnbirthday");
		date(1980, 1, 5);
		// The visit date picker opens by clicking its text field rather than a button.
		screen.findViewById(R.id.tvvisitday).performClick();
		date(2014, 3, 1);
		assertEquals("女", text(screen, R.id.tvgender));
		assertEquals("1980-01-05", text(screen, R.id.tvbirthday));

		// Back is sent as a down and up pair of key events; the screen must stay open and ask
		// whether to save.
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(screen.isFinishing());
		assertEquals("是否要保存您所作的修改？", shown());
		press(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(screen.isFinishing());
		PatientFull p = stored(screen);
		assertEquals("张三 BA-1024 13900000001 女 1980-01-05 2014-03-01", p.getFirstName() + " "
				+ p.getExternalID() + " " + p.getPhonecell() + " " + p.getGenderName() + " " + p.getBirthday()
				+ " " + p.getVisitingTime());
	}

	@Test
	public void birthdayAndVisitDateMayNotBeAfterTodayNorBirthdayAfterVisit() throws Exception {
		Activity screen = open(open(home(server), "home_group_typicalcase"), "btnaddpatient");
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DATE, 1);
		// Calendar.MONTH counts from 0, so 1 is added for date, which takes months from 1, as
		// date(1980, 1, 5) giving "1980-01-05" shows.
		int y = tomorrow.get(Calendar.YEAR), m = tomorrow.get(Calendar.MONTH) + 1, d = tomorrow.get(Calendar.DATE);
		UserSteps.act(screen, "tvname=李四");
		UserSteps.act(screen, "btnbirthday");
		date(y, m, d);
		// A birthday of tomorrow is refused at save time with a toast.
		assertEquals("患者的出生日期不能晚于当前日期", saveAndReturn(screen));
		UserSteps.act(screen, "btnbirthday");
		date(2001, 6, 2);
		screen.findViewById(R.id.tvvisitday).performClick();
		date(y, m, d);
		assertEquals("就诊日期不能晚于当前日期", saveAndReturn(screen));
		screen.findViewById(R.id.tvvisitday).performClick();
		date(2001, 6, 1);
		// A visit on 2001-06-01 is before the 2001-06-02 birthday and is refused. Nothing has been
		// stored after the three refused saves.
		assertEquals("患者的出生日期不能晚于就诊日期", saveAndReturn(screen));
		assertTrue(PatientDataManager.getInstance(screen).SearchMyPatientListByKeyword("").isEmpty());
		screen.findViewById(R.id.tvvisitday).performClick();
		date(2001, 6, 2);
		// A visit on the birthday itself passes, so the save leaves no toast.
		assertEquals("", saveAndReturn(screen));
		assertEquals("2001-06-02", stored(screen).getVisitingTime());
	}

	@Test
	public void viewEditFavouriteAndDelete() throws Exception {
		Activity list = open(home(server), "home_group_typicalcase");
		Activity screen = newPatient(list, "王五");
		back(list, screen);
		tap((ListView) list.findViewById(R.id.patient_list), 1);
		screen = UserSteps.start(UserSteps.nextStarted(1000));
		assertEquals("王五", text(screen, R.id.tvname));
		// In view mode the name field is disabled until btneditsave switches to editing.
		assertFalse(screen.findViewById(R.id.tvname).isEnabled());
		UserSteps.act(screen, "btneditsave");
		UserSteps.act(screen, "tvcell=13900000002");
		UserSteps.act(screen, "btnfavorite");
		// Marking as favourite changes the button's label to the cancel action.
		assertEquals("取消收藏", text(screen, R.id.btnfavorite));
		saveAndReturn(screen);
		assertEquals("13900000002", stored(screen).getPhonecell());
		assertTrue(stored(screen).isFavorite());

		Intent view = screen.getIntent();
		// Restarting the view intent reopens the same saved patient in view mode.
		screen = UserSteps.start(view);
		UserSteps.act(screen, "btndelcod");
		assertEquals("这将会删除当前显示的病历，你确定要继续吗？", shown());
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(screen.isFinishing());
		// The patient_id extra of the view intent no longer finds a stored patient.
		assertNull(PatientDataManager.getInstance(screen).GetPatientEntityById(view.getIntExtra("patient_id", 0)));
	}

	@Test
	public void visitRecordsPastHistoryRowFirstAddOpenChangeDelete() throws Exception {
		Activity list = open(home(server), "home_group_typicalcase");
		Activity screen = newPatient(list, "王五");
		int patient = PatientDataManager.getInstance(list).SearchMyPatientListByKeyword("").get(0).getId();
		// Two records are added straight to storage, with create times in milliseconds where the
		// first is older. The list shows newest first, so row 2 is the newer record and row 3 the
		// older one.
		for (long time : new long[] { 1000000000000L, 1300000000000L }) {
			Record r = new Record();
			r.setCreateTime(time);
			RecordDataManager.getInstance(list).AddRecord(r, patient);
		}
		back(list, screen);
		tap((ListView) list.findViewById(R.id.patient_list), 1);
		screen = UserSteps.start(UserSteps.nextStarted(1000));
		ListView records = (ListView) screen.findViewById(R.id.lstcod);

		// Row 0 is the patient header and row 1 the add-past-history entry, so record rows start
		// at 2.
		assertEquals("＋ 添加既往史", ((TextView) row(records, 1)).getText().toString());
		row(records, 1).performLongClick(); // no menu for the add-past-history row
		tap(records, 0); // the patient header is no record row
		// Neither the header tap nor the long press on row 1 starts a screen or leaves a dialog
		// open.
		assertNull(UserSteps.nextStarted(300));
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		tap(records, 1);
		Intent history = UserSteps.nextStarted(1000);
		assertEquals(DocInCategoryActivity.class.getName(), history.getComponent().getClassName());
		// Row 1 opens DocInCategoryActivity with recordhistory set to 1.
		assertEquals(1, history.getIntExtra("recordhistory", 0));
		tap(records, 3);
		Intent older = UserSteps.nextStarted(1000);
		assertEquals(1000000000000L, RecordDataManager.getInstance(list)
				.GetRecordEntityById(older.getIntExtra("record_id", 0)).getRecord().getCreateTime());
		row(records, 3).performLongClick();
		choose("修改");
		// Choosing the edit item opens the same record that tapping row 3 opened.
		assertEquals(older.getIntExtra("record_id", -1), UserSteps.nextStarted(1000).getIntExtra("record_id", 0));
		row(records, 3).performLongClick();
		choose("删除");
		assertEquals("确认要删当前记录吗？", shown());
		press(AlertDialog.BUTTON_POSITIVE);
		// After the older record is deleted, adapter item 2 holds the newer one, and storage keeps
		// exactly one record.
		RecordEntity left = (RecordEntity) records.getAdapter().getItem(2);
		assertEquals(1300000000000L, left.getRecord().getCreateTime());
		assertEquals(1, RecordDataManager.getInstance(list).getRecordsByPatientID(patient).size());
		UserSteps.act(screen, "btnaddcod");
		// The add button opens a new record in NEW mode.
		assertEquals(PatientActivity.EditMode.NEW, UserSteps.nextStarted(1000).getIntExtra("edit_mode", 0));
	}
}
