/*
 * Binds a patient's records to rows of two view types: an add-past-history placeholder and a
 * record row. hasHistory and offset recompute from the list on every call whether the placeholder
 * exists. Because of that, getCount, getItem, getItemViewType and getView all shift positions by
 * the same amount and stay consistent as the list changes. RecordHolder holds a record row's views
 * and formats a Record into them, and RecordListPAdapter reuses it for the same layout.
 */
package com.quarator.emr.android.doctor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quarator.emr.android.common.dao.entity.RecordEntity;
import com.quarator.emr.android.common.entity.Record;
import com.quarator.emr.android.common.util.Utils;
import com.quarator.emr.client.android.R;

import java.util.List;

/**
 * A patient's records (PatientActivity, under the patient header). The list is sorted with the
 * past-history record ("既往史") first. Without one, row 0 is an "add past history" placeholder
 * and record k is row k+1; with one, record k is row k. The activity maps clicks the same way
 * through hasHistory().
 */
public class RecordListAdapter extends BaseAdapter {
	/**
	 * Package-visible title that marks the past-history record; the match is exact.
	 */
	static final String HISTORY_TITLE = "既往史";
	/**
	 * ListView needs view types from 0 to getViewTypeCount() - 1, so these must stay 0 and 1.
	 */
	private static final int TYPE_ADD_HISTORY = 0;
	private static final int TYPE_RECORD = 1;

	private Context context;
	private List<RecordEntity> mRecordList;

	/** Called with the application context: rows use no activity theme. */
	public RecordListAdapter(Context context, List<RecordEntity> records) {
		this.context = context;
		mRecordList = records;
	}

	/** true when the first record is the past-history record. */
	public boolean hasHistory() {
		// A null or empty list has no history, so the placeholder is then the only row.
		if (mRecordList == null || mRecordList.isEmpty()) {
			return false;
		}
		Record first = mRecordList.get(0).getRecord();
		// Only the first record is checked, so a history record anywhere else in the list still
		// leaves the placeholder in place.
		return first != null && HISTORY_TITLE.equals(first.getTitle());
	}

	private int offset() {
		return hasHistory() ? 0 : 1;
	}

	@Override
	public int getCount() {
		// Example: three records and no history give offset 1 and a count of 4, and row 2 maps to
		// record 1.
		return (mRecordList != null ? mRecordList.size() : 0) + offset();
	}

	/** The RecordEntity of the row; null for the placeholder row. */
	@Override
	public Object getItem(int position) {
		int index = position - offset();
		// With offset 1, row 0 gives index -1, hence null.
		return index >= 0 ? mRecordList.get(index) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return position - offset() < 0 ? TYPE_ADD_HISTORY : TYPE_RECORD;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (getItemViewType(position) == TYPE_ADD_HISTORY) {
			// The placeholder carries no data, so a recycled placeholder view is returned as it
			// is; ListView only passes back a view of the same type.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.listitem_record_history_add, null);
			}
			return convertView;
		}
		RecordHolder holder;
		// A record view without a tag is inflated afresh, so every record row carries a
		// RecordHolder.
		if (convertView == null || convertView.getTag() == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.listitem_record, null);
			holder = new RecordHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (RecordHolder) convertView.getTag();
		}
		// The same offset as getItem maps the row to its record.
		holder.bind(mRecordList.get(position - offset()).getRecord());
		return convertView;
	}

	/** The views of listitem_record, shared with RecordListPAdapter. */
	static class RecordHolder {
		final TextView title;
		final TextView date;
		final TextView desc;

		RecordHolder(View row) {
			title = (TextView) row.findViewById(R.id.tv_record_title);
			date = (TextView) row.findViewById(R.id.tv_record_date);
			desc = (TextView) row.findViewById(R.id.tv_record_desc);
		}

		/**
		 * Title (or else the record type), visit date, and a line with the type, diagnosis and
		 * doctor when known.
		 */
		void bind(Record record) {
			// A null record is bound as an empty Record, so every field takes its empty-value
			// branch instead of keeping the previous row's text.
			if (record == null) {
				record = new Record();
			}
			String name = record.getTitle();
			String type = record.getTypeString();
			StringBuilder line = new StringBuilder();
			if (name == null || name.length() == 0) {
				// Without a title, the type becomes the title and is left out of the detail line;
				// with neither, "未分类病历" is shown.
				name = type.length() > 0 ? type : "未分类病历";
			} else if (type.length() > 0) {
				line.append(type);
			}
			title.setText(name);
			// A create time of 0 or less leaves the date blank.
			date.setText(record.getCreateTime() > 0
					? Utils.ConvertDateToString(record.getCreateTime(), "yyyy-MM-dd") : "");
			appendPart(line, "诊断：", record.getDiagnosis());
			appendPart(line, "医生：", record.getProviderName());
			desc.setText(line);
			// An empty line hides the detail view completely.
			desc.setVisibility(line.length() > 0 ? View.VISIBLE : View.GONE);
		}

		private static void appendPart(StringBuilder line, String label, String value) {
			// Null or empty values add nothing, and parts are joined by two spaces; for example,
			// type "初诊" then diagnosis "感冒" give "初诊  诊断：感冒".
			if (value != null && value.length() > 0) {
				if (line.length() > 0) {
					line.append("  ");
				}
				line.append(label).append(value);
			}
		}
	}
}
