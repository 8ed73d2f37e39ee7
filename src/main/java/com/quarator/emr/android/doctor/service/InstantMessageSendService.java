/*
 * Sends queued chat messages one at a time on a background task, saving each result locally and
 * announcing it with a broadcast. PushMessage adds a message to a shared queue and starts a
 * SendMessageTask when none is running. The task removes and sends messages until the queue is
 * empty, and onPostExecute starts a new task if more arrived meanwhile. Each message is stored as
 * sent or failed, a successful one also becomes the recipient's last-chat preview, and a broadcast
 * naming the recipient follows. One instance holds the Context given on first use.
 */
package com.quarator.emr.android.doctor.service;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.quarator.emr.android.common.dao.entity.InstantMessageEntity;
import com.quarator.emr.android.common.data.InstantMessageDataManager;
import com.quarator.emr.android.common.data.LastChatMessageDataManager;
import com.quarator.emr.android.common.entity.InstantMessage;
import com.quarator.emr.android.common.rest.RestClient;
import com.quarator.emr.android.common.rest.RestResult;
import com.quarator.emr.android.common.util.Utils;
import com.quarator.emr.android.doctor.common.Constants;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit.mime.TypedFile;

public class InstantMessageSendService {

	protected static final String TAG = "InstantMessageSendService";

	/**
	 * Created on the first getInstance call; the Context passed to later calls is ignored.
	 */
	private static InstantMessageSendService INSTANCE = null;

	protected Context mContext = null;

	/**
	 * Synchronized because PushMessage adds on the caller's thread while doInBackground removes on
	 * a worker thread.
	 */
	private List<InstantMessageEntity> mMessageEntityList = Collections.synchronizedList(new ArrayList<InstantMessageEntity>());

	/**
	 * This is set in onPreExecute and cleared in onPostExecute. PushMessage starts a new task only
	 * while it is false; onPostExecute starts one for a message pushed after the task's last look at
	 * the queue.
	 */
	private Boolean mIsSending = false;

	private class SendMessageTask extends AsyncTask<Integer, Long, Void> {
		// 可变长的输入参数，与AsyncTask.exucute()对应 
		@Override 
		protected Void doInBackground(Integer... params) { 
			while (mMessageEntityList.size() > 0) {
				// Removing index 0 sends messages in the order they were pushed.
				InstantMessageEntity messageEntity = mMessageEntityList.remove(0);
				TypedFile file = null;
				// A null or empty path means a text-only message, sent with a null file part.
				if (messageEntity.getFilePath() != null && messageEntity.getFilePath().length() > 0) {
					File myFile = new File(messageEntity.getFilePath());
					file = new TypedFile(messageEntity.getInstantMessage().getMimetype(),myFile);
				}
				messageEntity.getInstantMessage().setId(0L);
				RestResult restResult = RestClient.sendInstantMessage(messageEntity.getInstantMessage(), file);
				if (restResult != null && restResult.getResult()) {
					// The server's copy replaces the local message, so the stored entity gets the
					// server id and creation time.
					InstantMessage msg = (InstantMessage) restResult.getRestEntity();
					// 1: sent successfully
					msg.setState(1);
					messageEntity.setInstantMessage(msg);
					messageEntity.setServerId(msg.getId());
					messageEntity.setCreateTime(msg.getCreateTime());
					String lastmsgContent = msg.getContent();
					// An empty text is shown as this bracketed placeholder in the last-chat
					// preview, which covers image messages.
					if (lastmsgContent.length() == 0) lastmsgContent ="[图片]";
					LastChatMessageDataManager.ChatMessage chatMessage = 
						new LastChatMessageDataManager.ChatMessage(msg.getCreateTime(), lastmsgContent);
					LastChatMessageDataManager.getInstance(mContext).SetLastChatMessage(msg.getTo(), chatMessage);
				}
				else {
					// 3: sending failed
					messageEntity.getInstantMessage().setState(3);
					messageEntity.getInstantMessage().setId(0L);
					messageEntity.setServerId(0L);
				}
				// Saved on both paths, so the stored state always matches the outcome of this
				// attempt.
				InstantMessageDataManager.getInstance(mContext).ModifyInstantMessage(messageEntity);
				this.publishProgress(messageEntity.getTo());
			}

			return null; 
		} 

		@Override 
		protected void onProgressUpdate(Long... toUsers) { 
			// Runs on the main thread once per message, after that message has been saved.
			sendChatBroadcast(toUsers[0]);
		}  

		@Override 
		protected void onPreExecute() {  
			mIsSending = true;
		} 

		@Override 
		protected void onPostExecute(Void result) { 
			// Locks the same monitor as PushMessage, so a message added after the loop's last
			// check is either picked up here or starts its own task.
			synchronized (InstantMessageSendService.this) {
				mIsSending = false;
				if (mMessageEntityList.size() > 0) {
					new SendMessageTask().execute();
				}
			}
		} 
	}
	private InstantMessageSendService(Context context) {
		mContext = context;
	}

	/**
	 * Returns the single shared instance; the context argument matters only on the first call.
	 */
	public static InstantMessageSendService getInstance(Context context) {
		if (INSTANCE == null) {
			INSTANCE = new InstantMessageSendService(context);
		}
		return INSTANCE;
	}

	//消息入队
	public synchronized void PushMessage(InstantMessageEntity messageEntity) {
		mMessageEntityList.add(messageEntity);
		if (!mIsSending) {
			new SendMessageTask().execute();
		}
	}

	public void sendChatBroadcast(long toUser) {
		Intent intent = new Intent(
				Constants.BROADCAST_ACTION);
		intent.putExtra(Constants.BROADCAST_TYPE, Constants.BROADCAST_TYPE_CHAT_MESSAGE);
		// The recipient id goes out as a string, so receivers must parse it back.
		intent.putExtra(Constants.BROADCAST_ARGS, Utils.long2str(toUser));
		mContext.sendBroadcast(intent);

	}

}
