/*
 * Binds chat messages to two row layouts, chosen per message by sender. getItemViewType compares
 * the sender with the patient's server id. getView inflates or reuses the matching layout and
 * fills in the time, avatar, text or image, and send state. showImage prefers a local file and
 * falls back to loading the server url. The avatar urls arrive later through the setters, which
 * redraw the list.
 */
package com.quarator.emr.android.doctor.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quarator.emr.android.common.Constants;
import com.quarator.emr.android.common.dao.entity.InstantMessageEntity;
import com.quarator.emr.android.common.entity.InstantMessage;
import com.quarator.emr.android.common.util.FileUtils;
import com.quarator.emr.android.common.util.ImageHelper;
import com.quarator.emr.android.common.util.ImageLoader;
import com.quarator.emr.android.common.util.Utils;
import com.quarator.emr.client.android.R;

import java.util.Calendar;
import java.util.List;

/**
 * Chat rows: messages from the patient (from == toUserServerId) on the left, the doctor's own on
 * the right. A message shows its text, or when the text is empty its image (local thumbnail or
 * file, else the server url). Own messages show their state: 2 sending (spinner), 3 failed.
 * The time stamp shows when the entity's show-time flag is set and the time is real (not
 * Constants.MAX_DATE_VALUE, the placeholder of an unsent message).
 * ChatPullListView adds one header view; positions here are list indices.
 */
public class ChatMessageAdapter extends BaseAdapter {
	private static final int TYPE_LEFT = 0;
	private static final int TYPE_RIGHT = 1;
	/**
	 * Size bound passed both to ImageHelper and to the picture loader, so local and downloaded
	 * images are sized alike.
	 */
	private static final int IMAGE_SIZE = 200;

	private Context context;
	private List<InstantMessageEntity> mMessageList;
	private long mToUserServerId;
	private String mCurrentUserAvatar;
	private String mToUserAvatar;
	private ImageLoader mAvatarLoader;
	private ImageLoader mImageLoader;

	public ChatMessageAdapter(Context context, List<InstantMessageEntity> messages, long toUserServerId) {
		this.context = context;
		mMessageList = messages;
		mToUserServerId = toUserServerId;
		// Avatars get the default avatar and size 100; message pictures get an empty placeholder
		// and IMAGE_SIZE.
		mAvatarLoader = new ImageLoader(context, R.drawable.icon_avatar_default, 100);
		mImageLoader = new ImageLoader(context,
				com.quarator.emr.android.common.R.drawable.empty_image_small, IMAGE_SIZE);
	}

	/** Avatar url of the logged-in doctor, shown on the right. */
	public void setCurrentUserAvatar(String url) {
		mCurrentUserAvatar = url;
		// Redraws so that rows already on screen pick up the new avatar.
		notifyDataSetChanged();
	}

	/** Avatar url of the patient, shown on the left. */
	public void setToUserAvatar(String url) {
		mToUserAvatar = url;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mMessageList != null ? mMessageList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mMessageList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// With two types, ListView only passes back a recycled view from the same side, so the
		// holder's layout matches the row.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		InstantMessage message = mMessageList.get(position).getInstantMessage();
		// Any sender other than the patient counts as the right-hand side.
		return message.getFrom() == mToUserServerId ? TYPE_LEFT : TYPE_RIGHT;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		boolean left = getItemViewType(position) == TYPE_LEFT;
		ViewHolder holder;
		if (convertView == null || convertView.getTag() == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					left ? R.layout.listitem_chat_left : R.layout.listitem_chat_right, null);
			holder.time = (TextView) convertView.findViewById(R.id.tv_chat_time);
			holder.avatar = (ImageView) convertView.findViewById(R.id.iv_chat_avatar);
			holder.content = (TextView) convertView.findViewById(R.id.tv_chat_content);
			holder.image = (ImageView) convertView.findViewById(R.id.iv_chat_image);
			// only in the right-hand row
			holder.sending = (ProgressBar) convertView.findViewById(R.id.pb_chat_sending);
			holder.failed = (TextView) convertView.findViewById(R.id.tv_chat_failed);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		InstantMessageEntity entity = mMessageList.get(position);
		InstantMessage message = entity.getInstantMessage();

		// Hidden when the flag is off or when formatMessageTime gives an empty string, so an
		// unsent message shows no stamp.
		String time = entity.isShowTime() ? formatMessageTime(entity.getCreateTime()) : "";
		holder.time.setText(time);
		holder.time.setVisibility(time.length() > 0 ? View.VISIBLE : View.GONE);

		// Left rows take the patient's avatar and right rows the doctor's.
		mAvatarLoader.DisplayImage(left ? mToUserAvatar : mCurrentUserAvatar, holder.avatar);

		// Text wins: a message with text never shows its image. Both branches set the other view
		// to GONE because views are reused.
		if (message.getContent().length() > 0) {
			holder.content.setText(message.getContent());
			holder.content.setVisibility(View.VISIBLE);
			holder.image.setVisibility(View.GONE);
		} else {
			holder.content.setVisibility(View.GONE);
			holder.image.setVisibility(View.VISIBLE);
			showImage(entity, holder.image);
		}

		// Only the right layout has the state views, so a null spinner marks a left row.
		if (holder.sending != null) {
			holder.sending.setVisibility(message.getState() == 2 ? View.VISIBLE : View.GONE);
			holder.failed.setVisibility(message.getState() == 3 ? View.VISIBLE : View.GONE);
		}
		return convertView;
	}

	private void showImage(InstantMessageEntity entity, ImageView view) {
		// Order of preference: thumbnail, then the full local file, then a download by url.
		String path = entity.getThumbFilePath();
		if (!FileUtils.fileIsExists(path)) {
			path = entity.getFilePath();
		}
		Bitmap bitmap = FileUtils.fileIsExists(path) ? ImageHelper.getBitmap(path, IMAGE_SIZE) : null;
		if (bitmap != null) {
			// detaches the view from any download still pending for a recycled row
			mImageLoader.DisplayImage(null, view);
			view.setImageBitmap(bitmap);
		} else {
			mImageLoader.DisplayImage(entity.getInstantMessage().getDocUrl(), view);
		}
	}

	/**
	 * "HH:mm" today, "MM-dd HH:mm" this year, else "yyyy-MM-dd HH:mm"; "" for no time (0) or the
	 * unsent placeholder Constants.MAX_DATE_VALUE.
	 */
	static String formatMessageTime(long time) {
		// Zero, negative and placeholder times give no stamp.
		if (time <= 0 || time >= Constants.MAX_DATE_VALUE) {
			return "";
		}
		Calendar now = Calendar.getInstance();
		Calendar then = Calendar.getInstance();
		then.setTimeInMillis(time);
		// The year is checked first, since DAY_OF_YEAR alone would match the same date in another
		// year. A time from last March gives yyyy-MM-dd HH:mm, and one from yesterday gives MM-dd
		// HH:mm.
		if (then.get(Calendar.YEAR) != now.get(Calendar.YEAR)) {
			return Utils.ConvertDateToString(time, "yyyy-MM-dd HH:mm");
		}
		if (then.get(Calendar.DAY_OF_YEAR) != now.get(Calendar.DAY_OF_YEAR)) {
			return Utils.ConvertDateToString(time, "MM-dd HH:mm");
		}
		return Utils.ConvertDateToString(time, "HH:mm");
	}

	private static class ViewHolder {
		TextView time;
		ImageView avatar;
		TextView content;
		ImageView image;
		ProgressBar sending;
		TextView failed;
	}
}
