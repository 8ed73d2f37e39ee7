/*
 * Shows blood-pressure charts in a ViewPager, one page per date in mDateList. Each page loads a
 * week or a month of readings for mServerPatientId for its date, splits them into systolic,
 * diastolic and pulse arrays, and gives them to BPChartView with the matching day labels. The week
 * flag is read when a page is built and again on a tap. The clickable flag is read only on a tap.
 * Tapping a chart opens BPChartActivity when clickable, and otherwise finishes the host activity.
 */
package com.quarator.emr.android.doctor.adapter;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quarator.emr.android.common.data.BloodPressureDataManager;
import com.quarator.emr.android.common.entity.BloodPressure;
import com.quarator.emr.android.common.util.Utils;
import com.quarator.emr.android.common.widgets.BPChartView;
import com.quarator.emr.android.doctor.activity.BPChartActivity;
import com.quarator.emr.client.android.R;

import java.util.List;

/** 
 * @类名：BPChartPagerAdapter
 * @说明：血压表列表适配器
 */
public class BPChartPagerAdapter extends PagerAdapter {
	private List<Long> mDateList = null;
	private Activity mContext;
	/**
	 * These are boxed Booleans tested directly in if statements, so setting either one to null
	 * would throw when it is unboxed.
	 */
	private Boolean mIsWeekMode = true; //默认周模式
	private Boolean mIsClickable = false; //默认是不可以点击的
	
	private long mServerPatientId;

	/**
	 * With no date list, getCount returns 0 and the pager shows no pages.
	 */
	public BPChartPagerAdapter(Activity activity) {
		mContext = activity;
	}

	public BPChartPagerAdapter(Activity activity, List<Long> dateList, long serverPatientId) {
		mDateList = dateList;
		mContext = activity;
		mServerPatientId = serverPatientId;
	}
	
	public void setIsWeekMode(Boolean isWeekMode){
		mIsWeekMode = isWeekMode;
	}
	
	public void setIsClickable(Boolean isClickable){
		mIsClickable = isClickable;
	}

	@Override
	public int getCount() {
		return mDateList != null ? mDateList.size() : 0;
	}

	@Override
	public boolean isViewFromObject(View view, Object obj) {
		return view == obj;
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		View view = LayoutInflater.from(mContext).inflate(R.layout.pager_bp_chart, null);
		BPChartView bpChartView = (BPChartView) view.findViewById(R.id.bp_chart_view);

		// Each page's date picks the range of readings and the day labels used for that page.
		long endDate = mDateList.get(position);
		BloodPressure[] bps = null;
		if (mIsWeekMode) {
			bps = BloodPressureDataManager.getInstance(mContext).GetWeekBPsByServerPatientId(mServerPatientId, endDate);
		} else {
			bps = BloodPressureDataManager.getInstance(mContext).GetMonthBPsByServerPatientId(mServerPatientId, endDate);
		}

		// All three arrays come from the same bps array, so they have equal length and their
		// indices line up, reading by reading.
		bpChartView.SetInfo(mIsWeekMode ? Utils.getWeekDays(endDate) : Utils.getMonthDays(endDate), getSBPs(bps), getDBPs(bps),
				getPulses(bps));

		bpChartView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Mode, page position and patient id are passed as extras under the keys
				// IsWeekMode, Position and ServerPatientId.
				if (mIsClickable) {
					Intent mIntent = new Intent(mContext, BPChartActivity.class);
					mIntent.putExtra("IsWeekMode", mIsWeekMode);
					mIntent.putExtra("Position", position);
					mIntent.putExtra("ServerPatientId", mServerPatientId);
					mContext.startActivity(mIntent);
				} else {
					// 关闭POPUP
					mContext.finish();
				}
			}
		});

		((ViewPager) container).addView(view, 0);

		// The page's view is its key, which the identity check in isViewFromObject relies on.
		return view;
	}

	/**
	 * bps and each of its elements must be non-null. The output keeps the same order and length,
	 * and the two helpers below do the same for diastolic and pulse values.
	 */
	private int[] getSBPs(BloodPressure[] bps) {
		int[] results = new int[bps.length];
		for (int i = 0; i < bps.length; ++i) {
			results[i] = bps[i].getBps();
		}
		return results;
	}

	private int[] getDBPs(BloodPressure[] bps) {
		int[] results = new int[bps.length];
		for (int i = 0; i < bps.length; ++i) {
			results[i] = bps[i].getBpd();
		}
		return results;
	}

	private int[] getPulses(BloodPressure[] bps) {
		int[] results = new int[bps.length];
		for (int i = 0; i < bps.length; ++i) {
			results[i] = bps[i].getPulse();
		}
		return results;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// This removes the view added in instantiateItem. The view is built again if the page
		// comes back.
		container.removeView((View) object);
	}
}
