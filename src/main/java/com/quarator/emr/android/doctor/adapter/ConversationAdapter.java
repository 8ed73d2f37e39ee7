/*
 * Binds each ChatMessage of a conversation list to a listitem_conversation row of a ListView.
 * getView reuses a row through the ViewHolder kept in its tag and fills name, time, content and
 * avatar straight from the message. It then finds the patient by the message's local id, reads the
 * unread count by that patient's server id, and hands the count to
 * PatientListAdapter.setUnreadBadge. The list is kept by reference, not copied, so changes to it
 * show once the adapter is notified.
 */
package com.quarator.emr.android.doctor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarator.emr.android.common.dao.entity.PatientEntity;
import com.quarator.emr.android.common.data.LastChatMessageDataManager;
import com.quarator.emr.android.common.data.LastChatMessageDataManager.ChatMessage;
import com.quarator.emr.android.common.data.PatientDataManager;
import com.quarator.emr.android.common.util.ImageLoader;
import com.quarator.emr.client.android.R;

import java.util.List;

/**
 * Conversation rows: the partner's avatar and name, the last message ("[图片]" for an image) with
 * its time, and the unread count. ChatMessage.userID is the patient's local id; the unread count
 * is kept by the server id, so it is read through the patient entity. No header view: position =
 * list index.
 */
public class ConversationAdapter extends BaseAdapter {
	private Context context;
	private List<ChatMessage> mConversations;
	private ImageLoader mAvatarLoader;

	public ConversationAdapter(Context context, List<ChatMessage> conversations) {
		this.context = context;
		mConversations = conversations;
		// One loader serves every row, with icon_avatar_default as the image shown until an avatar
		// loads or when there is none.
		mAvatarLoader = new ImageLoader(context, R.drawable.icon_avatar_default, 100);
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the ListView shows no rows.
		return mConversations != null ? mConversations.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mConversations.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so a row's id changes when the list is reordered; BaseAdapter reports
		// these ids as not stable.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A recycled row without a ViewHolder tag is inflated afresh, so the cast below only ever
		// sees a ViewHolder.
		if (convertView == null || convertView.getTag() == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.listitem_conversation, null);
			holder.avatar = (ImageView) convertView.findViewById(R.id.iv_conv_avatar);
			holder.name = (TextView) convertView.findViewById(R.id.tv_conv_name);
			holder.time = (TextView) convertView.findViewById(R.id.tv_conv_time);
			holder.content = (TextView) convertView.findViewById(R.id.tv_conv_content);
			holder.unread = (TextView) convertView.findViewById(R.id.tv_conv_unread);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		ChatMessage item = mConversations.get(position);
		// A null or empty name shows the placeholder "未命名患者".
		holder.name.setText(item.userName != null && item.userName.length() > 0 ? item.userName : "未命名患者");
		// Rows built from a local message have no time (0): nothing is shown then.
		holder.time.setText(ChatMessageAdapter.formatMessageTime(item.createTime));
		// Null or empty text is taken to mean an image message.
		holder.content.setText(item.content != null && item.content.length() > 0 ? item.content : "[图片]");
		mAvatarLoader.DisplayImage(item.avatarURL, holder.avatar);

		int unread = 0;
		// The cast narrows userID to the int id that the local lookup takes.
		PatientEntity patient = PatientDataManager.getInstance(context).GetPatientEntityById((int) item.userID);
		// With no local patient, or one without patient data, the count stays 0, and
		// setUnreadBadge hides the badge.
		if (patient != null && patient.getPatient() != null) {
			unread = LastChatMessageDataManager.getInstance(context)
					.GetUnViewMessageCount(patient.getPatient().getId());
		}
		PatientListAdapter.setUnreadBadge(holder.unread, unread);
		return convertView;
	}

	private static class ViewHolder {
		ImageView avatar;
		TextView name;
		TextView time;
		TextView content;
		TextView unread;
	}
}
