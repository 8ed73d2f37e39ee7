/*
 * Hands AlarmManager one repeating wake-up PendingIntent for AlarmReceiver, using request code 0
 * and the same intent each time, so a repeat call replaces the alarm rather than stacking copies.
 */
package com.quarator.emr.android.doctor.broadcastreciever;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.quarator.emr.android.common.util.Utils;

import java.util.Date;

/**
 * Schedules the daily broadcast that sets the event reminders (AlarmReceiver.DAILYTASK_ACTION) to
 * repeat every 24 hours (86400000 ms).
 */
public class BootReciever extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {

			Intent reminderIntent = new Intent(context, AlarmReceiver.class);
			reminderIntent.setAction(AlarmReceiver.DAILYTASK_ACTION);
			PendingIntent pi = PendingIntent.getBroadcast(context, 0,
					reminderIntent, 0);

			AlarmManager am = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			// 设置一个每天23:58触发的重复闹钟
			long at = Utils.ConvertDatetimeLong(Utils.ConvertDateToString(
					new Date().getTime(), "yyyy/MM/dd")
					+ " 23:58", "yyyy/MM/dd HH:mm");
			// Today's date is joined with the clock time and parsed back to millis. Once that
			// moment has passed, the first broadcast fires at once.
			am.setRepeating(AlarmManager.RTC_WAKEUP, at, AlarmManager.INTERVAL_DAY,
					pi);
		} catch (Exception e) {
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
		}

	}
}
