/*
 * Shows the chat between the signed-in doctor and one patient, found from the "patient_id" extra.
 * From it the doctor can send text and images and can resend, copy, save or delete messages.
 * Messages live in mMessageEntityList. SearchLocalMessageTask fills that list from the local
 * store, and ChatMessageAdapter shows it. New server messages are requested through MessageService
 * and come back as a chat-message broadcast, which starts a local reload. mListRefreshMode chooses
 * between reloading the newest messages (Manual) and paging older ones in at the top, and it also
 * decides whether the list scrolls to the end.
 */
package com.quarator.emr.android.doctor.activity;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quarator.emr.android.common.Constants;
import com.quarator.emr.android.common.dao.entity.InstantMessageEntity;
import com.quarator.emr.android.common.dao.entity.PatientEntity;
import com.quarator.emr.android.common.data.InstantMessageDataManager;
import com.quarator.emr.android.common.data.LastChatMessageDataManager;
import com.quarator.emr.android.common.data.PatientDataManager;
import com.quarator.emr.android.common.data.SessionManager;
import com.quarator.emr.android.common.data.State;
import com.quarator.emr.android.common.data.UserDataManager;
import com.quarator.emr.android.common.entity.Document;
import com.quarator.emr.android.common.entity.InstantMessage;
import com.quarator.emr.android.common.entity.PatientFull;
import com.quarator.emr.android.common.entity.User;
import com.quarator.emr.android.common.rest.RestClient;
import com.quarator.emr.android.common.rest.RestResult;
import com.quarator.emr.android.common.util.FileCache;
import com.quarator.emr.android.common.util.ImageHelper;
import com.quarator.emr.android.common.util.NetworkHelper;
import com.quarator.emr.android.common.util.Utils;
import com.quarator.emr.android.common.widgets.ChatPullListView;
import com.quarator.emr.android.doctor.adapter.ChatMessageAdapter;
import com.quarator.emr.android.doctor.common.BaseActivity;
import com.quarator.emr.android.doctor.service.InstantMessageSendService;
import com.quarator.emr.android.doctor.service.MessageService;
import com.quarator.emr.client.android.R;
import com.easemob.chat.EMChatManager;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.List;

public class ChatActivity extends BaseActivity {
	protected static String TAG = "ChatActivity";
	/**
	 * Points at the live chat screen while it exists; onDestroy clears it only if it still points
	 * at this instance, so a newer screen's reference is kept.
	 */
	public static ChatActivity activityInstance;

	/**
	 * Both the camera and the gallery pick use this one request code, so onActivityResult treats
	 * their results the same way.
	 */
	private static final int REQUEST_CODE_PICK_CUSTOM_IMAGE = 2;

	private PatientEntity mPatient;
	private int mPatientId;
	private long mPatientServerId;
	/**
	 * Create time of the first entry in mMessageEntityList after each local load; the paging query
	 * and the older-messages server request use it as their boundary, and it starts at 0 before
	 * anything is loaded.
	 */
	private long mSearchStartTime = 0;
	
	private TextView mTitle;
	private Button mBackButton;
	private Button mSendButton;
	private Button mCameraButton;
	private ChatPullListView mMessageListView;
	private EditText mChatMessage;
	private ChatMessageAdapter mMessageAdapter;
	/**
	 * Root view height minus activity root height, recomputed on every layout pass; see the
	 * listener in onCreate.
	 */
	private int mIMEHeight;

	/**
	 * Manual reloads the list with the newest messages, ListPull puts an older page in front, and
	 * refreshListView scrolls to the end only for Manual or None.
	 */
	public enum ListRefreshMode {
		ListPull, MoreClick, Manual, None
	};

	private ListRefreshMode mListRefreshMode = ListRefreshMode.None;

	/**
	 * Item ids for the long-press menu that onCreateContextMenu builds; onContextItemSelected
	 * switches on them.
	 */
	private final int ACTION_DELETE = 1;
	private final int ACTION_RESEND = 2;
	private final int ACTION_SAVEAS = 3;
	private final int ACTION_COPY =4;
	/**
	 * Paths picked for the next image send; the dialog clears it and onActivityResult fills it
	 * again.
	 */
	private ArrayList<UploadDocument> mFileList = new ArrayList<UploadDocument>();
	private List<InstantMessageEntity> mMessageEntityList = new ArrayList<InstantMessageEntity>();
	/**
	 * Set by an item click or a long-press menu choice, and read again when a delete result
	 * arrives, so it has to still hold the same entity until that happens.
	 */
	private InstantMessageEntity mCurrentSelectedMessageEntity = null;
	private boolean mIMEisOn = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activityInstance = this;
		// The pending chat notification is cancelled as soon as the screen opens, before the
		// layout is even set.
		clearChatMessageNotification();
		setContentView(R.layout.activity_chat);
		
		mTitle = (TextView) findViewById(R.id.tvtitle);
		mBackButton = (Button) findViewById(R.id.btnback);
		mBackButton.setOnClickListener(mListener);
		mSendButton = (Button) findViewById(R.id.btn_send);
		mSendButton.setOnClickListener(mListener);
		mCameraButton = (Button) findViewById(R.id.btn_camera);
		mCameraButton.setOnClickListener(mListener);
		mChatMessage = (EditText) findViewById(R.id.et_message);

		Intent intent = getIntent();
		mPatientId = intent.getIntExtra("patient_id", 0);
		// When no patient is found this shows an alert and calls finish(), and the views below are
		// never wired up.
		getPatientProfile();
		// the activity is already finishing when the patient is unknown
		if (mPatient == null || mPatient.getPatient() == null) {
			return;
		}
		// The unread counter is cleared by the patient's server id, so it has to run after
		// getPatientProfile has set mPatientServerId.
		LastChatMessageDataManager.getInstance(this).ClearUnViewMessageCount(mPatientServerId);
		mMessageListView = (ChatPullListView) findViewById(R.id.message_list);
		mMessageListView.setOnItemClickListener(mListItemListener);
		// The adapter holds the same list object that every later load clears or adds to, which is
		// why those loads only need notifyDataSetChanged.
		mMessageAdapter = new ChatMessageAdapter(this,mMessageEntityList,
				mPatientServerId);
		mMessageListView.setAdapter(mMessageAdapter);
		mMessageListView.setonRefreshListener(mRefreshListener);
		registerForContextMenu(mMessageListView);
		//user avatar
		User.UserProfileFull me = UserDataManager.getInstance(this).GetUserProfile();
		mMessageAdapter.setCurrentUserAvatar(me.getAvatarUrl());
		mMessageAdapter.setToUserAvatar(mPatient.getPatient().getAvatarUrl());
		// track whether the soft keyboard is shown
		final View activityRootView = findViewById(R.id.rlroot);
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						mIMEHeight = activityRootView.getRootView()
								.getHeight() - activityRootView.getHeight();
						// A gap of more than 100 pixels counts as the keyboard being open, e.g. a
						// root of 1920 and a content height of 1200 give 720, so mIMEisOn becomes
						// true; onDestroy reads the flag.
						if (mIMEHeight > 100) {
							mIMEisOn = true;
						} else {
							mIMEisOn = false;
						}
					}
				});
		mListRefreshMode = ListRefreshMode.Manual;
		// The first load shows the refresh indicator and asks the server for the newest messages
		// (start 0); the local reload follows from the broadcast.
		searchMessage();
	}

	/**
	 * Fills mPatient, and when the patient is found also the title and mPatientServerId; it needs
	 * mTitle to be bound already.
	 */
	private void getPatientProfile() {
		mPatient = PatientDataManager.getInstance(this).GetPatientEntityById(
				mPatientId);
		if (mPatient == null || mPatient.getPatient() == null) {
			showAlert("患者信息不存在！");
			this.finish();
		} else {
			PatientFull p = mPatient.getPatient();
			mTitle.setText(p.getFirstName());
			mPatientServerId = p.getId();
		}
	}

	/**
	 * Name of the patient's chat-SDK conversation, e.g. server id 42 gives "public42"; onPause
	 * resets the unread count of that conversation.
	 */
	public String getToChatUsername() {
		return "public" + mPatientServerId;
	}

	@Override
	protected void onResume() {
		super.onResume();
		LastChatMessageDataManager.getInstance(this).ClearUnViewMessageCount(mPatientServerId);
		mListRefreshMode = ListRefreshMode.Manual;
		// needSearchServer is only read in the paging branch, so in Manual mode this just reloads
		// the newest local messages.
		searchLocalMessage(true);
		mMessageListView.setSelection(mMessageListView.getCount() - 1);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (activityInstance == this) activityInstance = null;
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (mIMEisOn) {
			imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY,
					InputMethodManager.HIDE_NOT_ALWAYS);
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the chat, the patient's chat-SDK messages are read too, which clears Home's dot.
		EMChatManager.getInstance().getConversation(getToChatUsername()).resetUnreadMsgCount();
	}

	@Override
	protected void handleBroadcastMessage(String messageType,
			String messageArgs) {
		// Acts only when this screen is on top and the broadcast argument, parsed as a long,
		// matches this patient's server id; messages for other patients are ignored here.
		if (messageType.equals(com.quarator.emr.android.doctor.common.Constants.BROADCAST_TYPE_CHAT_MESSAGE)) {
			if (Utils.isTopActivity(this, getClass().getName())) {
				long messageUserId = Utils.str2long(messageArgs);
				if (messageUserId == mPatientServerId) {					
					LastChatMessageDataManager.getInstance(this).ClearUnViewMessageCount(mPatientServerId);
					// false means that, if a page of older messages is still pending, an empty
					// result shows the "all loaded" toast and does not start another server
					// request.
					searchLocalMessage(false);
				}
			}
		}
	}
	
	@Override
    protected void onStart() {
        super.onStart();

        // A Flurry session runs from onStart to onStop, so each time the screen becomes visible it
        // is logged as one chat start event.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        FlurryAgent.logEvent("启动聊天");
    }
    
    @Override
    protected void onStop()	{
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

	protected void back() {
		ChatActivity.this.finish();
	}

	/**
	 * Text trimmed down to nothing is ignored, and with no network only the settings dialog is
	 * shown; otherwise the message is saved locally first, then shown, and only then pushed to the
	 * send service.
	 */
	protected void sendTextMessage() {
		String contString = mChatMessage.getText().toString().trim();
		if (contString.length() > 0) {
			if (!NetworkHelper.isNetworkConnected(this)) {
				showNetSettingDialog();
			} else {
				InstantMessage message = new InstantMessage();
				message.setContent(contString);
				message.setFrom(SessionManager.getInstance(
						getApplicationContext()).getSession().getUserId());
				message.setFromType(InstantMessage.USER_TYPE_DOCTOR);
				message.setTo(mPatientServerId);
				// The create time is set to Constants.MAX_DATE_VALUE and the id to the current
				// system time for this local copy before it is sent; the state is set to 2, the
				// same value resendMessage sets.
				message.setCreateTime(Constants.MAX_DATE_VALUE);
				message.setId(Utils.GetSystemTime());
				message.setToType(InstantMessage.USER_TYPE_PATIENT);
				message.setUUID(Utils.getUUID());
				message.setState(2);

				InstantMessageEntity messageEntity = InstantMessageDataManager
						.getInstance(this).AddInstantMessage(message,
								State.SYNCED, "", "", mPatientServerId);
				if (messageEntity != null) {
					messageEntity.setIsShowTime(false);
					// Appended straight to the shown list, with the time label turned off, so it
					// appears without waiting for a reload.
					mMessageEntityList.add(messageEntity);
					mListRefreshMode = ListRefreshMode.Manual;
					refreshListView();
					mChatMessage.setText("");
					mMessageListView.setSelection(mMessageListView.getCount() - 1);
					InstantMessageSendService.getInstance(
							getApplicationContext()).PushMessage(messageEntity);
				} else {
					ShowMessage("发送聊天信息失败！");
				}
			}
		}
	}

	/**
	 * Sets state 2 again and redraws the list, so the row changes before the same entity is pushed
	 * to the send service once more.
	 */
	protected void resendMessage(InstantMessageEntity messageEntity) {
		messageEntity.getInstantMessage().setState(2);
		refreshListView();
		InstantMessageSendService.getInstance(getApplicationContext())
				.PushMessage(messageEntity);
	}

	protected void saveImageAs(InstantMessageEntity messageEntity) {
		if (!NetworkHelper.isNetworkConnected(this)) {
			showNetSettingDialog();
		} else {
			// Downloads the message's docUrl off the UI thread into a path from FileCache;
			// SaveAsImageTask reports the outcome with a toast.
			String filePath = FileCache.getInstance().getImageSaveAsFilePath();
			new SaveAsImageTask().execute(
					messageEntity.getInstantMessage().getDocUrl(), filePath);
		}
	}
	
	@SuppressWarnings("deprecation")
	protected void copyMessageContent(InstantMessageEntity messageEntity) {
		ClipboardManager cmb = (ClipboardManager)getApplicationContext().getSystemService(CLIPBOARD_SERVICE);
		cmb.setText(messageEntity.getInstantMessage().getContent());
		ShowMessage("内容已经拷贝到剪贴板");
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu,
			View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view,
				menuInfo);
		// The menu treats list position 1 as entry 0 of mMessageEntityList, so the position is
		// lowered by one before the lookup; onContextItemSelected and the item click do the same.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int position = info.position - 1;
		InstantMessage message = mMessageEntityList.get(position)
				.getInstantMessage();
		menu.setHeaderTitle("请选择您的操作");

		// Messages with content are treated as text and get copy; messages with empty or null
		// content are treated as images and get save-as. Both kinds get resend only in state 3,
		// and every message gets delete.
		if (message.getContent() != null && message.getContent().length() > 0) {
			if (message.getState() == 3) {
				menu.add(0, ACTION_RESEND, 0, "重发");
			}
			
			menu.add(0, ACTION_COPY, 0, "拷贝");

		} else {
			if (message.getState() == 3) {
				menu.add(0, ACTION_RESEND, 0, "重发");
			}
			menu.add(0, ACTION_SAVEAS, 0, "另存为");
		}
		menu.add(0, ACTION_DELETE, 0, "删除");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;
		int currentID = item.getItemId();
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		int position = info.position - 1;
		// The chosen entity is kept in a field because the delete path reaches it later, through
		// the confirm dialog and the async result.
		mCurrentSelectedMessageEntity = mMessageEntityList.get(position);
		switch (currentID) {
		case ACTION_DELETE:
			deleteMessage(mCurrentSelectedMessageEntity);
			break;
		case ACTION_RESEND:
			resendMessage(mCurrentSelectedMessageEntity);
			break;
		case ACTION_SAVEAS:
			saveImageAs(mCurrentSelectedMessageEntity);
			break;
		case ACTION_COPY:
			copyMessageContent(mCurrentSelectedMessageEntity);
			break;
		default:
			result = super.onContextItemSelected(item);
			break;
		}

		return result;
	}

	/**
	 * In Manual mode it first shows the list's refresh indicator, then asks MessageService for
	 * this patient's messages from start 0.
	 */
	public void searchMessage() {
		if (mListRefreshMode == ListRefreshMode.Manual) {
			mMessageListView.clickToRefresh();
		}
		new MessageService(ChatActivity.this).handleNewMessageCommand(mPatientServerId , 0);
	}

	private class SearchLocalMessageTask extends
			AsyncTask<Boolean, String, List<InstantMessageEntity>> {
		
		/**
		 * Only read in the paging branch: when that finds nothing locally, true sends the request
		 * on to the server with mSearchStartTime as the boundary.
		 */
		public Boolean needSearchServer = false;
		
		@Override
		protected List<InstantMessageEntity> doInBackground(Boolean... params) {
			needSearchServer = params[0];
			long toUserID = mPatientServerId;
			List<InstantMessageEntity> list ;
			// The mode is read on the worker thread and again in onPostExecute, so a change made
			// between the two can send the query and the merge down different branches.
			if(mListRefreshMode == ListRefreshMode.Manual) {
				list = InstantMessageDataManager.getInstance(
					ChatActivity.this).GetLatestMessageList(toUserID, mSearchStartTime, 0);
			}else {
				list = InstantMessageDataManager.getInstance(
						ChatActivity.this).GetLatestMessageList(toUserID, 0, mSearchStartTime);
			}
			return list;
		}

		@Override
		protected void onPostExecute(List<InstantMessageEntity> resultList) {
			
			if (mListRefreshMode == ListRefreshMode.Manual) {
				mMessageEntityList.clear();
				mMessageEntityList.addAll(resultList);
			}
			else {
				if (resultList.size() == 0) {
					if(needSearchServer) {
						new MessageService(ChatActivity.this).handleNewMessageCommand(mPatientServerId , mSearchStartTime);
						// Returning here leaves the mode at ListPull, skips the refresh, and keeps
						// the start time, so if a broadcast for this patient comes next, the
						// paging query runs again.
						return;
					}else {
						ShowMessage("已获取所有聊天记录");
					}
				} else {
					// Walking backwards and inserting at 0 keeps the page's own order at the
					// front, e.g. page [a,b,c] and list [d] give [c,d], then [b,c,d], then
					// [a,b,c,d].
					for (int i = resultList.size() - 1; i >= 0; i--) {
						mMessageEntityList.add(0, resultList.get(i));
					}
				}
			}

			if (mMessageEntityList.size()>0){
				mSearchStartTime = mMessageEntityList.get(0).getCreateTime();
			}

			refreshListView();
			// The older page is in, so a later new-message broadcast reloads the newest messages
			// instead of paging again.
			mListRefreshMode = ListRefreshMode.Manual;
		}
	}

	public void searchLocalMessage(Boolean needSearchServer) {
		new SearchLocalMessageTask().execute(needSearchServer);
	}

	/**
	 * Ends the pull indicator, redraws from the shared list, and scrolls down only when the mode
	 * is Manual or None.
	 */
	private void refreshListView() {
		mMessageListView.onRefreshComplete();
		mMessageAdapter.notifyDataSetChanged();

		if (mListRefreshMode == ListRefreshMode.Manual
				|| mListRefreshMode == ListRefreshMode.None) {
			mMessageListView.setSelection(mMessageListView.getBottom());
		}
	}

	/**
	 * Only the confirm button continues; handleDeleteMessage uses mCurrentSelectedMessageEntity,
	 * not the argument passed in here.
	 */
	private void deleteMessage(final InstantMessageEntity messageEntity) {
		new AlertDialog.Builder(this)
				.setMessage("确认要删除选中的消息吗？")
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int which) {
							}
						})
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								handleDeleteMessage();
							}
						}).show();
	}

	private class DeleteMessageTask extends
			AsyncTask<String, String, RestResult> {
		@Override
		protected RestResult doInBackground(String... params) {
			// The server id goes in as a decimal string and is parsed back to a long here, e.g.
			// "1234" gives 1234L.
			return RestClient.deleteInstantMessage(Long.parseLong(params[0]));
		}

		@Override
		protected void onPostExecute(RestResult restResult) {
			handleDeleteMessageResult(restResult);
		}
	}

	private void handleDeleteMessage() {
		if (!NetworkHelper.isNetworkConnected(this)) {
			showNetSettingDialog();
		} else {
			startProgressDialog("删除中，请稍候...");
			new DeleteMessageTask().execute(Long
					.toString(mCurrentSelectedMessageEntity.getServerId()));
		}
	}

	/**
	 * The progress dialog started by handleDeleteMessage is closed first. On success the same
	 * server id is removed from the local store and the newest messages are reloaded; on failure
	 * the list is left as it was.
	 */
	private void handleDeleteMessageResult(RestResult restResult) {
		this.stopProgressDialog();
		if (restResult.getResult()) {
			InstantMessageDataManager.getInstance(this).DeleteInstantMessage(
					mCurrentSelectedMessageEntity.getServerId());
			mListRefreshMode = ListRefreshMode.Manual;
			searchLocalMessage(true);
		} else {
			showAlert(R.string.delete_fail);
		}
	}

	protected void sendImageMessage() {
		// An empty pick does nothing; the network check runs after it, so with no network and no
		// files no dialog is shown.
		if (mFileList.size() == 0) return;
		if(!NetworkHelper.isNetworkConnected(this)){
			showNetSettingDialog();
		}
		else{
			new SendImageMessageTask().execute();
		}
	}

	private class SaveAsImageTask extends
			AsyncTask<String, String, Boolean> {
		String filePath;
		@Override
		protected Boolean doInBackground(String... params) {
			String url = params[0];
			filePath = params[1];
			return Utils.downloadFile(url, filePath);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				ShowMessage("图片已保存至" + filePath);
			} else {
				ShowMessage("图片保存失败");
			}
		}
	}

	// ============================eventhandler==========================

	ChatPullListView.OnRefreshListener mRefreshListener = new ChatPullListView.OnRefreshListener() {

		// A pull switches to paging mode and allows a server request if the local store has no
		// older messages.
		public void onRefresh() {
			mListRefreshMode = ListRefreshMode.ListPull;
			searchLocalMessage(true);
		}
	};

	View.OnClickListener mListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnback: {
				back();
				break;
			}
			case R.id.btn_send: {
				sendTextMessage();
				break;
			}
			case R.id.btn_camera:{
				showImageSourceSelectDialog();
				break;
			}
			default: break;
			}
		}
	};

	AdapterView.OnItemClickListener mListItemListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Uses the same one-lower position as the long-press menu.
			mCurrentSelectedMessageEntity = mMessageEntityList
					.get(position - 1);
		}
	};

	private class SendImageMessageTask extends AsyncTask<String, InstantMessageEntity, Boolean> {
		/** The pick this task sends, copied on the UI thread, as a new pick clears mFileList. */
		private List<UploadDocument> mFiles = new ArrayList<UploadDocument>(mFileList);

		@Override
		protected Boolean doInBackground(String... params) {
			InstantMessage message = new InstantMessage();
			try {
				// Each file is compressed to fit 400 by 800, and its thumbnail is made from that
				// compressed copy at 70 by 70. A file that fails either step, or that can't be
				// stored, is skipped and the loop goes on.
				for (int i = 0; i < mFiles.size(); i++) {
					
					UploadDocument uploadDoc = mFiles.get(i);
					
					String filePath = FileCache.getInstance().getNewImageFilePath();
					String thumbFilePath = FileCache.getInstance().getNewThumbnailImageFilePath();
					if(!ImageHelper.compressAndRotatingImage(uploadDoc.fileName,
							filePath, 400, 800)) continue;
					if(!ImageHelper.compressAndRotatingImage(filePath,
							thumbFilePath, 70, 70)) continue;
					
					message = new InstantMessage();
					message.setContent("");
					message.setFrom(SessionManager.getInstance(
							getApplicationContext()).getSession().getUserId());
					message.setFromType(InstantMessage.USER_TYPE_DOCTOR);
					message.setTo(mPatientServerId);
					message.setToType(InstantMessage.USER_TYPE_PATIENT);
					message.setMimetype(uploadDoc.mimeType);
					message.setUUID(Utils.getUUID());
					message.setCreateTime(Constants.MAX_DATE_VALUE);
					message.setId(Utils.GetSystemTime());
					message.setState(2);
					
					InstantMessageEntity messageEntity = InstantMessageDataManager
							.getInstance(ChatActivity.this).AddInstantMessage(message,
									State.SYNCED, filePath, thumbFilePath, mPatientServerId);
					if (messageEntity != null) {
						messageEntity.setIsShowTime(false);
						InstantMessageSendService.getInstance(
								getApplicationContext()).PushMessage(messageEntity);
					}
					else continue;
					
					// Reached only for images that were stored, so each one is added to the list on
					// the UI thread and triggers a refresh scrolled to the end.
					publishProgress(messageEntity);
				}

			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}

			return true;
		}

		@Override
		protected void onProgressUpdate(InstantMessageEntity... progress) {
			// Runs on the UI thread, so adding to the shared list and redrawing are done here and
			// not in doInBackground.
			mMessageEntityList.add(progress[0]);
			mListRefreshMode = ListRefreshMode.Manual;
			refreshListView();
			mMessageListView.setSelection(mMessageListView.getCount() - 1);
		}

		@Override
		protected void onPostExecute(Boolean isSent) {
			if (!isSent) {
				ShowMessage("发送聊天信息失败！");
			}
		}
	}

	private void showImageSourceSelectDialog(){
		
		// Cleared before the source is chosen, so an earlier pick is not sent again if this one is
		// cancelled.
		mFileList.clear();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("请选择图像来源");
		String[] items = { "相机","本地相册"};
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				switch (item) {
				case 0: {
					goCustomGallery(true);
					break;
				}
				case 1: {
					goCustomGallery(false);
					break;
				}
				}
			}
		});
		builder.show();
	}
	private void goCustomGallery(Boolean isCamera) {
		
		if (isCamera){
			Intent intent = new Intent(Action.ACTION_CAMERA);
			startActivityForResult(intent,REQUEST_CODE_PICK_CUSTOM_IMAGE);
		}else{
			Intent intent = new Intent(Action.ACTION_MULTIPLE_PICK);
			startActivityForResult(intent, REQUEST_CODE_PICK_CUSTOM_IMAGE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if (resultCode == RESULT_OK) {
			mFileList.clear();

			if (requestCode == REQUEST_CODE_PICK_CUSTOM_IMAGE) {
				// Either source returns its paths under PickImageActivity.EXTRA_ALL_PATH, and each
				// path is sent as a JPEG image.
				String[] allImagePaths = data.getStringArrayExtra(PickImageActivity.EXTRA_ALL_PATH);
				for (int i = 0; i < allImagePaths.length; i++) {
					mFileList.add(new UploadDocument(allImagePaths[i],Document.MimeType.IMAGE_JPEG));
				}			
				sendImageMessage();
			}
		} 
	}

	/**
	 * Pairs a picked file path with the MIME type that SendImageMessageTask puts on the outgoing
	 * message.
	 */
	public static class UploadDocument {
		public String fileName;
		public String mimeType;
		public UploadDocument(String fileName,String mimeType) {
			this.fileName = fileName;
			this.mimeType = mimeType;
		}
	}
	
	public void clearChatMessageNotification() {
		String ns = NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
		// Cancels the notification by its fixed chat-message id, which removes it whichever
		// patient it was for.
		mNotificationManager.cancel(com.quarator.emr.android.doctor.common.Constants.ID_NOTIFICATION_CHAT_MESSAGE);
	}

}
