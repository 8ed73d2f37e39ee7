/*
 * Shows a reminder screen for events starting around one alarm time, even over the lock screen.
 * The long extra "time" gives that alarm time. loadAlarms fetches the events near it from
 * EventDataManager, lists them through EventListAdapter and, if any exist, picks a ringtone that a
 * separate thread plays. The cancel button just closes the screen. The later button schedules an
 * AlarmReceiver broadcast one minute ahead that carries the same original time, so a repeated
 * reminder still looks up the first alarm's events. Flurry sessions run from onStart to onStop,
 * and button clicks are logged.
 */
package com.quarator.emr.android.doctor.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;

import com.quarator.emr.android.common.dao.entity.EventEntity;
import com.quarator.emr.android.common.data.EventDataManager;
import com.quarator.emr.android.doctor.adapter.EventListAdapter;
import com.quarator.emr.android.doctor.broadcastreciever.AlarmReceiver;
import com.quarator.emr.client.android.R;
import com.flurry.android.FlurryAgent;

import java.util.Date;
import java.util.List;

/**
 * 该类是用来实现用药提醒的界面。
 *
 */
public class EventReminderActivity extends Activity
{
	/**
	 * 取消按钮。
	 */
	private Button mCancel;
	/**
	 * 稍候再说按钮。
	 */
	private Button mLater;
	
	/**
	 * 用药队列。
	 */
	private ListView mlstAlarms;
	
	/**
	 * Events found for the alarm time; they are also the adapter's data.
	 */
	private List<EventEntity> mEvents;
	
	/**
	 * Stays null when no events were found, and the playing thread checks for that.
	 */
	private Ringtone mRing;
	
	/**
	 * 该参数保存的是第一次的闹钟触发时间。
	 */
	private long mOriginalAlarmTime;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Window win = getWindow();
		//锁屏时显示窗口并解锁屏幕
		win.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		//点亮屏幕并保持常亮
		win.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setContentView(R.layout.dialog_reminder);
		
		mOriginalAlarmTime = getIntent().getLongExtra("time", -1);
		
		// 初始化各个控件。
		initControls();
		
		if (mOriginalAlarmTime <= 0)
		{
			finish();
		}
		
		// 加载用药信息。
		loadAlarms(mOriginalAlarmTime);
		
		// The tone plays for 5000 ms on a thread of its own, so the screen answers at once.
		Runnable stopRing = new Runnable()
		{
			
			@Override
			public void run()
			{
				// 没有事件时不会加载铃声
				if (mRing == null)
				{
					return;
				}
				try
				{
					mRing.play();

					// The sleep blocks only this background thread; an interrupt skips stop().
					Thread.sleep(5000);
					
					mRing.stop();
				}
				catch (InterruptedException e)
				{
				}
			}
		};
		new Thread(stopRing).start();
	}
	
	/**
	 * 加载用药信息。
	 */
	private void loadAlarms(long time)
	{
		//这里无需对entities列表为空的时候进行处理，采用定时扫描的方式对事件进行解析处理。
		mEvents = EventDataManager.getInstance(this).GetEventsStartAround(new Date(time));
		EventListAdapter adapter = new EventListAdapter(this, mEvents);
		mlstAlarms.setAdapter(adapter);
		
		//有事件时加载提醒音频。
		if (mEvents.size() > 0)
		{
			// Falls back from the notification sound to the alarm sound to the ringtone, taking
			// the first default URI that is not null.
			Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			if(alert == null)
			{
				//设置使用闹钟铃声作为报警音频。
				alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);// alert is null, using backup
				if(alert == null)
				{
					//设置使用系统默认铃声作为报警音频
					alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
				}
			}
			
			mRing = RingtoneManager.getRingtone(getApplicationContext(), alert);
		}
	}
	
	/**
	 * 初始化各个用药控件。
	 */
	private void initControls()
	{
		//初始化取消按钮事件。
		mCancel = (Button)findViewById(R.id.btncancel);
		mCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				FlurryAgent.logEvent("点击事件取消按钮");
				//取消用药提醒
				finish();
			}
		});
		
		//初始化稍候说按钮事件。
		mLater = (Button)findViewById(R.id.btnlater);
		mLater.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				FlurryAgent.logEvent("点击事件稍候提醒按钮");
				// 一分钟后再提示用户使用药物。
				Intent intent = new Intent(EventReminderActivity.this, AlarmReceiver.class);
				// Putting the time in the action makes the intent differ for each alarm time, so
				// PendingIntent.getBroadcast with request code 0 does not return an existing
				// pending intent made for another time.
				intent.setAction(AlarmReceiver.REMINDER_ACTION + "/" + mOriginalAlarmTime);
				intent.putExtra("oatime", mOriginalAlarmTime);
				Bundle b = new Bundle();
				b.putLong("oatime", mOriginalAlarmTime);
				intent.putExtras(b);
						
				PendingIntent pi = PendingIntent.getBroadcast(EventReminderActivity.this, 0, intent, 0);
		        AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
		        // Now plus 60 * 1000 ms, which is one minute; RTC_WAKEUP wakes the device at that
		        // wall-clock time.
		        long at = (new Date()).getTime() + 60 * 1000;
		        
		        am.set(AlarmManager.RTC_WAKEUP, at, pi);
		        //关闭用药提醒界面
		        finish();
			}
		});
		
		mlstAlarms = (ListView)this.findViewById(R.id.lstdrugs);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Starts an analytics session, paired with onEndSession in onStop.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.logEvent("启动事件提醒");
	}

	@Override
	protected void onStop() {
		super.onStop();
		 FlurryAgent.onEndSession(this);
	}
	

	
}
