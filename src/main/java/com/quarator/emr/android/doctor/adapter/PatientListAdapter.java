/*
 * Binds each PatientEntity to a listitem_patient row, reusing rows through a ViewHolder kept in
 * the row tag. From the entity's PatientFull it fills name, gender, age and avatar. It picks one
 * tag, with followed taking precedence over favourite, and shows the visit date only when there is
 * one. For followed patients only, it reads the unread count by patient id. setUnreadBadge is
 * package-visible so ConversationAdapter draws its badge the same way.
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
import com.quarator.emr.android.common.entity.PatientFull;
import com.quarator.emr.android.common.util.ImageLoader;
import com.quarator.emr.client.android.R;

import java.util.List;

/**
 * Patient list rows: avatar, name, gender, age, a tag for followed or favourite patients, the
 * visit date, and for a followed patient the count of unread chat messages.
 * The list sits under the pull header of RTPullListView; clicks are handled by the activity.
 */
public class PatientListAdapter extends BaseAdapter {
	private List<PatientEntity> mPatientList;
	private Context context;
	private ImageLoader mAvatarLoader;

	public PatientListAdapter(Context context, List<PatientEntity> patients) {
		this.context = context;
		mPatientList = patients;
		mAvatarLoader = new ImageLoader(context, R.drawable.icon_avatar_default, 100);
	}

	@Override
	public int getCount() {
		// A null list counts as empty.
		return mPatientList != null ? mPatientList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mPatientList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions and change if the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A recycled row without a ViewHolder tag is inflated afresh, so the cast below only ever
		// sees a ViewHolder.
		if (convertView == null || convertView.getTag() == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.listitem_patient, null);
			holder.avatar = (ImageView) convertView.findViewById(R.id.iv_patient_avatar);
			holder.name = (TextView) convertView.findViewById(R.id.tv_patient_name);
			holder.gender = (TextView) convertView.findViewById(R.id.tv_patient_gender);
			holder.age = (TextView) convertView.findViewById(R.id.tv_patient_age);
			holder.tag = (TextView) convertView.findViewById(R.id.tv_patient_tag);
			holder.visit = (TextView) convertView.findViewById(R.id.tv_patient_visit);
			holder.unread = (TextView) convertView.findViewById(R.id.tv_patient_unread);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		PatientFull patient = mPatientList.get(position).getPatient();
		String name = patient.getFirstName();
		// Only the length is checked, so the first name is expected to be non-null; an empty one
		// falls back to the placeholder.
		if (name.length() == 0) {
			name = "未命名患者";
		}
		holder.name.setText(name);
		holder.gender.setText(patient.getGenderName());
		holder.age.setText(patient.getAge());
		mAvatarLoader.DisplayImage(patient.getAvatarUrl(), holder.avatar);

		// providerId 0 marks a patient followed through the server (see PatientListActivity).
		boolean attended = patient.getProviderId() == 0;
		// A followed patient shows only the follow tag even when also a favourite; with neither,
		// the tag is taken out of the layout.
		if (attended) {
			holder.tag.setText("关注");
			holder.tag.setVisibility(View.VISIBLE);
		} else if (patient.isFavorite()) {
			holder.tag.setText("收藏");
			holder.tag.setVisibility(View.VISIBLE);
		} else {
			holder.tag.setVisibility(View.GONE);
		}

		String visit = patient.getVisitingTime();
		// A null or empty visit time hides the line, so a recycled row never keeps the previous
		// patient's date.
		if (visit != null && visit.length() > 0) {
			holder.visit.setText("就诊日期：" + visit);
			holder.visit.setVisibility(View.VISIBLE);
		} else {
			holder.visit.setVisibility(View.GONE);
		}

		// Unread counts are kept by the partner's server id, which is getPatient().getId().
		int unread = attended ? LastChatMessageDataManager.getInstance(context)
				.GetUnViewMessageCount(patient.getId()) : 0;
		setUnreadBadge(holder.unread, unread);
		return convertView;
	}

	/** Shows a count badge, "99+" above 99; hidden for 0. */
	static void setUnreadBadge(TextView badge, int count) {
		if (count > 0) {
			// Example: 5 shows "5", 99 shows "99", 100 shows "99+".
			badge.setText(count > 99 ? "99+" : String.valueOf(count));
			badge.setVisibility(View.VISIBLE);
		} else {
			// Zero or a negative count hides the badge, which also clears a badge left on a
			// recycled row.
			badge.setVisibility(View.GONE);
		}
	}

	private static class ViewHolder {
		ImageView avatar;
		TextView name;
		TextView gender;
		TextView age;
		TextView tag;
		TextView visit;
		TextView unread;
	}
}
