/*
 * Feeds a ListView with blood-pressure rows. Position 0 draws fixed column titles on a grey
 * background, and every other position draws the time, systolic, diastolic and pulse values from
 * its entity. Views are recycled through a ViewHolder tag, so each branch sets every field and the
 * background it uses.
 */
package com.quarator.emr.android.doctor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quarator.emr.android.common.dao.entity.BloodPressureEntity;
import com.quarator.emr.android.common.entity.BloodPressure;
import com.quarator.emr.android.common.util.Utils;
import com.quarator.emr.client.android.R;

import java.util.List;

/**
 * Blood-pressure readings of the chart's date range, under the chart header. The fragment puts a
 * blank entity at index 0: row 0 is the column-title row and its entity is not read.
 */
public class BPHistoryAdapter extends BaseAdapter {
	private Context context;
	private List<BloodPressureEntity> mBPList;

	public BPHistoryAdapter(Context context, List<BloodPressureEntity> list) {
		this.context = context;
		mBPList = list;
	}

	@Override
	public int getCount() {
		// A null list shows nothing rather than failing.
		return mBPList != null ? mBPList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mBPList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A recycled view without a holder tag is inflated anew.
		if (convertView == null || convertView.getTag() == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.listitem_bp_history, null);
			holder.time = (TextView) convertView.findViewById(R.id.tv_bp_time);
			holder.sbp = (TextView) convertView.findViewById(R.id.tv_bp_sbp);
			holder.dbp = (TextView) convertView.findViewById(R.id.tv_bp_dbp);
			holder.pulse = (TextView) convertView.findViewById(R.id.tv_bp_pulse);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Row 0 returns before its entity is read, so the blank entity at index 0 needs no date or
		// reading.
		if (position == 0) {
			convertView.setBackgroundColor(0xFFEEEEEE);
			holder.time.setText("测量时间");
			holder.sbp.setText("收缩压");
			holder.dbp.setText("舒张压");
			holder.pulse.setText("脉搏");
			return convertView;
		}

		// Reset to white because a recycled view may be the grey title row.
		convertView.setBackgroundColor(0xFFFFFFFF);
		BloodPressureEntity entity = mBPList.get(position);
		BloodPressure bp = entity.getBloodPressure();
		holder.time.setText(Utils.ConvertDateToString(entity.getCreateDate(), "MM-dd HH:mm"));
		// A missing reading shows "-" in all three value columns, while the time is still shown.
		holder.sbp.setText(bp != null ? String.valueOf(bp.getBps()) : "-");
		holder.dbp.setText(bp != null ? String.valueOf(bp.getBpd()) : "-");
		holder.pulse.setText(bp != null ? String.valueOf(bp.getPulse()) : "-");
		return convertView;
	}

	private static class ViewHolder {
		TextView time;
		TextView sbp;
		TextView dbp;
		TextView pulse;
	}
}
