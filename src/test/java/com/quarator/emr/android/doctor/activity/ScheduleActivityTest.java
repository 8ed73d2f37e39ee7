/*
 * Robolectric tests cover ScheduleActivity's Caldroid month view with its event list, and
 * EventActivity's to-do checks. schedule() registers and logs in a doctor, taps the schedule tile
 * and builds the screen through an ActivityController; after each to-do change, the tests pause
 * and resume it before reading rows. Public meetings are posted to the server's sim/event endpoint
 * before schedule() runs, so they arrive with the sync it waits for. Row 0 of event_list is the
 * calendar itself, so events start at row 1. laidOut idles the main looper 100 ms so layout and
 * posted work finish before views are read.
 */
package com.quarator.emr.android.doctor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.quarator.emr.android.common.data.EventDataManager;
import com.quarator.emr.android.doctor.TestServer;
import com.quarator.emr.android.doctor.UserSteps;
import com.quarator.emr.client.android.R;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidGridAdapter;
import com.roomorama.caldroid.CalendarHelper;

import hirondelle.date4j.DateTime;

/** The schedule (Caldroid) with public meetings and the doctor's to-dos, and EventActivity's checks. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleActivityTest {
	/**
	 * A new server for each test, so meetings and accounts never carry over.
	 */
	@Rule
	public TestServer server = new TestServer();

	/**
	 * The application context is used for system services and for EventDataManager.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	/** The day so many days from today, as "yyyy-MM-dd". */
	public static String day(int fromToday) {
		// Adds whole 86,400,000 ms days to now; the long literal keeps the product in long. For
		// example, day(1) is this time tomorrow, formatted in the default time zone.
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + fromToday * 86400000L));
	}

	private ActivityController<ScheduleActivity> schedule() throws Exception {
		// Every test that calls schedule() registers the same phone, which works because each test
		// has its own server.
		server.register("13800000001", "abc123");
		Activity home = UserSteps.start(UserSteps.login("13800000001", "abc123"));
		UserSteps.act(home, "home_group_schedule");
		ActivityController<ScheduleActivity> schedule = Robolectric
				.buildActivity(ScheduleActivity.class, UserSteps.nextStarted(1000)).setup();
		UserSteps.nextStarted(1000); // the public events' sync
		return laidOut(schedule);
	}

	private static <T> T laidOut(T t) {
		// A 100 ms idle lets Caldroid lay out its grids and lets posted list updates run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return t;
	}

	private static String row(Activity schedule, int position) {
		ListView list = (ListView) schedule.findViewById(R.id.event_list);
		// getView builds a fresh row for the position, so text can be read even for rows that are
		// not laid out.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.tvcontent)).getText().toString();
	}

	/** Long-presses a row of the day's list and picks an item of the menu. */
	private static void menu(Activity schedule, int position, String item) {
		ListView list = (ListView) schedule.findViewById(R.id.event_list);
		// The position is used as a child index, which holds only while the list is scrolled to
		// the top.
		list.getChildAt(position).performLongClick();
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Items are matched by label. If no label matches, nothing is clicked and only the
		// caller's assertions notice.
		for (int i = 0; i < items.getCount(); i++) {
			if (items.getAdapter().getItem(i).toString().equals(item)) {
				items.performItemClick(null, i, i);
			}
		}
		// The argument is unused; the call only idles the looper so the chosen action takes
		// effect.
		laidOut(null);
	}

	private static CaldroidFragment calendar(Activity schedule) {
		return (CaldroidFragment) ((FragmentActivity) schedule).getSupportFragmentManager().findFragmentById(R.id.calendar1);
	}

	/** Taps the day's cell on the month on show. */
	private static void tap(Activity schedule, Date day) {
		// Caldroid's adapters hold date4j DateTime cells, so the Date is converted to compare with
		// them.
		DateTime cell = CalendarHelper.convertDateToDateTime(day);
		// Caldroid keeps several month grids at once, so every grid with a Caldroid adapter is
		// searched.
		for (GridView grid : grids(schedule.getWindow().getDecorView(), new ArrayList<GridView>())) {
			List<DateTime> days = ((CaldroidGridAdapter) grid.getAdapter()).getDatetimeList();
			// Cell 20 lies in a grid's third week, which always belongs to the grid's own month.
			// Comparing it with the month on show picks the visible grid out of the pages around
			// it.
			if (days.get(20).getMonth() == calendar(schedule).getMonth() && days.contains(cell)) {
				// The cell's index in the date list is used both as the child index and as the
				// position.
				grid.performItemClick(grid.getChildAt(days.indexOf(cell)), days.indexOf(cell), 0);
				laidOut(null);
				return;
			}
		}
		// The day is not on the month on show; a caller must move the calendar there first.
		throw new AssertionError("no cell " + day);
	}

	private static List<GridView> grids(View view, List<GridView> found) {
		// A matching grid is not searched inside, and other views are walked depth-first through
		// their children.
		if (view instanceof GridView && ((GridView) view).getAdapter() instanceof CaldroidGridAdapter) {
			found.add((GridView) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				grids(((ViewGroup) view).getChildAt(i), found);
			}
		}
		return found;
	}

	/** Sets a time field of EventActivity through its picker. */
	public static void time(Activity todo, String field, int hour, int minute) {
		UserSteps.act(todo, field);
		// Tapping the field opens a TimePickerDialog; its positive button writes the time back
		// into the field.
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(hour, minute);
		picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
	}

	private void meeting(String title, String day, String place) throws Exception {
		// A meeting runs from 23:00 for 3,000,000 ms, so it ends at 23:50 on the same day.
		long start = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(day + " 23:00").getTime();
		// The JSON is built by concatenation, so titles and places must not contain quotes or
		// backslashes.
		server.call("POST", "sim/event", "{\"title\":\"" + title + "\",\"eventDate\":\"" + day + "\",\"endDate\":\"" + day
				+ "\",\"startTime\":" + start + ",\"endTime\":" + (start + 3000000) + ",\"location\":\"" + place + "\"}");
	}

	@Test
	public void publicMeetingsAreSyncedMarkedListedByDayAndReadOnly() throws Exception {
		meeting("心血管年会", day(0), "北京");
		meeting("高血压论坛", day(1), "上海");
		Activity schedule = schedule().get();
		// Each meeting day gets a background mark, so two different days give two entries.
		assertEquals(2, calendar(schedule).getBackgroundForDateTimeMap().size());
		ListView list = (ListView) schedule.findViewById(R.id.event_list);
		assertEquals(2, list.getCount()); // the calendar, then today's meeting
		assertEquals("心血管年会", row(schedule, 1));

		// Tomorrow's cell is tapped; the list then shows tomorrow's meeting.
		tap(schedule, new Date(System.currentTimeMillis() + 86400000L));
		assertEquals("高血压论坛", row(schedule, 1));
		// The add button shows on this upcoming day; on the day of last month checked further down
		// it is gone.
		assertEquals(View.VISIBLE, schedule.findViewById(R.id.btnaddpatient).getVisibility());
		// Deleting a public meeting is refused with a toast.
		menu(schedule, 1, "删除");
		assertEquals("公共事件不能删除！", ShadowToast.getTextOfLatestToast());
		list.performItemClick(list.getChildAt(1), 1, 0);
		Activity meeting = UserSteps.start(UserSteps.nextStarted(1000));
		assertEquals("上海", ((TextView) meeting.findViewById(R.id.tvv2)).getText().toString());
		// A public meeting opens with its fields disabled.
		assertFalse(meeting.findViewById(R.id.etv1).isEnabled());

		// The left arrow moves the calendar back a month, so tap then searches last month's grids.
		calendar(schedule).getLeftArrowButton().performClick();
		Calendar lastMonth = Calendar.getInstance();
		lastMonth.add(Calendar.MONTH, -1);
		lastMonth.set(Calendar.DAY_OF_MONTH, 15);
		tap(schedule, lastMonth.getTime());
		// The 15th of last month has no events, so only the calendar row remains.
		assertEquals(1, list.getCount());
		assertEquals(View.GONE, schedule.findViewById(R.id.btnaddpatient).getVisibility());
	}

	@Test
	public void theCalendarHeaderOffersNoEventMenu() throws Exception {
		// Accessibility is turned on so the accessibility long click reaches the list row.
		shadowOf((AccessibilityManager) app.getSystemService(Context.ACCESSIBILITY_SERVICE)).setEnabled(true);
		Activity schedule = schedule().get();
		// The latest dialog is kept to prove that the long press on row 0 opens no menu.
		Dialog shown = ShadowDialog.getLatestDialog();
		// a screen reader's long press on the calendar, the list's row 0
		((ListView) schedule.findViewById(R.id.event_list)).getChildAt(0)
				.performAccessibilityAction(AccessibilityNodeInfo.ACTION_LONG_CLICK, null);
		assertSame(shown, ShadowDialog.getLatestDialog());
	}

	@Test
	public void aToDoIsAddedWithItsAlarmThenEditedAndDeleted() throws Exception {
		ActivityController<ScheduleActivity> schedule = schedule();
		UserSteps.act(schedule.get(), "btnaddpatient");
		Activity todo = UserSteps.start(UserSteps.nextStarted(1000));
		// A title and a time span are set; btnback saves the to-do and closes the screen.
		UserSteps.act(todo, "etv1=查房");
		time(todo, "tvstarttime", 23, 40);
		time(todo, "tvendtime", 23, 50);
		UserSteps.act(todo, "btnback");
		assertTrue(todo.isFinishing());
		// The list reloads its events when the schedule screen resumes.
		laidOut(schedule.pause().resume());
		// Rows show the start time in brackets before the title.
		assertEquals("（23:40）查房", row(schedule.get(), 1));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Saving a to-do sets an alarm at its start time today.
		long start = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(day(0) + " 23:40").getTime();
		assertEquals(start, alarms.peekNextScheduledAlarm().getTriggerAtMs());

		// The menu's edit item opens the to-do; changing only its title keeps the start time.
		menu(schedule.get(), 1, "修改");
		Activity edit = UserSteps.start(UserSteps.nextStarted(1000));
		UserSteps.act(edit, "etv1=查房（三病区）");
		UserSteps.act(edit, "btnback");
		laidOut(schedule.pause().resume());
		assertEquals("（23:40）查房（三病区）", row(schedule.get(), 1));

		ListView list = (ListView) schedule.get().findViewById(R.id.event_list);
		list.performItemClick(list.getChildAt(1), 1, 0); // opened, 编辑, changed, the phone turned, back
		// The screen is built through a controller so that recreate can rebuild it the way a
		// rotation would.
		ActivityController<EventActivity> open = Robolectric.buildActivity(EventActivity.class, UserSteps.nextStarted(1000)).setup();
		UserSteps.act(open.get(), "btnedittodo");
		UserSteps.act(open.get(), "etv1=查房（五病区）");
		time(open.get(), "tvstarttime", 23, 45);
		// The title and time changed before recreate must survive it and be saved on back.
		UserSteps.act(open.recreate().get(), "btnback");
		laidOut(schedule.pause().resume());
		assertEquals("（23:45）查房（五病区）", row(schedule.get(), 1));

		menu(schedule.get(), 1, "删除");
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确认要删当前事件吗？", shadowOf(ask).getMessage());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		laidOut(null);
		// After deletion only the calendar row is left, and the local store holds no events.
		assertEquals(1, ((ListView) schedule.get().findViewById(R.id.event_list)).getCount());
		assertTrue(EventDataManager.getInstance(app).GetEventList().isEmpty());
	}

	@Test
	public void aToDoNeedsATitleForItsDetailsAndAStartNotAfterItsEnd() throws Exception {
		// A new to-do for tomorrow, opened directly without the schedule screen.
		Intent intent = new Intent(app, EventActivity.class).putExtra("edit_mode", EventActivity.EditMode.NEW)
				.putExtra("selectdate", day(1));
		Activity todo = UserSteps.start(intent);
		// Only a detail field is filled, so back is refused because the title is empty.
		UserSteps.act(todo, "etv8=带上病历");
		UserSteps.act(todo, "btnback");
		assertEquals("事项名称不能为空", ShadowToast.getTextOfLatestToast());
		UserSteps.act(todo, "etv1=会诊");
		time(todo, "tvstarttime", 10, 0);
		// A 10:00 start after a 9:00 end is refused, and the screen stays open.
		time(todo, "tvendtime", 9, 0);
		UserSteps.act(todo, "btnback");
		assertEquals("开始时间不能晚于结束时间", ShadowToast.getTextOfLatestToast());
		assertFalse(todo.isFinishing());
		assertTrue(EventDataManager.getInstance(app).GetEventList().isEmpty());

		// A fresh screen with nothing typed closes on back and saves nothing.
		Activity untouched = UserSteps.start(intent);
		UserSteps.act(untouched, "btnback");
		assertTrue(untouched.isFinishing());
		assertTrue(EventDataManager.getInstance(app).GetEventList().isEmpty());
	}
}
