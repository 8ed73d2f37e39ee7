package com.quarator.emr.android.doctor.activity;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.baidu.android.pushservice.CustomPushNotificationBuilder;
import com.baidu.android.pushservice.PushConstants;
import com.baidu.android.pushservice.PushManager;
import com.quarator.emr.android.common.dao.entity.BaseDataEntity;
import com.quarator.emr.android.common.dao.entity.DoctorPatientEntity;
import com.quarator.emr.android.common.dao.entity.PatientEntity;
import com.quarator.emr.android.common.data.ConfigurationManager;
import com.quarator.emr.android.common.data.DoctorPatientDataManager;
import com.quarator.emr.android.common.data.PatientDataManager;
import com.quarator.emr.android.common.data.SessionManager;
import com.quarator.emr.android.common.data.UserDataManager;
import com.quarator.emr.android.common.data.sync.SyncManager;
import com.quarator.emr.android.common.entity.AppVersion;
import com.quarator.emr.android.common.entity.BaseEntity;
import com.quarator.emr.android.common.entity.PatientFull;
import com.quarator.emr.android.common.entity.SlideItem;
import com.quarator.emr.android.common.entity.User;
import com.quarator.emr.android.common.entity.UserAuditResult;
import com.quarator.emr.android.common.rest.RestClient;
import com.quarator.emr.android.common.rest.RestResult;
import com.quarator.emr.android.common.util.NetworkHelper;
import com.quarator.emr.android.common.util.Utils;
import com.quarator.emr.android.doctor.adapter.SlideAdapter;
import com.quarator.emr.android.doctor.common.BaseActivity;
import com.quarator.emr.android.doctor.common.BykApplication;
import com.quarator.emr.android.doctor.common.Constants;
import com.quarator.emr.android.doctor.service.MessageService;
import com.quarator.emr.client.android.R;
import com.easemob.EMConnectionListener;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.util.EMLog;
import com.easemob.util.NetUtils;

import java.util.ArrayList;
import java.util.List;

public class HomeActivity extends BaseActivity
{
	private ViewPager mSlidePager;
	private ImageView mIndicator;
	private SlideAdapter mAdapter;
	
	private RelativeLayout mGroupMyPatient;
	private RelativeLayout mGroupSchedule;
	private RelativeLayout mGroupKB;
	private RelativeLayout mGroupTypicalCase;
	private RelativeLayout mGroupNotice;
	private RelativeLayout mGroupPCenter;
	private ImageView mUserCenterMarkImage;
	private ImageView mMyPatientIndicator;
	private ImageView mNoticeIndicator;
	
	private long mLastSyncTime = 0;
	private int mSyncTotalCount =  0;
	private int mSyncSuccessCount =  0;
	private List<BaseEntity> mDownSyncData = null;
	private List<BaseDataEntity> mUpSyncData = null;
	
	private ProgressDialog progressDialog = null;
	
	private int mUserAuditState;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		initControls();
		
		// get latest app version info
		if (NetworkHelper.isNetworkConnected(this.getApplicationContext()))
		{
			new GetLastVersionTask().execute();
			new getUserProfileTask().execute();	
			new getUserAuditStateTask().execute();
			
			MessageService messageService = new MessageService(this);
			messageService.handleFollowChangedCommand();
			
			// start sync if necessary
			new GetSyncDataTask().execute();
		}
		else
		{
			showUpdateUserProfileDialog();
		}
		
		// 注册一个接收消息的BroadcastReceiver
		msgReceiver = new NewMessageBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter(
				EMChatManager.getInstance().getNewMessageBroadcastAction());
		intentFilter.setPriority(13);
		registerReceiver(msgReceiver, intentFilter);

		// 注册一个ack回执消息的BroadcastReceiver
		IntentFilter ackMessageIntentFilter = new IntentFilter(EMChatManager
				.getInstance().getAckMessageBroadcastAction());
		ackMessageIntentFilter.setPriority(3);
		registerReceiver(ackMessageReceiver, ackMessageIntentFilter);

		// 注册一个离线消息的BroadcastReceiver
		IntentFilter offlineMessageIntentFilter = new IntentFilter(
				EMChatManager.getInstance()
						.getOfflineMessageBroadcastAction());
		registerReceiver(offlineMessageReceiver, offlineMessageIntentFilter);

		// 注册一个监听连接状态的listener
		connectionListener = new MyConnectionListener();
		EMChatManager.getInstance().addConnectionListener(connectionListener);

		EMChat.getInstance().setAppInited();
		
		// bind to baidu push service
		bindBaiduPush();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		mUserAuditState = ConfigurationManager.getInstance(getApplicationContext()).GetUserAuditResult().getAudit_state();
		if (mUserAuditState == 3)
		{
			mUserCenterMarkImage.setVisibility(View.GONE);
		}
		else
		{
			mUserCenterMarkImage.setVisibility(View.VISIBLE);
		}
				
		showMyPatientIndicator();
		showNoticeIndicator();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		EMChatManager.getInstance().removeConnectionListener(connectionListener);
		try
		{
			unregisterReceiver(msgReceiver);
		}
		catch (Exception e)
		{}
		try
		{
			unregisterReceiver(ackMessageReceiver);
		}
		catch (Exception e)
		{}
		try
		{
			unregisterReceiver(offlineMessageReceiver);
		}
		catch (Exception e)
		{}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	// implement method from base class
	@Override
	protected void handleBroadcastMessage(String messageType, String messageArgs) {
		if (messageType.equals(Constants.BROADCAST_TYPE_CHAT_MESSAGE)) {
			showMyPatientIndicator();
		}
		
		if (messageType.equals(Constants.BROADCAST_TYPE_FOLLOW)) {
			showNoticeIndicator();
		}
	}
	
	/***
	 * update indicator on my patient group
	 */
	private void showMyPatientIndicator() {
		Boolean hasNewMessage = false;
		// get attened patients
		long providerId = SessionManager.getInstance(this).getSession().getUserId();
		List<PatientEntity> patients = PatientDataManager.getInstance(this).SearchAttendedPatientListByKeyword("", providerId);
		
		for (int i=0; i<patients.size(); i++) {
			PatientFull patientProfile = patients.get(i).getPatient();
			EMConversation conversation = EMChatManager.getInstance().getConversation("public" + Utils.long2str(patientProfile.getId()));
			if (conversation.getUnreadMsgCount() > 0) {
				hasNewMessage = true;
				break;
			}
		}
		
		mMyPatientIndicator.setVisibility(hasNewMessage ? View.VISIBLE : View.GONE);
	}
	
	/***
	 * update indicator on notice group
	 */
	private void showNoticeIndicator() {
		long providerId = SessionManager.getInstance(this).getSession().getUserId();
		List<DoctorPatientEntity> mMessageEntityList = DoctorPatientDataManager.getInstance(this).GetDoctorPatientListByState(providerId, 1);
		mNoticeIndicator.setVisibility(mMessageEntityList.size() > 0 ? View.VISIBLE : View.GONE);
	}
	
	protected void startNoticeActivity()
	{
		Intent mIntent = new Intent(this, AttendedMessageActivity.class);
		startActivity(mIntent);
	}
	
	protected void startTypicalCaseActivity()
	{
		// start find patient activity
		Intent i = new Intent(this, PatientListActivity.class);
		i.putExtra("filter", 4);  // 4 stands for typical case
		startActivity(i);
	}
	
	protected void startUserCenterActivity()
	{
		Intent i = new Intent(this, SettingsActivity.class);
    	startActivity(i);
	}
	
	protected void startKBActivity()
	{
		((ImageView)findViewById(R.id.ivnewarticle)).setVisibility(View.GONE); // remove new indicator
		
		Intent i = new Intent(this, NewsListActivity.class);
    	startActivity(i);
	}
	
	protected void startScheduleActivity()
	{
		Intent i = new Intent(this, ScheduleActivity.class);
    	startActivity(i);
	}
	
	protected void startPatientActivity()
	{
		Intent i = new Intent(this, ChatListActivity.class);
		i.putExtra("filter", 6);
    	startActivity(i);
	}
	
	private void initControls()
	{
		setContentView(R.layout.activity_home);
		mIndicator = (ImageView) this.findViewById(R.id.ivindicator);
		mSlidePager = (ViewPager) this.findViewById(R.id.pager);
		ArrayList<SlideItem> items = new ArrayList<SlideItem>();
		
		SlideItem item1 = new SlideItem();
		item1.setResID(R.drawable.slide1);
		item1.setUrl("");
		items.add(item1);
		
		mAdapter = new SlideAdapter(HomeActivity.this, items);
		mSlidePager.setAdapter(mAdapter);
		setIndicator(0);
		mSlidePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			public void onPageSelected(int arg0)
			{
				setIndicator(arg0);
			}
			
			public void onPageScrolled(int arg0, float arg1, int arg2)
			{
				setIndicator(arg0);
			}
			
			public void onPageScrollStateChanged(int arg0)
			{
			}
		});
		
		// group variables and controls
		mGroupMyPatient = (RelativeLayout)findViewById(R.id.home_group_mypatient);
		mGroupSchedule = (RelativeLayout)findViewById(R.id.home_group_schedule);
		mGroupKB = (RelativeLayout)findViewById(R.id.home_group_kb);
		mGroupTypicalCase = (RelativeLayout)findViewById(R.id.home_group_typicalcase);
		mGroupNotice = (RelativeLayout)findViewById(R.id.home_group_notice);
		mGroupPCenter = (RelativeLayout)findViewById(R.id.home_group_pcenter);
		mGroupMyPatient.setOnClickListener(mListener);
		mGroupSchedule.setOnClickListener(mListener);
		mGroupKB.setOnClickListener(mListener);
		mGroupTypicalCase.setOnClickListener(mListener);
		mGroupNotice.setOnClickListener(mListener);
		mGroupPCenter.setOnClickListener(mListener);
		
		mUserCenterMarkImage = (ImageView)findViewById(R.id.image_user_center_mark);
		mMyPatientIndicator = (ImageView)findViewById(R.id.image_my_doctor_indicator);
		mNoticeIndicator = (ImageView)findViewById(R.id.image_notice_indicator);
	}
	
	View.OnClickListener mListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			switch (v.getId())
			{
				case R.id.home_group_mypatient:
					startPatientActivity();
					break;
					
				case R.id.home_group_schedule:
					startScheduleActivity();
					break;
		
				case R.id.home_group_kb:
					startKBActivity();
					break;
					
				case R.id.home_group_typicalcase:
					startTypicalCaseActivity();
					break;
					
				case R.id.home_group_notice:
					startNoticeActivity();
					break;
					
				case R.id.home_group_pcenter:
					startUserCenterActivity();
					break;
					
				default:
					break;
			}
		}
	};
	
	private void setIndicator(int index)
	{
		int total = mAdapter.getCount();
		int current_color = this.getResources().getColor(R.color.orange);
		int default_color = this.getResources().getColor(R.color.light_gray1);
		Bitmap bmp = Bitmap.createBitmap(total * 20, 20, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		Paint p = new Paint();
		p.setAntiAlias(true);
		for (int i = 0; i < total; i++)
		{
			p.setColor(default_color);
			if (i == index)
			{
				p.setColor(current_color);
			}
			canvas.drawCircle(i * 20 + 10, 10, 7.0f, p);
		}
		mIndicator.setImageBitmap(bmp);
	}
	
	/***
	 * time to check and update user profile
	 */
	private void showUpdateUserProfileDialog()
	{
		User.UserProfileFull profile = UserDataManager.getInstance(this).GetUserProfile();
		if (profile != null)
		{
			if (profile.firstName == null || profile.firstName.length() == 0)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("请到“个人中心”>“个人信息”中去更新您的个人资料（姓名/医院等）！")
						.setCancelable(false)
						.setTitle("提示")
						.setNegativeButton("修改个人信息",
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int id)
									{
										Intent mIntent = new Intent(HomeActivity.this, UserProfileActivity.class);
										startActivity(mIntent);
									}
								});
				builder.setPositiveButton("取消",
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}
	
	/***
	 * sync confirm on mobile
	 */
	private void showMobileSyncConfirmDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("检查到有数据需要同步，但当前网络环境为2G/3G/4G，是否执行同步？")
				.setCancelable(false)
				.setTitle("")
				.setPositiveButton("同步",
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								dialog.cancel();
								handleSyncData();
							}
						});
		builder.setNegativeButton("稍后再说",
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.cancel();
						
						// skip sync and check user profile
						showUpdateUserProfileDialog();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private void handleSyncData() {
		// handle sync
		new SyncDataTask().execute();
	}
	
	private void showProgressDialog() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setTitle("数据同步");
		progressDialog.setMessage("正在获取需要同步的数据...");
		progressDialog.setMax(mSyncTotalCount);
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}
	
	/***
	 * 同步数据后处理
	 */
	private void handleSyncResult(Boolean isNetError)
	{
		if (isNetError) {
			showAlert("同步失败，请检查网络是否正常连接！");
		}
		else if (mSyncTotalCount == 0) {
			showAlert("没有数据需要同步！");
		}
		else if (mSyncSuccessCount == mSyncTotalCount) {
			ConfigurationManager.getInstance(this).SetLastSyncTime(mLastSyncTime);
			showAlert("同步成功！");
		}
		else {
			showAlert("同步过程中出现错误，当前已成功同步" + mSyncSuccessCount + "条数据！");
		}
			
		showUpdateUserProfileDialog();
	}
	
	/***
	 * 处理检查最新版本的返回结果
	 * 
	 * @param restResult
	 */
	private void handleCheckVersion(RestResult restResult)
	{
		stopProgressDialog();
		if (restResult.getResult())
		{
			AppVersion lastVersion = (AppVersion) restResult.getRestEntity();
			if (lastVersion.getVersionCode() > getBykApplication().getLocalVersion()
					.getVersionCode())
			{
				String newUrl = lastVersion.getUrl();
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle("软件升级")
						.setMessage("发现新版本,建议立即更新应用！")
						.setPositiveButton("更新",
								new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog,
											int which)
									{
										Intent intent = new Intent(
												Intent.ACTION_VIEW);
										intent.setData(Uri.parse(newUrl));
										startActivity(intent);
										dialog.dismiss();
									}
								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog,
											int which)
									{
										dialog.dismiss();
									}
								});
				alert.create().show();
				
			}
		}
	}
	
	private class GetLastVersionTask extends AsyncTask<String, String, RestResult>
	{
		@Override
		protected RestResult doInBackground(String... params)
		{
			return RestClient.getLatestAndroidAppVersion(getBykApplication()
					.getLocalVersion().getVersionCode());
		}
		
		@Override
		protected void onPostExecute(RestResult restResult)
		{
			handleCheckVersion(restResult);
		}
	}
	
	private class getUserProfileTask extends AsyncTask<String, String, RestResult>
	{
		@Override
		protected RestResult doInBackground(String... params)
		{
			// get user id
		    long userId = SessionManager.getInstance(HomeActivity.this).getSession().getUserId();
			return RestClient.getUserProfileFullById(userId);
		}
		
		@Override
		protected void onPostExecute(RestResult restResult)
		{
			if (restResult.getResult())
			{
				User.UserProfileFull profile = (User.UserProfileFull) restResult.getRestEntity();
				if (profile != null)
				{
					UserDataManager.getInstance(HomeActivity.this).ModifyUser(profile);
					
					// update nick name
					boolean updatenick = EMChatManager.getInstance().updateCurrentUserNick(profile.firstName);
					if (!updatenick) {
						EMLog.e("LoginActivity", "update current user nick fail");
					}
				}
			}  // end of if
		}
	}
	
	private class getUserAuditStateTask extends AsyncTask<String, String, RestResult>
	{
		@Override
		protected RestResult doInBackground(String... params)
		{
			return RestClient.getUserAuditState();
		}
		
		@Override
		protected void onPostExecute(RestResult restResult)
		{
			if (restResult != null)
			{
				if (restResult.getResult()) {
					UserAuditResult auditResult = (UserAuditResult) restResult.getRestEntity();
					if (auditResult != null) {
						// save the result to share preferences
						ConfigurationManager.getInstance(getApplicationContext()).SetUserAuditResult(auditResult);
					} // end of if
				}// end of if
			}// end of if
		}
	}
	
	@Override
	public void onBackPressed()
	{
		new AlertDialog.Builder(this)
			.setTitle("确认退出吗？")
			.setIcon(android.R.drawable.ic_dialog_info)
			.setPositiveButton("确定",
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							finish();
							// exit app
							getBykApplication().AppExit();
						}
					})
			.setNegativeButton("返回", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
						}
					}).show();
	}
	
	private NewMessageBroadcastReceiver msgReceiver;
	private MyConnectionListener connectionListener;
	
	private void bindBaiduPush() {
		// 0: log in with the API key
		PushManager.startWork(getApplicationContext(),
				PushConstants.LOGIN_TYPE_API_KEY,
				Constants.BAIDU_PUSH_SERVICE_API_KEY);
		
		Resources resource = this.getResources();
		String pkgName = this.getPackageName();
		CustomPushNotificationBuilder cBuilder = new CustomPushNotificationBuilder(this
																.getApplicationContext(),
														resource.getIdentifier(
																"notification_custom_builder",
																"layout", pkgName),
														resource.getIdentifier("notification_icon",
																"id", pkgName),
														resource.getIdentifier("notification_title",
																"id", pkgName),
														resource.getIdentifier("notification_text",
																"id", pkgName));
		
		cBuilder.setNotificationFlags(Notification.FLAG_AUTO_CANCEL);
		cBuilder.setNotificationDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
		cBuilder.setStatusbarIcon(this.getApplicationInfo().icon);
		cBuilder.setLayoutDrawable(resource
				.getIdentifier("simple_notification_icon",
						"drawable", pkgName));
		
		PushManager.setNotificationBuilder(this, 1, cBuilder);
	}
	
	/**
	 * 获取未读消息数
	 * 
	 * @return
	 */
	public int getUnreadMsgCountTotal()
	{
		return EMChatManager.getInstance().getUnreadMsgsCount();
	}
	
	private class NewMessageBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Log.i("messageTest", "WorkbenchActivity");
			// 主页面收到消息后，主要为了提示未读，实际消息内容需要到chat页面查看
			String from = intent.getStringExtra("from");
			// 消息id
			String msgId = intent.getStringExtra("msgid");
			EMMessage message = EMChatManager.getInstance().getMessage(msgId);
			if (ChatActivity.activityInstance == null)
			{
				// refresh indicator on my patiant block
				showMyPatientIndicator();
			}
			else
			{
				// if is not private chat, or |-----message to another group
				if (message.getChatType() == EMMessage.ChatType.GroupChat
						? !message.getTo().equals(
								ChatActivity.activityInstance
										.getToChatUsername())
						: !from.equals(ChatActivity.activityInstance
								.getToChatUsername()))
				{
					// only update indicator
					showMyPatientIndicator();
				}
			}
		}
	}
	
	/**
	 * 判断连接状态的监听器
	 */
	private class MyConnectionListener implements EMConnectionListener
	{
		@Override
		public void onConnected()
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
				}
			});
		}
		
		@Override
		public void onDisconnected(final int error)
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// -1014: connection conflict
					if (error == -1014)
					{
						// on another device login
						showConflictDialog();
					}
					else
					{
						if (NetUtils.hasNetwork(HomeActivity.this))
						{
							Toast.makeText(HomeActivity.this, "不能连接到服务器",
									Toast.LENGTH_SHORT).show();
						}
						else
						{
							Toast.makeText(HomeActivity.this,
									"当前网络不可用，请检查网络设置", Toast.LENGTH_SHORT)
									.show();
						}
					}
				}
			});
		}
	}
	
	private BroadcastReceiver ackMessageReceiver = new BroadcastReceiver()
	{
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// 中止广播
			abortBroadcast();
			String msgid = intent.getStringExtra("msgid");
			String from = intent.getStringExtra("from");
			
			EMConversation conversation = EMChatManager.getInstance()
					.getConversation(from);
			if (conversation != null)
			{
				// 把message设为已读
				EMMessage msg = conversation.getMessage(msgid);
				
				if (msg != null)
				{
					if (ChatActivity.activityInstance != null
							&& msg.getChatType() == EMMessage.ChatType.Chat
							&& from.equals(ChatActivity.activityInstance
									.getToChatUsername()))
					{
						return;
					}
					
					msg.isAcked = true;
				}
				
			}
		}
	};
	
	
	private BroadcastReceiver offlineMessageReceiver = new BroadcastReceiver()
	{
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String[] users = intent.getStringArrayExtra("fromuser");
			if (users != null)
			{
				// on receive offline messages, notify ui to update indicator
				showMyPatientIndicator();
			}
		}
	};
	
	private AlertDialog.Builder conflictBuilder;
	private boolean isConflictDialogShow;
	
	private void showConflictDialog() {
		isConflictDialogShow = true;
		
		// clear session on conflict
		SessionManager.getInstance(this).clearSession();
		if (!this.isFinishing())
		{
			try
			{
				if (conflictBuilder == null)
					conflictBuilder = new AlertDialog.Builder(this);
				conflictBuilder.setTitle("下线通知");
				conflictBuilder.setMessage(R.string.connect_conflict);
				conflictBuilder.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog,
									int which)
							{
								dialog.dismiss();
								conflictBuilder = null;
								finish();
								BykApplication.getInstance().Logout();
								// goto login screen
								Intent intent = new Intent(HomeActivity.this, LoginActivity.class);
								startActivity(intent);
							}
						});
				conflictBuilder.setCancelable(false);
				conflictBuilder.create().show();
			}
			catch (Exception e)
			{
				Log.e("###", "---------color conflictBuilder error"
						+ e.getMessage());
			}
			
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		
		if (intent.getBooleanExtra("conflict", false) && !isConflictDialogShow)
			showConflictDialog();
	}
	
	/**
	 * 内部类，同步数据任务
	 */
	public class SyncDataTask extends AsyncTask<Long, Integer, Boolean>
	{
		@Override
		protected void onPreExecute() {
			// get previous sync time
			mLastSyncTime = ConfigurationManager.getInstance(HomeActivity.this).GetLastSyncTime();
			
			// show progress dialog
			showProgressDialog();
		}
		
		@Override
		protected Boolean doInBackground(Long... Params) {
			Boolean isNetError = false;
			
			mSyncSuccessCount = 0;
			
			SyncManager syncService = new SyncManager(HomeActivity.this);
			
			// down sync
			List<BaseEntity> downSyncData = syncService.GetLatestSyncData(mLastSyncTime);
			if (downSyncData != null) {
				// up sync
				List<BaseDataEntity> upSyncDataList = syncService.GetLocalUnSyncData();
				mSyncTotalCount = downSyncData.size() + upSyncDataList.size();
				int i;
				for (i = 0; i < downSyncData.size(); i++) {
					publishProgress(mSyncTotalCount, mSyncSuccessCount+1);
					
					// sync to local
					if (!syncService.Sync2Local(downSyncData.get(i)))
					{
						break; // sync error, stop sync
					}
					mSyncSuccessCount = mSyncSuccessCount + 1;
				}
			
				if (mSyncSuccessCount == downSyncData.size()) {
					for (i = 0; i < upSyncDataList.size(); i++) {
						publishProgress(mSyncTotalCount, mSyncSuccessCount+1);
						
						// sync to server
						if (!syncService.Sync2Server(upSyncDataList.get(i)))
						{
							break; // sync error, stop sync
						}
						mSyncSuccessCount = mSyncSuccessCount + 1;
					}
				}

				// check last success sync time
				if (mSyncTotalCount > 0 && mSyncSuccessCount == mSyncTotalCount)
				{
					long syncTime = syncService.GetLastSyncTime();
					if (syncTime != 0) {
						mLastSyncTime = syncTime;
					}
				}
				
				// refresh cached screen datas
				if (mSyncSuccessCount > 0)
				{
					syncService.RefreshAllData();
				}
			} // end of if
			else {
				isNetError = true;
			} // end of else
			
			return isNetError;
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) {
			String syncMessage = "同步中... （共%1$d条数据，正在同步第%2$d条数据）";
			progressDialog.setMessage(String.format(syncMessage, progress[0], progress[1]));
			progressDialog.setProgress(progress[1]);
			
			if (progress[1] == 1) {
				progressDialog.setMax(progress[0]);
			}
		}
		
		@Override
		protected void onPostExecute(Boolean isNetError) {
			// hide progress dialog
			progressDialog.cancel();
			
			// handle sync result
			handleSyncResult(isNetError);
		}
	}
	
	/**
	 * 内部类，获取需要同步的数据任务
	 */
	public class GetSyncDataTask extends AsyncTask<Long, Integer, Boolean>
	{
		@Override
		protected void onPreExecute() {
			// get previous sync time
			mLastSyncTime = ConfigurationManager.getInstance(HomeActivity.this).GetLastSyncTime();
		}
		
		@Override
		protected Boolean doInBackground(Long... Params) {
			Boolean isNetError = false;
			
			SyncManager syncService = new SyncManager(HomeActivity.this);
			
			// down sync
			mDownSyncData = syncService.GetLatestSyncData(mLastSyncTime);
			if (mDownSyncData != null) {
				// up sync
				mUpSyncData = syncService.GetLocalUnSyncData();
				mSyncTotalCount = mDownSyncData.size() + mUpSyncData.size();
			} // end of if
			else {
				isNetError = true;
			} // end of else
			
			return isNetError;
		}
		
		@Override
		protected void onPostExecute(Boolean isNetError) {
			if (!isNetError) {
				SyncManager syncService = new SyncManager(HomeActivity.this);
				List<BaseDataEntity> upSyncDataList = syncService.GetLocalUnSyncData();
				if ((mDownSyncData == null || mDownSyncData.size() == 0) && upSyncDataList.size() == 0) {
					showUpdateUserProfileDialog(); // time to check user profile if no data to sync
				}
				else {
					// prompt sync dialog
					if (NetworkHelper.isWifiConnected(getApplicationContext())) {
						handleSyncData();
					}
					else {
						showMobileSyncConfirmDialog();
					}
				}
			}
		}
	}
}
