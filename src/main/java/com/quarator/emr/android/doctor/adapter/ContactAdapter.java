/*
 * Shows followed patients grouped under header letters and answers the Sidebar's section lookups.
 * getView draws a header only where it changes from the previous row. getSections,
 * getPositionForSection and getSectionForPosition all walk the list counting header changes, so
 * they agree with one another and with the drawn headers. headerAt maps a null header to an empty
 * string so the comparisons never fail on null.
 */
package com.quarator.emr.android.doctor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.quarator.emr.android.common.dao.entity.PatientEntity;
import com.quarator.emr.android.common.util.ImageLoader;
import com.quarator.emr.android.doctor.easemob.widgets.Sidebar;
import com.quarator.emr.client.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Contact rows (followed patients) in the given row layout, which has tvheader, ivavatar and
 * tvname. The list comes sorted by PatientEntity.getHeader(); a row shows its header letter when
 * it differs from the row above. As a SectionIndexer the sections are the distinct headers in list
 * order, which the Sidebar uses to scroll to a letter. The list has no header view, so adapter
 * position = list index.
 */
public class ContactAdapter extends ArrayAdapter<PatientEntity> implements SectionIndexer {
	private final int mRowLayout;
	private final LayoutInflater mInflater;
	private final ImageLoader mAvatarLoader;

	/**
	 * The sidebar finds this adapter through its ListView, so it is not kept here.
	 */
	public ContactAdapter(Context context, int resource, List<PatientEntity> objects, Sidebar sidebar) {
		super(context, resource, objects);
		mRowLayout = resource;
		mInflater = LayoutInflater.from(context);
		mAvatarLoader = new ImageLoader(context, R.drawable.icon_avatar_default, 100);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null || convertView.getTag() == null) {
			convertView = mInflater.inflate(mRowLayout, parent, false);
			holder = new ViewHolder();
			holder.header = (TextView) convertView.findViewById(R.id.tvheader);
			holder.avatar = (ImageView) convertView.findViewById(R.id.ivavatar);
			holder.name = (TextView) convertView.findViewById(R.id.tvname);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		PatientEntity entity = getItem(position);
		String header = entity.getHeader();
		// The first row has no previous header, so it shows its own whenever one is set.
		String previous = position > 0 ? getItem(position - 1).getHeader() : null;
		if (header != null && header.length() > 0 && !header.equals(previous)) {
			holder.header.setText(header);
			holder.header.setVisibility(View.VISIBLE);
		} else {
			holder.header.setVisibility(View.GONE);
		}

		String name = entity.getPatient().getFirstName();
		// An empty first name shows a placeholder label.
		holder.name.setText(name.length() > 0 ? name : "未命名患者");
		mAvatarLoader.DisplayImage(entity.getPatient().getAvatarUrl(), holder.avatar);
		return convertView;
	}

	/** The distinct headers in list order, as String[]. Recomputed on each call: the list is refilled in place. */
	@Override
	public Object[] getSections() {
		List<String> sections = new ArrayList<String>();
		String last = null;
		for (int i = 0; i < getCount(); i++) {
			String header = headerAt(i);
			// Only a change from the previous header opens a section, so headers A, A, B, A give
			// the sections A, B, A.
			if (!header.equals(last)) {
				sections.add(header);
				last = header;
			}
		}
		return sections.toArray(new String[sections.size()]);
	}

	/** First position of the section; an index past the end gives the last row, a negative one row 0. */
	@Override
	public int getPositionForSection(int sectionIndex) {
		// Section 0, negative indexes and an empty list all map to row 0.
		if (sectionIndex <= 0 || getCount() == 0) {
			return 0;
		}
		int section = 0;
		// Counts header changes, and the row where the count reaches sectionIndex starts that
		// section. With headers A, A, B, C, section 2 is found at i = 3.
		for (int i = 1; i < getCount(); i++) {
			if (!headerAt(i).equals(headerAt(i - 1))) {
				section++;
				if (section == sectionIndex) {
					return i;
				}
			}
		}
		return getCount() - 1;
	}

	@Override
	public int getSectionForPosition(int position) {
		// Clamped to the last row. On an empty list, last is -1, so the loop does not run and 0 is
		// returned.
		int last = Math.min(position, getCount() - 1);
		int section = 0;
		for (int i = 1; i <= last; i++) {
			if (!headerAt(i).equals(headerAt(i - 1))) {
				section++;
			}
		}
		return section;
	}

	private String headerAt(int position) {
		String header = getItem(position).getHeader();
		return header != null ? header : "";
	}

	private static class ViewHolder {
		TextView header;
		ImageView avatar;
		TextView name;
	}
}
