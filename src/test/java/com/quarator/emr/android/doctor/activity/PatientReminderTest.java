/*
 * Robolectric tests drive the doctor's reminder screens for one patient through UserSteps against
 * a per-test TestServer, then read back through RestClient what reached the server. The helpers
 * wrap recurring UI steps. newReminder opens the edit screen from the list. done presses done and
 * hands the edit screen's result back to the list; the two activities are started separately, so
 * nothing delivers that result on its own. press confirms a dialog and drains the main looper so
 * its listeners run before the next assertion. tasks maps the card's local patient id to the
 * server id and fetches the notification tasks addressed to "public" plus that id.
 */
package com.quarator.emr.android.doctor.activity;

import static com.quarator.emr.android.doctor.activity.AttendedPatientTest.card;
import static com.quarator.emr.android.doctor.activity.AttendedPatientTest.remindMenu;
import static com.quarator.emr.android.doctor.activity.AttendedPatientTest.text;
import static com.quarator.emr.android.doctor.activity.AttendedPatientTest.view;
import static com.quarator.emr.android.doctor.activity.AttendedPatientTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TimePicker;

import com.quarator.emr.android.common.data.PatientDataManager;
import com.quarator.emr.android.common.entity.NotificationTask;
import com.quarator.emr.android.common.entity.Prescription;
import com.quarator.emr.android.common.rest.RestClient;
import com.quarator.emr.android.doctor.TestServer;
import com.quarator.emr.android.doctor.UserSteps;

/** E1-E4: reminders a doctor sends to a followed patient. */
@RunWith(RobolectricTestRunner.class)
public class PatientReminderTest {
	/**
	 * JUnit builds a new test instance for every test method, so each test gets its own server and
	 * starts with no reminders.
	 */
	@Rule
	public TestServer server = new TestServer();

	private static List<?> tasks(Activity card) {
		// The local id comes from the card's "patient_id" extra, or 0 if the extra is missing, and
		// is translated to the id the server knows.
		long id = PatientDataManager.getInstance(card).GetServerPatientIdById(card.getIntent().getIntExtra("patient_id", 0));
		// Passes 0 and 50 as paging arguments; the history test stays well under 50 tasks. The
		// tests read index 0 as the most recently created task.
		return RestClient.getNotificationTaskList("public" + id, 0, 50).getRestList();
	}

	/** On the list: adds a reminder whose drug is searched with query and picked, or typed when pick < 0. */
	private static Activity newReminder(Activity list, String query, int pick) throws Exception {
		// Tapping the add button on the list starts the edit screen; the started intent is then
		// taken and launched here.
		UserSteps.act(list, "btnaddreminder");
		Activity edit = UserSteps.start(UserSteps.nextStarted(1000));
		// An empty query clears the name field; any other text filters the dictionary list
		// "lstdrugs".
		UserSteps.act(edit, "etmedname=" + query);
		// With pick below 0 the typed text stays as a free drug name, as with 维生素C, which has no
		// dictionary entry and so no leaflet.
		if (pick >= 0) {
			((ListView) view(edit, "lstdrugs")).performItemClick(null, pick, 0);
		}
		return edit;
	}

	private static void done(Activity list, Activity edit) {
		UserSteps.act(edit, "btndone");
		// The edit screen's own intent is reused as the request intent, so the list receives the
		// result code and data that btndone set.
		shadowOf(list).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
	}

	private static void press(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Without idling, the dialog's click handler and anything it posts would still be queued
		// when the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private static void contextMenu(ListView list, int position, int item) {
		// showContextMenuForChild needs a child view, so the adapter position is turned into a
		// child index. For example, position 1 with first visible position 0 is child 1. The
		// assertion fails if no menu opens.
		assertTrue(list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition())));
		// The context menu is shown as an alert dialog, so the item is picked by its index there.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	private static void pickDate(Activity visit, Calendar day) {
		UserSteps.act(visit, "tv_visit_date");
		// Tapping the date label opens a DatePickerDialog, which is then the latest dialog.
		DatePickerDialog picker = (DatePickerDialog) ShadowAlertDialog.getLatestDialog();
		// Calendar.MONTH counts from 0, the same as updateDate, so no offset is needed.
		picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		press(picker);
	}

	private static String chinese(Calendar day) {
		// Uses the same pattern as the visit screen's date label, so both sides can be compared as
		// text.
		return new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA).format(day.getTime());
	}

	@Test
	public void medicationReminderTakesDrugsFromTheDictionaryAndIsSent() throws Exception {
		Activity card = card(server);
		Activity list = UserSteps.start(remindMenu(card, "btn_send_drugs_remind"));
		UserSteps.act(list, "btn_send_minder");
		// Sending with no reminders on the list is refused with a toast.
		assertEquals("请添加用药提醒", toast());

		// Empty query and no pick, so done is refused because the drug name is blank.
		Activity edit = newReminder(list, "", -1);
		UserSteps.act(edit, "btndone");
		assertEquals("请输入药品名称", toast());
		UserSteps.act(edit, "etmedname=阿司");
		// The prefix matches exactly one dictionary drug; picking it fills in the full name and
		// strength.
		assertEquals(1, ((ListView) view(edit, "lstdrugs")).getAdapter().getCount());
		((ListView) view(edit, "lstdrugs")).performItemClick(null, 0, 0);
		assertEquals("阿司匹林肠溶片100mg", text(edit, "etmedname"));
		// The increment buttons are pressed once each, and unit item 2 is chosen. The message
		// checked at the end of the test shows the resulting count, dose and unit.
		UserSteps.act(edit, "btninc1");
		UserSteps.act(edit, "btninc2");
		UserSteps.act(edit, "tvunit");
		AlertDialog units = ShadowAlertDialog.getLatestAlertDialog();
		// clickOnItem only selects the unit; press confirms it and closes the dialog.
		shadowOf(units).clickOnItem(2);
		press(units);
		UserSteps.act(edit, "rlschedule2");
		AlertDialog time = ShadowAlertDialog.getLatestAlertDialog();
		// The second schedule slot is set to 20:05. The first slot keeps its 08:00, which the sent
		// message also lists.
		UserSteps.find(time.getWindow().getDecorView(), TimePicker.class).setCurrentHour(20);
		UserSteps.find(time.getWindow().getDecorView(), TimePicker.class).setCurrentMinute(5);
		press(time);
		assertEquals("20:05", text(edit, "tvschedule2"));

		UserSteps.act(edit, "tvdesc"); // E4: the leaflet of the shipped drug dictionary
		Activity leaflet = UserSteps.start(UserSteps.nextStarted(1000));
		assertEquals("阿司匹林肠溶片", text(leaflet, "tvtitle"));
		assertEquals("抗血小板药", text(leaflet, "tvcategory"));
		// The first reminder now sits on the list, so its drug counts as already chosen for later
		// edit screens.
		done(list, edit);

		// The same dictionary drug again is refused as a duplicate, and the screen stays open.
		edit = newReminder(list, "阿司", 0);
		UserSteps.act(edit, "btndone");
		assertEquals("该药品已选择，请重新输入药品", toast());
		assertTrue(!edit.isFinishing());
		// The ids passed in "selectedDrugsId" are joined with ";". A different drug beside them is
		// accepted and the screen finishes.
		Activity other = UserSteps.start(new Intent(list, MedicationReminderEditActivity.class) // drug 2 beside a listed 12
				.putExtra("edit_mode", MedicationReminderEditActivity.EditMode.NEW).putExtra("selectedDrugsId", "12;"));
		UserSteps.act(other, "etmedname=二甲");
		((ListView) view(other, "lstdrugs")).performItemClick(null, 0, 0);
		UserSteps.act(other, "btndone");
		assertTrue(other.isFinishing());
		// The still-open screen switches to a typed drug outside the dictionary, so asking for its
		// leaflet gives a toast instead of a screen.
		UserSteps.act(edit, "etmedname=维生素C");
		UserSteps.act(edit, "tvdesc");
		assertEquals("该药品没有说明书", toast());
		done(list, edit);

		UserSteps.act(list, "btn_send_minder");
		UserSteps.nextStarted(2000);
		assertEquals("用药提醒发送成功", toast());
		assertTrue(list.isFinishing());
		// Both reminders go out as one task: in the order they were added, each with daily count,
		// dose, unit and times.
		assertEquals("您的医生提醒您：阿司匹林肠溶片100mg 每日2次，每次1.5袋（08:00、20:05）；维生素C 每日1次，每次1片（08:00）；",
				((NotificationTask) tasks(card).get(0)).getContent());
	}

	@Test
	public void reminderEntriesAreEditedAndDeletedOnTheListAndBackAsksFirst() throws Exception {
		Activity list = UserSteps.start(remindMenu(card(server), "btn_send_drugs_remind"));
		// One dictionary drug becomes row 0 of the list.
		done(list, newReminder(list, "氨氯", 0));
		ListView rows = (ListView) view(list, "lstreminder");

		Activity edit = newReminder(list, "卡托", -1);
		// Back is sent as a key down and up pair. Because a name was typed, the screen asks
		// whether to save instead of closing.
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals("是否要保存您所作的修改？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(!edit.isFinishing());
		// The positive button leaves without saving, so the edit screen finishes and the list is
		// unchanged.
		press(ShadowAlertDialog.getLatestAlertDialog()); // 不保存返回
		assertTrue(edit.isFinishing());

		contextMenu(rows, 0, 0); // 编辑, then another drug
		Intent change = UserSteps.nextStarted(1000);
		// Editing row 0 passes that row's drug id in the same ";"-terminated form the duplicate
		// check reads.
		assertEquals("1;", change.getStringExtra("selectedDrugsId"));
		edit = UserSteps.start(change);
		UserSteps.act(edit, "etmedname=卡托");
		((ListView) view(edit, "lstdrugs")).performItemClick(null, 0, 0);
		done(list, edit);
		// The edit replaces row 0 instead of adding a row.
		assertEquals("卡托普利片25mg", ((Prescription) rows.getAdapter().getItem(0)).getDrugName());

		contextMenu(rows, 0, 1); // 删除
		assertEquals("确认要删除此记录吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		press(ShadowAlertDialog.getLatestAlertDialog());
		// Deleting the only row shows the empty-list hint.
		assertEquals(View.VISIBLE, view(list, "rl_empty_data_hint").getVisibility());
	}

	@Test
	public void visitReminderRefusesPastDatesAndIsSent() throws Exception {
		Activity card = card(server);
		Activity visit = UserSteps.start(remindMenu(card, "btn_send_visit_remind"));
		// The date label starts one month ahead of today.
		Calendar day = Calendar.getInstance();
		day.add(Calendar.MONTH, 1);
		assertEquals(chinese(day), text(visit, "tv_visit_date"));

		day = Calendar.getInstance();
		// Yesterday is picked, and sending is refused with the screen kept open.
		day.add(Calendar.DATE, -1);
		pickDate(visit, day);
		UserSteps.act(visit, "btn_send_reminder");
		assertEquals("随访或复诊时间不能小于今天", toast());
		assertTrue(!visit.isFinishing());

		day.add(Calendar.DATE, 1); // today is allowed
		pickDate(visit, day);
		// Choosing the re-exam tab unchecks the visit tab, so only one type is sent.
		UserSteps.act(visit, "tab_afternoon");
		UserSteps.act(visit, "tab_re_exam");
		assertTrue(!((CheckBox) view(visit, "tab_visit")).isChecked());
		UserSteps.act(visit, "btn_send_reminder");
		UserSteps.nextStarted(2000);
		assertEquals("提醒发送成功", toast());
		assertTrue(visit.isFinishing());
		NotificationTask sent = (NotificationTask) tasks(card).get(0);
		assertEquals("TYPE_RE_EXAM", sent.getType());
		// An afternoon slot is stored with hour 12 on the chosen day, which here is today.
		assertEquals(chinese(day) + " 12", new SimpleDateFormat("yyyy年MM月dd日 HH", Locale.CHINA).format(sent.getEndTime()));
		assertTrue(sent.getContent().endsWith("下午到医院复查。"));
	}

	@Test
	public void historyPagesCancelsAndEditsReminders() throws Exception {
		Activity card = card(server);
		long id = PatientDataManager.getInstance(card).GetServerPatientIdById(card.getIntent().getIntExtra("patient_id", 0));
		// Twenty-one tasks with end times from 1 to 21 days ahead are created: one more than the
		// history shows on its first page.
		for (int i = 0; i < 21; i++) { // sent earlier: 21 follow-up reminders, the newest first
			NotificationTask t = new NotificationTask();
			t.setTo("public" + id);
			t.setType("TYPE_FOLLOW_UP");
			t.setEndTime(System.currentTimeMillis() + (i + 1) * 24 * 3600 * 1000L);
			assertTrue(RestClient.createNotificationTask(t).getResult());
		}
		// The accessibility manager is turned on so that an accessibility long click is delivered
		// to the footer view.
		shadowOf((AccessibilityManager) card.getSystemService(Context.ACCESSIBILITY_SERVICE)).setEnabled(true);
		final Activity history = UserSteps.start(remindMenu(card, "btn_view_reminder_history"));
		final ListView rows = (ListView) view(history, "list_reminder");
		waitFor(() -> rows.getAdapter().getCount() == 22); // the pull header, 20 reminders, "more"
		assertEquals(View.VISIBLE, view(history, "list_footview").getVisibility());
		// The latest dialog is kept so the test can prove that no new one appears.
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		rows.setSelection(rows.getCount() - 1); // scrolled to the end, where a screen reader long-presses "more"
		shadowOf(Looper.getMainLooper()).idle();
		view(history, "list_footview").performAccessibilityAction(AccessibilityNodeInfo.ACTION_LONG_CLICK, null);
		assertSame(shown, ShadowAlertDialog.getLatestAlertDialog()); // "more" is no reminder: no menu
		// Tapping "more" loads the remaining reminder. The footer then hides, because nothing is
		// left to load.
		UserSteps.act(history, "list_footview");
		waitFor(() -> rows.getAdapter().getCount() == 23);
		assertEquals(View.GONE, view(history, "list_footview").getVisibility());

		// Position 1 is the first reminder after the pull header, and menu item 0 cancels it.
		contextMenu(rows, 1, 0); // 撤销提醒 on the newest
		waitFor(() -> "提醒取消成功".equals(toast()));
		assertEquals("CANCELLED", ((NotificationTask) tasks(card).get(0)).getState());
		// The cancelled reminder leaves the list, so the count drops back by one.
		waitFor(() -> rows.getAdapter().getCount() == 22);
		assertTrue(!rows.showContextMenuForChild(rows.getChildAt(1 - rows.getFirstVisiblePosition()))); // nothing more to do

		rows.performItemClick(rows.getChildAt(2), 2, 0); // edit the next one: a visit reminder
		Intent edit = UserSteps.nextStarted(1000);
		// The history hands the old task to the visit screen as a parcelable extra, and its end
		// time prefills the date label.
		NotificationTask old = edit.getParcelableExtra("notification_task");
		Activity visit = UserSteps.start(edit);
		assertEquals(new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA).format(old.getEndTime()), text(visit, "tv_visit_date"));
		UserSteps.act(visit, "btn_send_reminder");
		UserSteps.nextStarted(2000);
		// The visit screen's result is delivered to the history by hand, which makes it reload.
		shadowOf(history).receiveResult(edit, shadowOf(visit).getResultCode(), shadowOf(visit).getResultIntent());
		waitFor(() -> rows.getAdapter().getCount() == 22);
		List<?> now = tasks(card);
		// The edited reminder comes back as a new active task at index 0, and the old one is left
		// cancelled at index 2.
		assertEquals("ACTIVE", ((NotificationTask) now.get(0)).getState());
		assertEquals("CANCELLED", ((NotificationTask) now.get(2)).getState()); // the one edited

		// With no active network, opening the history shows the network settings dialog instead of
		// loading.
		shadowOf((ConnectivityManager) card.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		UserSteps.start(new Intent(card, ReminderHistoryActivity.class).putExtra("patient_id", 1));
		assertEquals("网络设置", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}
}
