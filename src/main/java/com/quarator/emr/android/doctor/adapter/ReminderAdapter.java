/*
 * Feeds a list view with one row per NotificationTask. getCount and getItem read the list given to
 * the constructor. getView inflates a row once and keeps its three child views in a ViewHolder
 * stored as the row's tag. On every call it fills in the content, the formatted creation time and
 * a coloured dot chosen from the task type.
 */
package com.quarator.emr.android.doctor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarator.emr.android.common.entity.NotificationTask;
import com.quarator.emr.android.common.util.Utils;
import com.quarator.emr.android.doctor.common.Constants;
import com.quarator.emr.client.android.R;

import java.util.List;

public class ReminderAdapter extends BaseAdapter {

	/**
	 * Kept as passed and read directly, so rows show whatever the caller's list holds; a null list
	 * counts as zero rows.
	 */
	private List<NotificationTask> mReminderList;
	private Context context;

	public ReminderAdapter(Context context, List<NotificationTask> reminderList) {
		this.mReminderList = reminderList;
		this.context = context;
	}

	@Override
	public int getCount() {

		if (mReminderList != null) {
			return mReminderList.size();
		} else {
			return 0;
		}
	}

	@Override
	public Object getItem(int position) {
		return mReminderList.get(position);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		// A recycled row with no tag is inflated afresh, because the holder cast below needs the
		// tag set in this branch.
		if (convertView == null || convertView.getTag() == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.list_reminder, null);
			holder.tvReminderContent = (TextView) convertView
					.findViewById(R.id.tv_reminder_content);
			holder.tvReminderDate = (TextView) convertView
					.findViewById(R.id.tv_reminder_date);
			holder.ivReminderType = (ImageView) convertView
					.findViewById(R.id.iv_reminder_type);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		NotificationTask entity = mReminderList.get(pos);
		holder.tvReminderContent.setText(entity.getContent());

		holder.tvReminderDate.setText(Utils.ConvertDateToString(
				entity.getCreateTime(), Constants.CHN_DATE_FORMATER));

		// Type is matched by exact string: TYPE_DRUG_USE gives green and TYPE_RE_EXAM gives blue.
		// Any other value gives red, including one that differs only in case.
		if (entity.getType().equals("TYPE_DRUG_USE")) {
			holder.ivReminderType.setImageResource(R.drawable.dot_green);
		} else if (entity.getType().equals("TYPE_RE_EXAM")) {
			holder.ivReminderType.setImageResource(R.drawable.dot_blue);
		} else {
			holder.ivReminderType.setImageResource(R.drawable.dot_red);
		}

		return convertView;
	}

	private static class ViewHolder {
		public TextView tvReminderContent;
		public TextView tvReminderDate;
		public ImageView ivReminderType;

	}
}
