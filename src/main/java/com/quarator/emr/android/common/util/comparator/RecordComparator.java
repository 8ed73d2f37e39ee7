/*
 * Orders record entities so that those whose record title equals HISTORY_TITLE come first and all
 * others follow, newest createTime first; a null entity or record counts as non-history with time
 * 0.
 */
package com.quarator.emr.android.common.util.comparator;

import java.util.Comparator;

import com.quarator.emr.android.common.dao.entity.RecordEntity;
import com.quarator.emr.android.common.entity.Record;

/**
 * 病历排序：“既往史”排在最前，其余按就诊时间从新到旧
 */
public class RecordComparator implements Comparator<RecordEntity> {
	private static final String HISTORY_TITLE = "既往史";

	@Override
	public int compare(RecordEntity lhs, RecordEntity rhs) {
		Record l = lhs == null ? null : lhs.getRecord();
		Record r = rhs == null ? null : rhs.getRecord();
		boolean lHistory = isHistory(l);
		boolean rHistory = isHistory(r);
		if (lHistory != rHistory) {
			return lHistory ? -1 : 1;
		}
		long lTime = l == null ? 0 : l.getCreateTime();
		long rTime = r == null ? 0 : r.getCreateTime();
		// Compared rather than subtracted, so long times far apart cannot overflow; times 5 and 3
		// give -1, which puts 5 first.
		return lTime > rTime ? -1 : (lTime < rTime ? 1 : 0);
	}

	private static boolean isHistory(Record record) {
		return record != null && HISTORY_TITLE.equals(record.getTitle());
	}
}
