/*
 * Robolectric tests of AlarmReceiver and EventReminderActivity, read through the shadow
 * AlarmManager. Events are either stored straight into EventDataManager by event or made on
 * EventActivity's screen. The tests then read the alarms that were set, fire them by hand, and
 * check the intent and reminder screen that follow. Times come from at, which combines a day
 * string from ScheduleActivityTest.day with a clock time. Reminder broadcasts carry their time in
 * the action as REMINDER_ACTION, a slash and the time in ms.
 */
package com.quarator.emr.android.doctor.broadcastreciever;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.quarator.emr.android.doctor.activity.ScheduleActivityTest.day;
import static com.quarator.emr.android.doctor.activity.ScheduleActivityTest.time;
import static org.robolectric.Shadows.shadowOf;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.quarator.emr.android.common.data.EventDataManager;
import com.quarator.emr.android.common.data.State;
import com.quarator.emr.android.common.entity.CalendarEvent;
import com.quarator.emr.android.doctor.UserSteps;
import com.quarator.emr.android.doctor.activity.EventActivity;
import com.quarator.emr.android.doctor.activity.EventReminderActivity;
import com.quarator.emr.client.android.R;

/** Event alarms: a to-do's own, the boot-time daily one, and the reminder screen they open. */
@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * The shadow records every alarm the app sets, so tests can read trigger times and fire alarms
	 * without waiting.
	 */
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

	private static long at(String day, String time) throws Exception {
		// Parses "yyyy-MM-dd" plus "HH:mm" in the default time zone to epoch ms; at(day(1),
		// "09:00") is 09:00 on that day.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(day + " " + time).getTime();
	}

	private void event(String title, long start) {
		CalendarEvent e = new CalendarEvent();
		e.setTitle(title);
		e.setCategoryId(30);
		String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date(start));
		e.setEventDate(day);
		// An event starts and ends on the same day; its end is 30 minutes (1800000 ms) after its
		// start.
		e.setEndDate(day);
		e.setStartTime(new Timestamp(start));
		e.setEndTime(new Timestamp(start + 1800000));
		// Stored with state CREATED through EventDataManager, bypassing the to-do screen.
		EventDataManager.getInstance(app).AddEvent(e, State.CREATED);
	}

	private List<Long> times(String action) {
		List<Long> times = new ArrayList<Long>();
		for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
			// The action must match exactly, so an action with a "/time" suffix is not counted.
			if (shadowOf(a.operation).getSavedIntent().getAction().equals(action)) {
				times.add(a.getTriggerAtMs());
			}
		}
		// Sorted so the result can be compared in order with an expected list.
		Collections.sort(times);
		return times;
	}

	private static List<String> shown(Activity reminder) {
		ListView list = (ListView) reminder.findViewById(R.id.lstdrugs);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			// Each row comes straight from the adapter with no convert view, so every row is read
			// whether or not the list has laid it out.
			rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tvcontent)).getText().toString());
		}
		return rows;
	}

	@Test
	public void aToDosAlarmOpensItsReminderWhichSnoozesForAMinute() throws Exception {
		Activity todo = UserSteps.start(new Intent(app, EventActivity.class)
				.putExtra("edit_mode", EventActivity.EditMode.NEW).putExtra("selectdate", day(1)));
		UserSteps.act(todo, "etv1=查房");
		time(todo, "tvstarttime", 9, 0);
		time(todo, "tvendtime", 9, 30);
		// Leaving with btnback saves the to-do, as the alarm at its start time shows.
		UserSteps.act(todo, "btnback");
		// peekNextScheduledAlarm gives the earliest alarm, so with this 15:00 event present it
		// must still be the to-do's 09:00 one.
		event("手术", at(day(1), "15:00"));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(at(day(1), "09:00"), alarm.getTriggerAtMs());

		alarms.fireAlarm(alarm);
		Intent opened = UserSteps.nextStarted(1000);
		// The opened intent carries the to-do's start time, in ms, as "time".
		assertEquals(at(day(1), "09:00"), opened.getLongExtra("time", 0));
		Uri tone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION); // a tone to ring
		// Registers a 1000 ms entry with no preparation delay for the default notification tone,
		// so the shadow player can prepare and play it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tone), new ShadowMediaPlayer.MediaInfo(1000, 0));
		long opening = System.currentTimeMillis();
		Activity reminder = UserSteps.start(opened);
		assertTrue(System.currentTimeMillis() - opening < 5000); // opens while the 5 s tone rings
		// Rows read as the start time in full-width brackets followed by the title.
		assertEquals(Collections.singletonList("（09:00）查房"), shown(reminder));
		long now = System.currentTimeMillis();
		UserSteps.act(reminder, "btnlater");
		alarm = alarms.peekNextScheduledAlarm();
		// btnlater sets an alarm 60000 ms after the press, allowing 2000 ms either way for the
		// time the press takes.
		assertEquals(now + 60000, alarm.getTriggerAtMs(), 2000);
		alarms.fireAlarm(alarm);
		// The snoozed alarm still carries the original 09:00 time.
		assertEquals(at(day(1), "09:00"), UserSteps.nextStarted(1000).getLongExtra("time", 0));
	}

	@Test
	public void aReminderShowsTheEventsStartingFromAMinuteBeforeItsTimeToSixteenAfter() throws Exception {
		long t = at(day(1), "10:00");
		event("早", t - 120000);
		event("准时", t);
		event("一刻钟后", t + 15 * 60000);
		event("晚", t + 17 * 60000);
		app.sendBroadcast(new Intent(app, AlarmReceiver.class).setAction(AlarmReceiver.REMINDER_ACTION + "/" + t));
		Activity reminder = UserSteps.start(UserSteps.nextStarted(1000));
		// The window runs from 09:59 to 10:16. 早 at 09:58 is two minutes early and 晚 at 10:17 is
		// 17 minutes late, so only 准时 and 一刻钟后 are listed, with 准时 first.
		assertEquals(2, shown(reminder).size());
		assertEquals("（10:00）准时", shown(reminder).get(0));
		// the old alarm of a to-do moved or deleted since finds no event and opens nothing
		app.sendBroadcast(new Intent(app, AlarmReceiver.class).setAction(AlarmReceiver.REMINDER_ACTION + "/" + (t + 3600000)));
		// Here null means no reminder screen was opened.
		assertNull(UserSteps.nextStarted(300));

		// without a time, the screen opens only for an event starting around now
		app.sendBroadcast(new Intent(app, AlarmReceiver.class).setAction(AlarmReceiver.REMINDER_ACTION));
		assertNull(UserSteps.nextStarted(300));
		// An event 10 minutes (600000 ms) from now counts as around now.
		event("会诊", System.currentTimeMillis() + 600000);
		app.sendBroadcast(new Intent(app, AlarmReceiver.class).setAction(AlarmReceiver.REMINDER_ACTION));
		assertEquals(EventReminderActivity.class.getName(), UserSteps.nextStarted(1000).getComponent().getClassName());
	}

	@Test
	public void bootSetsTheDailyAlarmWhichSetsAReminderAQuarterBeforeEachComingEventOfItsDay() throws Exception {
		event("今晚查房", at(day(0), "23:50"));
		event("今晚值班", at(day(0), "23:59"));
		event("早会", at(day(1), "09:00"));
		event("讲座", at(day(1), "14:00"));
		// Limiting the boot broadcast to the app's package lets AlarmReceiver receive it through
		// its manifest filter.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
		// The result is ignored; the call only gives the broadcast time to be handled.
		UserSteps.nextStarted(300);
		ShadowAlarmManager.ScheduledAlarm daily = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmReceiver.DAILYTASK_ACTION, shadowOf(daily.operation).getSavedIntent().getAction());
		// The daily alarm is set for 23:58 today and repeats every 86400000 ms, which is 24 hours.
		assertEquals(at(day(0), "23:58"), daily.getTriggerAtMs());
		assertEquals(24 * 3600000L, daily.getIntervalMs());

		// Hour 22 or 23 counts as late.
		boolean late = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) > 21; // then it sets tomorrow's
		alarms.fireAlarm(daily);
		UserSteps.nextStarted(300);
		List<Long> expected = new ArrayList<Long>();
		// Each reminder is 15 minutes before its event: 09:00 gives 08:45 and 14:00 gives 13:45;
		// 23:50 gives 23:35 and 23:59 gives 23:44.
		if (late) {
			expected.add(at(day(1), "08:45"));
			expected.add(at(day(1), "13:45"));
		} else {
			expected.add(at(day(0), "23:35"));
			expected.add(at(day(0), "23:44"));
		}
		assertEquals(expected, times(AlarmReceiver.REMINDER_ACTION));
	}
}
