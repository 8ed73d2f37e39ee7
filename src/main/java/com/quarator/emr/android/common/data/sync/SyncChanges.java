package com.quarator.emr.android.common.data.sync;

import java.util.ArrayList;
import java.util.List;

/** 服务器上自某一时间以来变化的数据（RestClient.getSyncData的结果） */
public class SyncChanges {

	/** Server time of the answer (ms): the starting point of the next download. */
	long syncTime;
	/** The changed rows, oldest change first, a parent before its children. */
	List<SyncItem> items = new ArrayList<SyncItem>();
}
