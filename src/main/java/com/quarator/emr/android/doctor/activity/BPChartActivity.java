/*
 * Shows blood pressure charts for one patient as pages of a pager, each page ending on a date. The
 * intent supplies the server patient id, week or month mode and an optional start page. Page end
 * dates run from today back to the day of the earliest stored reading in steps of 7 or 31 days,
 * and refreshPager rebuilds them whenever the mode changes.
 */
package com.quarator.emr.android.doctor.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;

import com.quarator.emr.android.common.dao.entity.BloodPressureEntity;
import com.quarator.emr.android.common.data.BloodPressureDataManager;
import com.quarator.emr.android.common.util.Utils;
import com.quarator.emr.android.doctor.adapter.BPChartPagerAdapter;
import com.quarator.emr.android.doctor.common.Constants;
import com.quarator.emr.client.android.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class BPChartActivity extends Activity {

	private ViewPager mBPPager;
	private BPChartPagerAdapter mBPPagerAdapter;
	/**
	 * Ascending page end dates in milliseconds; this one list instance goes to the adapter and is
	 * refilled in place, never replaced.
	 */
	private List<Long> mChartEndDateList = new ArrayList<Long>();
	private List<BloodPressureEntity> mAllBPRecord;

	public RadioButton mButtonWeek, mButtonMonth;

	/**
	 * True for 7-day pages, false for 31-day pages.
	 */
	private Boolean mIsWeekMode = true;
	private int mPosition;
	private long mServerPatientId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mIsWeekMode = getIntent().getBooleanExtra("IsWeekMode", true);
		// Page requested by the caller, or -1 when none; it is honored only on the first refresh.
		mPosition = getIntent().getIntExtra("Position", -1);
		mServerPatientId = getIntent().getLongExtra("ServerPatientId",
				-1);
		mAllBPRecord = BloodPressureDataManager.getInstance(this)
				.GetBloodPressureListByServerPatientId(mServerPatientId);

		setContentView(R.layout.activity_bp_chart);

		setView();

	}

	private void setView() {
		Button btnBack = (Button) findViewById(R.id.btnback);
		btnBack.setOnClickListener(mListener);

		this.mButtonWeek = (RadioButton) findViewById(R.id.tab_week);
		this.mButtonMonth = (RadioButton) findViewById(R.id.tab_month);
		mButtonWeek.setOnClickListener(mListener);
		mButtonMonth.setOnClickListener(mListener);
		mButtonMonth.setChecked(!mIsWeekMode);
		mButtonWeek.setChecked(mIsWeekMode);

		mBPPager = (ViewPager) findViewById(R.id.vp_bpchart);

		initBPPager();
	}

	View.OnClickListener mListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnback:
				finish();
				break;
			case R.id.tab_week:
				// Tapping the already active tab does nothing, so the pager is rebuilt only on a
				// real mode change.
				if (!mIsWeekMode) {
					mIsWeekMode = true;
					refreshPager();
				}
				break;
			case R.id.tab_month:
				if (mIsWeekMode) {
					mIsWeekMode = false;
					refreshPager();
				}
				break;
			}
		}
	};

	private void initBPPager() {
		mBPPagerAdapter = new BPChartPagerAdapter(this, mChartEndDateList,
				mServerPatientId);
		mBPPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {

				showBPChartInfo(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		refreshPager();
	}

	private void refreshPager() {
		mBPPagerAdapter.setIsWeekMode(mIsWeekMode);
		mBPPagerAdapter.setIsClickable(false);
		mChartEndDateList.clear();
		mChartEndDateList.addAll(getBPEndDateList(mAllBPRecord, mIsWeekMode ? 7
				: 31));
		// The adapter is set again after the list changes so the pager rebuilds its pages for the
		// new mode.
		mBPPager.setAdapter(mBPPagerAdapter);
		mBPPagerAdapter.notifyDataSetChanged();

		// The requested page is used once and then cleared to -1, so later mode switches open the
		// last page, the one ending today. With three end dates and no request, page 2 is shown.
		if (mPosition >= 0 && mPosition < mChartEndDateList.size()) {
			mBPPager.setCurrentItem(mPosition);
			showBPChartInfo(mPosition);
			mPosition = -1;
		} else {
			mBPPager.setCurrentItem(mChartEndDateList.size() - 1);
			showBPChartInfo(mChartEndDateList.size() - 1);
		}
	}

	private void showBPChartInfo(int index) {
	}

	/**
	 * 获取日期的list：从今天起每隔 dateInterval 天向前取，直到最早的血压记录日期
	 * 
	 * @param entityList 血压记录
	 * @param dateInterval 间隔天数
	 * @return 按时间升序排列的各页结束日期
	 */
	private List<Long> getBPEndDateList(List<BloodPressureEntity> entityList,
			int dateInterval) {
		List<Long> resultList = new ArrayList<Long>();

		long minDate=BloodPressureDataManager.getInstance(this).getMinBPDateByServerPatientId(mServerPatientId);
		// Formatting and re-parsing with the app's date format drops any time part the format
		// leaves out, so the loop compares against the day of the earliest reading.
		minDate = Utils.ConvertDatetimeLong(Utils.ConvertDateToString(minDate, Constants.DATE_FORMATER),Constants.DATE_FORMATER);
		
		long tempDate = Utils.GetToday();

		Calendar calendar = Calendar.getInstance();

		// Example with 7-day steps: with today D and earliest day D-10, the loop adds D, then D-7,
		// and stops at D-14, giving [D-7, D]. Inserting at index 0 keeps the list ascending, and
		// Calendar.add steps by calendar days across month ends.
		while (tempDate >= minDate) {
			resultList.add(0, tempDate);
			calendar.setTimeInMillis(tempDate);
			calendar.add(Calendar.DATE, -dateInterval);
			tempDate = calendar.getTimeInMillis();
		}

		return resultList;
	}
}
