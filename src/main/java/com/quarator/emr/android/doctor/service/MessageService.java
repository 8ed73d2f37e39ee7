/*
 * Reacts to push-channel events for the doctor app by fetching follow, chat, audit and patient
 * data from RestClient and reconciling it with the local stores. Each entry point first returns
 * silently when offline or when the session user id is -1. Otherwise it starts an AsyncTask, which
 * per the AsyncTask contract must be executed from the main thread. The task's result goes to a
 * handle*Result method, which writes through the DataManager singletons, sends a broadcast and may
 * raise a notification that opens StartupActivity. The only state kept across calls is mContext;
 * fetch times and unread counts live in LastChatMessageDataManager.
 */
package com.quarator.emr.android.doctor.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;

import com.quarator.emr.android.common.dao.entity.DoctorPatientEntity;
import com.quarator.emr.android.common.dao.entity.InstantMessageEntity;
import com.quarator.emr.android.common.data.ConfigurationManager;
import com.quarator.emr.android.common.data.DoctorPatientDataManager;
import com.quarator.emr.android.common.data.InstantMessageDataManager;
import com.quarator.emr.android.common.data.LastChatMessageDataManager;
import com.quarator.emr.android.common.data.SessionManager;
import com.quarator.emr.android.common.data.State;
import com.quarator.emr.android.common.data.sync.PatientSyncService;
import com.quarator.emr.android.common.entity.DoctorPatient;
import com.quarator.emr.android.common.entity.InstantMessage;
import com.quarator.emr.android.common.entity.PatientFull;
import com.quarator.emr.android.common.entity.PushNotificationInfo;
import com.quarator.emr.android.common.entity.UserAuditResult;
import com.quarator.emr.android.common.rest.RestClient;
import com.quarator.emr.android.common.rest.RestResult;
import com.quarator.emr.android.common.util.NetworkHelper;
import com.quarator.emr.android.common.util.Utils;
import com.quarator.emr.android.doctor.activity.ChatActivity;
import com.quarator.emr.android.doctor.activity.StartupActivity;
import com.quarator.emr.android.doctor.common.Constants;
import com.quarator.emr.client.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns push commands into REST calls on AsyncTasks, stores the results through the data managers,
 * and broadcasts changes on "com.quarator.emr.android.doctor.service.broadcast". Result handlers run on
 * the main thread via onPostExecute.
 */
public class MessageService {

	protected static final String TAG = "MessageService";

	/**
	 * Context used for every DataManager lookup, broadcast, system service and PendingIntent,
	 * including from the inner AsyncTask classes.
	 */
	protected Context mContext;

	public MessageService(Context ctx) {
		this.mContext = ctx;
	}
	
	/**
	 * Registers the push client and channel ids together with the app version. When there is no
	 * network the registration is skipped rather than queued.
	 */
	public void handleBindResult(String clientId, String channelId) {
		if (!NetworkHelper.isNetworkConnected(mContext)) {

		} else {
			// Argument order must match pushNotificationRegisterTask: client id, channel id,
			// version.
			new pushNotificationRegisterTask().execute(clientId, channelId, getAppVersion());
		}
	}
	
	/**
	 * Reads versionName from the app's own PackageInfo. It returns an empty string when the
	 * package lookup throws NameNotFoundException.
	 */
	public String getAppVersion() {
		 String versionName = "";
		 try {
		 PackageInfo pi=mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
		 versionName=pi.versionName;
		 } catch (PackageManager.NameNotFoundException e) {
			 e.printStackTrace();
		 }
		return versionName;
	}

	/**
	 * The first argument is the target user id and is removed from the caller's list. A command is
	 * acted on only when that id equals the session user. For example, with args ["42","7","x"]
	 * and session user 42, args becomes ["7","x"] and a new-message command fetches the
	 * conversation with user 7.
	 */
	public void handlePushCommand(String command, ArrayList<String> args) {
		Long currentId = SessionManager.getInstance(this.mContext).getSession()
				.getUserId();
		if (args.size() > 0) {
			long userId = Utils.str2long(args.remove(0));
			if (userId == currentId) {
				if (command.equals(PushCommand.CMD_FOLLOW_CHANGED)) {
					this.handleFollowChangedCommand();
				}
				// Needs at least two arguments left after the user id, although only the first is
				// read. Fetch time 0 makes newMessageTask take the new-message path.
				if (command.equals(PushCommand.CMD_NEW_MESSAGE)
						&& args.size() > 1) {
					this.handleNewMessageCommand(Utils.str2long(args.get(0)), 0);
				}
				if (command.equals(PushCommand.CMD_AUDIT_STATE_CHANGED)) {
					this.handleAuditStateChangedCommand();
				}
			}
		}
	}

	/**
	 * Only the notification title is matched against the command names; the description and
	 * content string do not affect the outcome.
	 */
	public void handlePushNotification(String notificationTitle,
			String notificationDescription, String appContentString) {
		if (notificationTitle.equals(PushCommand.CMD_FOLLOW_CHANGED)) {
			this.handleFollowChangedCommand();
		}
	}

	public void handleFollowChangedCommand() {
		if (!NetworkHelper.isNetworkConnected(mContext)) {

		} else if (SessionManager.getInstance(this.mContext).getSession()
				.getUserId() == -1) {

		} else {
			new followChangedTask().execute();
		}
	}

	/**
	 * Adds follows that are unknown locally, keyed by server id, and overwrites known ones.
	 * State-2 follows also fetch the full patient profile. New state-1 follows are counted, and
	 * the last such follow triggers one notification.
	 */
	public void handleFollowChangedResult(RestResult restResult) {
		if (restResult.getResult()) {
			@SuppressWarnings("unchecked")
			List<DoctorPatient> doctorList = (List<DoctorPatient>) restResult
					.getRestList();
			if (doctorList != null) {
				DoctorPatient entity = null;
				DoctorPatient notifyEntity = null;
				int pendingCount = 0;
				for (int i = 0; i < doctorList.size(); i++) {
					entity = doctorList.get(i);
					DoctorPatientEntity patientEntity = DoctorPatientDataManager
							.getInstance(this.mContext)
							.GetDoctorPatientEntityByServerId(entity.getId());
					if (patientEntity == null) {
						DoctorPatientDataManager
								.getInstance(this.mContext)
								.AddDoctorPatient(entity,
										State.SYNCED);
						// Only a follow new to this device counts as pending, so repeated fetches
						// do not notify again. For example, three new follows with states 1, 2, 1
						// give pendingCount 2 and notifyEntity set to the third, and start one
						// profile fetch for the second.
						if (entity.getState() == 1) {
							pendingCount = pendingCount + 1;
							notifyEntity = entity;
						}
					} else {
						patientEntity.setDoctorPatient(entity);
						DoctorPatientDataManager.getInstance(this.mContext)
								.SyncDoctorPatientEntity(patientEntity);
					}
					if(entity.getState() == 2){
						new getPatientFullTask().execute(entity.getPatientId());
					}
				}
				// entity is the last list element, so its confirm time becomes the stored follow
				// fetch time. An empty list changes nothing and sends no broadcast.
				if (entity != null) {
					ConfigurationManager.getInstance(this.mContext).SetLastFollowFetchTime(
							entity.getConfirmTime());
					this.sendFollowBroadcast();
					if(notifyEntity != null) {
						sendFollowNotification(notifyEntity, pendingCount);
					}
				}
			}
		}
	}
	/**
	 * Loads one patient profile by id in the background and copies it into local storage through
	 * PatientSyncService on the main thread.
	 */
	private class getPatientFullTask extends AsyncTask<Long, String, RestResult> {

		@Override
		protected RestResult doInBackground(Long... id) {
			return RestClient.getPatientProfileById(id[0]);
		}

		@Override
		protected void onPostExecute(RestResult result) {
			if (result.getResult()) {
				PatientFull patient = (PatientFull) result.getRestEntity();
				if (patient != null) {
					PatientSyncService pSyncService = new PatientSyncService(mContext);
					pSyncService.Sync2Local(patient);
				}
			}
		}
	}
	/**
	 * A toUserId of 0 is ignored. lastFetchTime selects the query in newMessageTask: 0 means fetch
	 * what is new, any other value means page back from that time.
	 */
	public void handleNewMessageCommand(long toUserId, long lastFetchTime) {
		if (!NetworkHelper.isNetworkConnected(mContext)) {

		} else if (toUserId == 0) {

		} else if (SessionManager.getInstance(this.mContext).getSession()
				.getUserId() == -1) {

		} else {
			new newMessageTask().execute(toUserId, lastFetchTime);
		}
	}

	public void handleAuditStateChangedCommand() {
		if (!NetworkHelper.isNetworkConnected(mContext)) {

		} else if (SessionManager.getInstance(this.mContext).getSession()
				.getUserId() == -1) {

		} else {
			new getUserAuditStateTask().execute();
		}
	}

	private class followChangedTask extends
			AsyncTask<Boolean, String, RestResult> {

		/**
		 * Always 0, so every follow fetch asks for the latest patients from time 0; the isInitial
		 * parameter is not read.
		 */
		long mLastFetchTime = 0;

		@Override
		protected RestResult doInBackground(Boolean... isInitial) {
			return RestClient
					.getLatestPatients(mLastFetchTime);
		}

		@Override
		protected void onPostExecute(RestResult restResult) {
			handleFollowChangedResult(restResult);
		}
	}

	private class getUserAuditStateTask extends
			AsyncTask<String, String, RestResult> {

		@Override
		protected RestResult doInBackground(String... isInitial) {
			return RestClient.getUserAuditState();
		}

		@Override
		protected void onPostExecute(RestResult restResult) {
			handleGetUserAuditState(restResult);
		}
	}

	/**
	 * Unlike the other result handlers this one tolerates a null RestResult. A successful audit
	 * result replaces the stored one; anything else leaves it untouched.
	 */
	private void handleGetUserAuditState(RestResult restResult) {
		if (restResult == null) {
			return;
		}
		if (restResult.getResult()) {
			UserAuditResult result = (UserAuditResult) restResult
					.getRestEntity();
			if (result != null) {
				ConfigurationManager.getInstance(this.mContext)
						.SetUserAuditResult(result);
			}
		}
	}

	private class newMessageTask extends
			AsyncTask<Long, String, RestResult> {

		/**
		 * These fields are written in doInBackground and read in onPostExecute; AsyncTask makes
		 * the background writes visible on the main thread.
		 */
		long mLastFetchTime = 0;
		long mToUserId;
		Boolean mIsSearchNew=false;
		@Override
		protected RestResult doInBackground(Long... params) {
			mToUserId = params[0];
			mLastFetchTime = params[1];
			// New-message path: resume from the stored fetch time for this conversation. With no
			// stored time, fetch the newest 20 instead; with one, fetch up to 200 newer messages.
			if(mLastFetchTime == 0){
				mIsSearchNew = true;
				mLastFetchTime = LastChatMessageDataManager.getInstance(mContext).GetLastMessageFetchTime(mToUserId);
				RestResult restResult;
				if(mLastFetchTime==0){
					restResult =RestClient.getOldPagedInstantMessageList(mToUserId, mLastFetchTime, 20L);
				}else{
					restResult = RestClient
							.getNewPagedInstantMessageList(mToUserId, mLastFetchTime, 200L);	
				}
				
				return restResult;
			}else{
				// A non-zero time pages backwards: 20 older messages, and mIsSearchNew stays
				// false, so no unread counting or notification follows.
				return RestClient
						.getOldPagedInstantMessageList(mToUserId, mLastFetchTime, 20L);	
			}
		}

		@Override
		protected void onPostExecute(RestResult restResult) {
			handleNewMessageResult(restResult, mToUserId, mIsSearchNew);
		}
	}

	/**
	 * The text is fixed; neither the follow nor pendingCount changes it. A fixed notification id
	 * makes each call replace the previous follow notification.
	 */
	public void sendFollowNotification(DoctorPatient follow, int pendingCount) {
		String tickerStr = "您有新患者关注";
		String contentTitleStr = "心e院";
		String contentTextStr = "您有新患者关注";
		this.showIntentStartupActivityNotify(tickerStr, contentTitleStr, contentTextStr, Constants.ID_NOTIFICATION_FOLLOW);

	}

	/**
	 * Stores fetched messages for one conversation, updates the last-message preview and fetch
	 * time, and counts unread messages on the new-message path.
	 */
	public void handleNewMessageResult(RestResult result, long toUserId, boolean isSearchNew) {

		if (result.getResult()) {
			@SuppressWarnings("unchecked")
			List<InstantMessage> entityList = (List<InstantMessage>) result
					.getRestList();
			if (entityList != null) {
				InstantMessage entity = null;
				InstantMessage notifyEntity = null;
				Long loginUserId = SessionManager.getInstance(this.mContext)
						.getSession().getUserId();
				// A full 200-message page, the limit requested on the new path, clears the stored
				// conversation before the page is inserted, so the local copy holds only this
				// page's range.
				if(isSearchNew && entityList.size()==200){
					InstantMessageDataManager.getInstance(this.mContext).DeleteInstantMessageByToUserId(
							toUserId);
				}
				// Walks the list from the end to index 0, so insertion runs from the last element
				// to the first. The entity left after the loop is element 0, which is taken as the
				// newest. For example, [m3, m2, m1] inserts m1, m2, m3 and leaves entity as m3.
				for (int i = entityList.size() - 1; i >= 0; i--) {
					entity = entityList.get(i);
					entity.setState(1);
					InstantMessageEntity msgEntity = InstantMessageDataManager
							.getInstance(this.mContext).GetInstantMessageByServerId(entity.getId());
					if (msgEntity == null) {
						String attachmentFile="";
						String attachmentType="";
						// A non-empty doc URL marks the message as an image attachment in both the
						// file and the type column.
						if(entity.getDocUrl()!=null && entity.getDocUrl().length()>0){
							attachmentFile="image";
						}
						if(entity.getDocUrl()!=null && entity.getDocUrl().length()>0){
							attachmentType="image";
						}
						InstantMessageDataManager
								.getInstance(this.mContext)
								.AddInstantMessage(entity,
										State.SYNCED, attachmentFile, attachmentType, toUserId);
					} else {
						// A message already stored is not updated; it is only removed when the
						// server flags it deleted.
						if(entity.isDeleteFlag()){
							InstantMessageDataManager
							.getInstance(this.mContext).DeleteInstantMessage(entity.getId());
						}
					}
					// Only a message new to this device on the new-message path counts as unread;
					// a known message fetched again or an older page does not.
					if(msgEntity == null && isSearchNew && loginUserId == entity.getTo()) {
						LastChatMessageDataManager.getInstance(this.mContext).AddUnViewMessageCount(entity.getFrom());
						notifyEntity = entity;
					}
				}
				// Runs only on the new-message path and only when the page was non-empty. The
				// preview and fetch time both come from element 0.
				if (entity != null && isSearchNew) {
					//对于图片消息显示 [图片]
					String msgContent = "[图片]";
					if(entity.getContent() != null && entity.getContent().length()>0){
						msgContent = entity.getContent();
					}
					LastChatMessageDataManager.ChatMessage chatMessage = new LastChatMessageDataManager.ChatMessage(entity.getCreateTime(),msgContent);
					LastChatMessageDataManager.getInstance(this.mContext).SetLastChatMessage(toUserId, chatMessage);
					LastChatMessageDataManager.getInstance(this.mContext).SetLastMessageFetchTime(toUserId, entity.getCreateTime());
					
					if(notifyEntity!= null) {
						this.sendChatMessageNotification(notifyEntity);
					}
				}
			}
		}
		// Sent even when the request failed or returned no list, so listeners refresh for this
		// conversation either way.
		this.sendChatBroadcast(toUserId);
	}

	/**
	 * The parameter receives the other participant's id, sent as a string in BROADCAST_ARGS.
	 */
	public void sendChatBroadcast(long fromUserId) {
		Intent intent = new Intent(Constants.BROADCAST_ACTION);
		intent.putExtra(Constants.BROADCAST_TYPE,
				Constants.BROADCAST_TYPE_CHAT_MESSAGE);
		intent.putExtra(Constants.BROADCAST_ARGS, Utils.long2str(fromUserId));
		mContext.sendBroadcast(intent);
	}

	public void sendFollowBroadcast() {
		Intent intent = new Intent(Constants.BROADCAST_ACTION);
		intent.putExtra(Constants.BROADCAST_TYPE,
				Constants.BROADCAST_TYPE_FOLLOW);
		intent.putExtra(Constants.BROADCAST_ARGS, "");
		mContext.sendBroadcast(intent);
	}

	/**
	 * Command names compared against push commands and, for follow changes, against the
	 * notification title.
	 */
	public class PushCommand {
		public final static String CMD_NEW_MESSAGE = "CMD_HAS_NEW_MESSAGE";
		public final static String CMD_FOLLOW_CHANGED = "CMD_FOLLOW_CHANGED";
		public final static String CMD_AUDIT_STATE_CHANGED = "CMD_AUDIT_STATE_CHANGED";
	}
	
	/**
	 * Suppressed while ChatActivity is on top. The peer is the recipient when the session user
	 * sent the message, and the sender otherwise. The title shows that peer's stored unread count,
	 * which the result handler has already incremented.
	 */
	public void sendChatMessageNotification(InstantMessage message) {
		if(!isTopActivity(ChatActivity.class.getName())) {
			Long userId = SessionManager.getInstance(this.mContext)
					.getSession().getUserId();
			long fromUserId = 0;
			if (userId == message.getFrom()) {
				fromUserId = message.getTo();
			} else {
				fromUserId = message.getFrom();
			}
	
			DoctorPatientEntity chatPatient = DoctorPatientDataManager
					.getInstance(this.mContext).GetDoctorPatientEntity(
							userId, fromUserId);
			
			int unViewCount = LastChatMessageDataManager.getInstance(this.mContext).GetUnViewMessageCount(fromUserId);
			String msgContent = "[图片]";
			if(message.getContent() != null && message.getContent().length()>0){
				msgContent = message.getContent();
			}
			// Without a stored follow entry (e.g. before the follow sync) the message is shown
			// without the patient's name.
			String tickerStr = chatPatient == null ? msgContent : new StringBuilder(String.valueOf(chatPatient
					.getDoctorPatient().getPatientInfo().getFirstName()))
					.append("：").append(msgContent).toString();
			// With an unread count of 3, the title holds the number 3 in this fixed Chinese text.
			String contentTitleStr = String.format("您有%s条未读消息！", unViewCount);
			String contentTextStr = tickerStr;
			this.showIntentStartupActivityNotify(tickerStr, contentTitleStr, contentTextStr, Constants.ID_NOTIFICATION_CHAT_MESSAGE);
		}
	}
	
	/**
	 * Tapping opens StartupActivity as a launcher intent. RESET_TASK_IF_NEEDED with NEW_TASK
	 * brings an existing app task forward or starts one. Request code 0 with FLAG_UPDATE_CURRENT
	 * reuses a single PendingIntent, and notificationId decides which earlier notification is
	 * replaced.
	 */
	private void showIntentStartupActivityNotify(CharSequence  tickerText, CharSequence contentTitle, CharSequence contentText, int notificationId) {
		// Gets an instance of the NotificationManager service
		NotificationManager mNotificationManager = (NotificationManager) this.mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// Builds the notification and issues it.
		NotificationCompat.Builder mBuilder = this.getDefaultNotificationBuilder();
		mBuilder.setAutoCancel(true).setContentTitle(contentTitle)
				.setContentText(contentText).setTicker(tickerText);

		Intent mIntent = new Intent(Intent.ACTION_MAIN);
		mIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		mIntent.setClass(this.mContext, StartupActivity.class);
		mIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0,
				mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		mBuilder.setContentIntent(contentIntent);	
		
		mNotificationManager.notify(notificationId, mBuilder.build());
	}
	
	/**
	 * Same builder setup, but the PendingIntent targets ChatActivity directly with no task flags
	 * or extras.
	 */
	private void showIntentChatActivityNotify(CharSequence  tickerText, CharSequence contentTitle, CharSequence contentText, int notificationId) {
		// Gets an instance of the NotificationManager service
		NotificationManager mNotificationManager = (NotificationManager) this.mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// Builds the notification and issues it.
		NotificationCompat.Builder mBuilder = this.getDefaultNotificationBuilder();
		mBuilder.setAutoCancel(true).setContentTitle(contentTitle)
				.setContentText(contentText).setTicker(tickerText);

		Intent intent = new Intent(mContext, ChatActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
				
		mBuilder.setContentIntent(contentIntent);	
		
		mNotificationManager.notify(notificationId, mBuilder.build());
	}

	/**
	 * The title, text and ticker set here are defaults that both notify methods overwrite. The
	 * builder also sets the current time, vibration and the launcher icon.
	 */
	private NotificationCompat.Builder getDefaultNotificationBuilder(){
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext);
		mBuilder.setContentTitle("测试标题")
				.setContentText("测试内容")
				.setTicker("测试通知来啦")
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true)
				.setOngoing(false)
				.setDefaults(Notification.DEFAULT_VIBRATE)
				.setSmallIcon(R.drawable.ic_launcher);
		return mBuilder;		
	}
	
	/**
	 * Compares the full class name of the running task's top activity. An empty answer from
	 * getTopActivity never matches a real class name.
	 */
	public Boolean isTopActivity(String activityClassName) {
		return this.getTopActivity().equals(activityClassName);
	}

	/**
	 * Asks for one running task, the most recent, and returns its top activity's class name, or ""
	 * when none is reported. On newer Android versions getRunningTasks reports only the caller's
	 * own tasks.
	 */
	public String getTopActivity() {
		ActivityManager manager = (ActivityManager) this.mContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> runningTaskInfos = manager
				.getRunningTasks(1);
		if (runningTaskInfos != null && !runningTaskInfos.isEmpty()) {
			return (runningTaskInfos.get(0).topActivity).getClassName();
		} else {
			return "";
		}
	}
		
	/**
	 * Has no onPostExecute, so the registration result is not examined. The params are read
	 * positionally as client id, channel id and app version.
	 */
	private class pushNotificationRegisterTask extends
			AsyncTask<String, String, RestResult> {

		@Override
		protected RestResult doInBackground(String... params) {
			PushNotificationInfo appInfo = new PushNotificationInfo();
			appInfo.setClientId(params[0]);
			appInfo.setChannelId(params[1]);
			appInfo.setAppVersionNumber(params[2]);
			return RestClient.pushNotificationRegister(appInfo);
		}
	}
}
