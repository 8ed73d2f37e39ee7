/*
 * Binds one record per row, with no placeholder and no position shift. It uses
 * RecordListAdapter.RecordHolder so these rows look exactly like those of the editable record
 * list. Rows are reused through the holder kept in the row tag, and a null list counts as empty.
 */
package com.quarator.emr.android.doctor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.quarator.emr.android.common.dao.entity.RecordEntity;
import com.quarator.emr.client.android.R;

import java.util.List;

/**
 * Read-only record rows of a followed patient (AttendPatientRecordListFragment, under the patient
 * summary header): one row per record, no placeholder.
 */
public class RecordListPAdapter extends BaseAdapter {
	private Context context;
	private List<RecordEntity> mRecordList;

	public RecordListPAdapter(Context context, List<RecordEntity> records) {
		this.context = context;
		mRecordList = records;
	}

	@Override
	public int getCount() {
		return mRecordList != null ? mRecordList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mRecordList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RecordListAdapter.RecordHolder holder;
		// A recycled view without a holder tag is inflated afresh, so the cast below only ever
		// sees a RecordHolder.
		if (convertView == null || convertView.getTag() == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.listitem_record, null);
			holder = new RecordListAdapter.RecordHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (RecordListAdapter.RecordHolder) convertView.getTag();
		}
		// The position maps straight to the list index.
		holder.bind(mRecordList.get(position).getRecord());
		return convertView;
	}
}
