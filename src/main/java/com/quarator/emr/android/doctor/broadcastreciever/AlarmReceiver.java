/*
 * Turns stored events into alarms, and those alarms into a reminder screen. The daily broadcast
 * runs createReminderForDate, which sets one wake-up alarm per event still ahead. When such an
 * alarm comes back here, EventReminderActivity opens with a "time" extra if some event starts
 * around that time.
 */
package com.quarator.emr.android.doctor.broadcastreciever;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quarator.emr.android.common.dao.entity.EventEntity;
import com.quarator.emr.android.common.data.EventDataManager;
import com.quarator.emr.android.doctor.activity.EventReminderActivity;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AlarmReceiver extends BroadcastReceiver {

	public static final String DAILYTASK_ACTION = "com.quarator.action.DAILYTASK_ACTION";
	public static final String REMINDER_ACTION = "com.quarator.action.REMINDER_ACTION";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals(DAILYTASK_ACTION)) {
			Calendar date = Calendar.getInstance();
			// From 22:00 on, the run targets the next calendar day, so a run at 23:58 sets alarms
			// for tomorrow's events.
			if (date.get(Calendar.HOUR_OF_DAY) > 21)
				date.add(Calendar.DATE, 1);

			createReminderForDate(context, date.getTime());
		} else {
			// REMINDER_ACTION

			long otime = 0;
			// An action of the form prefix/millis carries its own time. The bare REMINDER_ACTION
			// has no slash, so otime stays 0 and the check below uses the current time.
			String[] strarr = action.split("/");
			if (strarr.length == 2) {
				otime = Long.valueOf(strarr[1]);
			}

			// Either way the screen opens only if some event starts around that time, so the old
			// alarm of a moved or deleted to-do opens nothing.
			if (otime > 0 && EventDataManager.getInstance(context).GetEventsStartAround(new Date(otime)).size() > 0) {
				Intent i = new Intent();
				i.setClass(context, EventReminderActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.putExtra("time", otime);
				context.startActivity(i);
			} else if (otime <= 0) {
				EventDataManager edm = EventDataManager.getInstance(context);
				List<EventEntity> events = edm.GetEventsStartAround(new Date());
				if (events.size() > 0) {
					Intent i = new Intent();
					i.setClass(context, EventReminderActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.putExtra("time", new Date().getTime());
					context.startActivity(i);
				}
			}
		}
	}

	public static void createReminderForDate(Context ctx, Date date) {
		// 创建每天的返回提醒任务
		Date now = new Date();
		EventDataManager edm = EventDataManager.getInstance(ctx);
		List<EventEntity> events = edm.GetEventListByDate(date);
		for (int i = 0; i < events.size(); i++) {
			EventEntity ee = events.get(i);
			if (!ee.getEvent().getStartTime().after(now))
				continue;

			Intent intent = new Intent(ctx, AlarmReceiver.class);
			intent.setAction(AlarmReceiver.REMINDER_ACTION);
			// The loop index is the request code, so each event gets its own PendingIntent, and a
			// later run replaces the alarm at the same index.
			PendingIntent pi = PendingIntent.getBroadcast(ctx, i, intent, 0);
			AlarmManager am = (AlarmManager) ctx
					.getSystemService(Context.ALARM_SERVICE);

			// Fires 15 minutes before the start. An event at 10:00 seen at 09:50 would get 09:45,
			// already past, so the alarm fires two seconds from now instead.
			long at = ee.getEvent().getStartTime().getTime() - 1000 * 60 * 15;
			if (at <= now.getTime())
				at = now.getTime() + 2000;

			am.set(AlarmManager.RTC_WAKEUP, at, pi);
		}
	}

}
