/*
 * Shows a patient's blood-pressure history as a pager of charts, each covering a 7-day or 31-day
 * window that ends on a given date, above a list of the readings in the chosen window. onCreate
 * takes the patient's server id from the host AttendedPatientInfoActivity and loads the records.
 * setView builds the header, list, pager and guide image. refreshPager works out window end dates
 * from today back to the earliest reading and opens the newest page. Page changes call
 * showBPChartInfo, which fetches that window's readings and refills the list. The week and month
 * tabs switch mode and rebuild the pager, and a three-image help overlay advances on taps until a
 * preference marks it as seen.
 */
package com.quarator.emr.android.doctor.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.quarator.emr.android.common.dao.entity.BloodPressureEntity;
import com.quarator.emr.android.common.data.BloodPressureDataManager;
import com.quarator.emr.android.common.util.ImageHelper;
import com.quarator.emr.android.common.util.PreferenceUtils;
import com.quarator.emr.android.common.util.Utils;
import com.quarator.emr.android.doctor.activity.AttendedPatientInfoActivity;
import com.quarator.emr.android.doctor.adapter.BPChartPagerAdapter;
import com.quarator.emr.android.doctor.adapter.BPHistoryAdapter;
import com.quarator.emr.android.doctor.common.Constants;
import com.quarator.emr.client.android.R;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class AttendPatientDataListFragment extends Fragment {
	private View mOwnView;

	private Button mButtonNext;
	private Button mButtonPrevious;
	private TextView mTextViewDateRange;
	private ListView mListViewBP;
	private View mHeader;

	public RadioButton mButtonWeek;
	public RadioButton mButtonMonth;
	private BPHistoryAdapter mAdapter;
	private List<BloodPressureEntity> mAllBPRecord;
	/**
	 * The list adapter is bound to this same list, so it is refilled in place and never replaced.
	 */
	private List<BloodPressureEntity> mBPRecordList = new ArrayList<BloodPressureEntity>();
	/**
	 * The pager adapter holds this list, in ascending order with one end date per page.
	 * refreshPager rebuilds it in place.
	 */
	private List<Long> mChartEndDateList = new ArrayList<Long>();
	private ViewPager mBPPager;
	private BPChartPagerAdapter mBPPagerAdapter;
	private Boolean mIsWeekMode = true;
	private AttendedPatientInfoActivity patientInfoActivity = null;
	private long mServerPatientID;
	private int mCurrentGuideImageIndex;
	private int[] mGuideImageResIds = null;
	private ImageView mImageViewGuide;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast requires the host to be an AttendedPatientInfoActivity; any other host throws
		// ClassCastException.
		patientInfoActivity = (AttendedPatientInfoActivity) getActivity();
		mServerPatientID = patientInfoActivity.mPatientServerID;
		mAllBPRecord = BloodPressureDataManager.getInstance(getActivity()).GetBloodPressureListByServerPatientId(mServerPatientID);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		FlurryAgent.logEvent("加载病历列表Fragment");
		mOwnView = inflater.inflate(R.layout.activity_attended_patient_data_list, container, false);

		setView(mOwnView);

		return mOwnView;
	}

	private void setView(View view) {
		mListViewBP = (ListView) view.findViewById(R.id.list_bp_history);
		mImageViewGuide = (ImageView) view.findViewById(R.id.iv_help);
		mImageViewGuide.setOnClickListener(mListener);
		mHeader = View.inflate(getActivity(), R.layout.header_bp_history, null);

		mTextViewDateRange = (TextView) mHeader.findViewById(R.id.tv_date_range);
		mButtonNext = (Button) mHeader.findViewById(R.id.btn_next);
		mButtonPrevious = (Button) mHeader.findViewById(R.id.btn_previous);
		mButtonNext.setOnClickListener(mListener);
		mButtonPrevious.setOnClickListener(mListener);
		mButtonWeek = (RadioButton) mHeader.findViewById(R.id.tab_week);
		mButtonMonth = (RadioButton) mHeader.findViewById(R.id.tab_month);
		mButtonWeek.setOnClickListener(mListener);
		mButtonMonth.setOnClickListener(mListener);

		mBPPager = (ViewPager) mHeader.findViewById(R.id.vp_bpchart);

		mAdapter = new BPHistoryAdapter(getActivity(), mBPRecordList);

		// The header is added before setAdapter, which older ListView versions require.
		mListViewBP.addHeaderView(mHeader);
		mListViewBP.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();

		initBPPager();
		addGuideImage();
	}

	private void initBPPager() {
		mBPPagerAdapter = new BPChartPagerAdapter(getActivity(), mChartEndDateList, mServerPatientID);

		mBPPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showBPChartInfo(position);

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
		refreshPager();
	}

	private void refreshPager() {
		mBPPagerAdapter.setIsWeekMode(mIsWeekMode);
		mBPPagerAdapter.setIsClickable(true);
		mChartEndDateList.clear();
		mChartEndDateList.addAll(getBPEndDateList(mAllBPRecord, mIsWeekMode ? 7 : 31));
		// Setting the adapter again makes the pager drop its pages and rebuild them for the new
		// mode.
		mBPPager.setAdapter(mBPPagerAdapter);
		mBPPagerAdapter.notifyDataSetChanged();

		// The last index is the window that ends today. The list must not be empty, because index
		// -1 would fail in showBPChartInfo.
		mBPPager.setCurrentItem(mChartEndDateList.size() - 1);
		showBPChartInfo(mChartEndDateList.size() - 1);
	}

	private void showBPChartInfo(int index) {
		String dateFormat = "yyyy-MM-dd ";
		long endDate = mChartEndDateList.get(index);
		Calendar startDate = Calendar.getInstance();
		startDate.setTimeInMillis(endDate);
		// The window is inclusive: in week mode an end on the 10th gives a start on the 4th, which
		// is 7 days. Month mode gives 31 days.
		startDate.add(Calendar.DATE, mIsWeekMode ? -6 : -30);
		mTextViewDateRange.setText(Utils.ConvertDateToString(startDate.getTimeInMillis(), dateFormat) + "~" + Utils.ConvertDateToString(endDate, dateFormat));
		mButtonPrevious.setEnabled(index != 0);
		mButtonNext.setEnabled(index != mChartEndDateList.size() - 1);

		Calendar queryEndDate = Calendar.getInstance();
		queryEndDate.setTimeInMillis(endDate);
		// The query upper bound is one day past endDate, so readings taken during the end day
		// itself are included.
		queryEndDate.add(Calendar.DATE, +1);
		mBPRecordList.clear();
		mBPRecordList.addAll(BloodPressureDataManager.getInstance(getActivity()).GetBPListByServerPatientId(mServerPatientID,
				startDate.getTimeInMillis(), queryEndDate.getTimeInMillis()));
		Collections.sort(mBPRecordList, new BloodPressureEntity.CreateDateComparator());
		// After sorting, an empty entity is put at position 0, so the list always has one more row
		// than there are readings.
		mBPRecordList.add(0, new BloodPressureEntity());
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * 从今天起按间隔向前推算每页图表的结束日期，直到最早的血压记录日期
	 */
	private List<Long> getBPEndDateList(List<BloodPressureEntity> entityList, int dateInterval) {
		List<Long> resultList = new ArrayList<Long>();
		long minDate = BloodPressureDataManager.getInstance(getActivity()).getMinBPDateByServerPatientId(mServerPatientID);
		// Formatting and parsing with the date pattern strips the time of day, so the loop
		// compares whole days.
		minDate = Utils.ConvertDatetimeLong(Utils.ConvertDateToString(minDate, Constants.DATE_FORMATER), Constants.DATE_FORMATER);
		long tempDate = Utils.GetToday();
		Calendar calendar = Calendar.getInstance();
		// Example in week mode with the earliest reading 10 days ago: the loop adds today, then
		// today minus 7. Today minus 14 is before the minimum, so it stops with 2 pages. Inserting
		// at 0 keeps the dates ascending.
		while (tempDate >= minDate) {
			resultList.add(0, tempDate);
			calendar.setTimeInMillis(tempDate);
			calendar.add(Calendar.DATE, -dateInterval);
			tempDate = calendar.getTimeInMillis();
		}
		return resultList;
	}

	View.OnClickListener mListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tab_week: {
				// The pager is rebuilt only when the mode actually changes.
				if (!mIsWeekMode) {
					mIsWeekMode = !mIsWeekMode;
					refreshPager();
				}
				break;
			}
			case R.id.tab_month: {
				if (mIsWeekMode) {
					mIsWeekMode = !mIsWeekMode;
					refreshPager();
				}
				break;
			}
			case R.id.btn_previous: {
				int index = mBPPager.getCurrentItem();
				// setCurrentItem triggers onPageSelected, which updates the date range, buttons
				// and list.
				if (index > 0) {
					mBPPager.setCurrentItem(index - 1);
				}
				break;
			}
			case R.id.btn_next: {
				int index = mBPPager.getCurrentItem();
				if (index < mChartEndDateList.size() - 1) {
					mBPPager.setCurrentItem(index + 1);
				}
				break;
			}
			case R.id.iv_help: {
				help();
				break;
			}
			default:
				break;
			}

		}
	};

	public void showPatientAllInfo() {
		// Reloads the records and rebuilds the pager, which jumps back to the newest page.
		mAllBPRecord = BloodPressureDataManager.getInstance(getActivity()).GetBloodPressureListByServerPatientId(mServerPatientID);
		refreshPager();
	}

	public void addGuideImage() {
		boolean isShown = PreferenceUtils.getInstance(getActivity()).getBPChartHelpFlag();
		// A false flag means the guide has not been finished yet, so it is shown from the first
		// image.
		if (!isShown) {
			mGuideImageResIds = new int[3];
			mGuideImageResIds[0] = R.drawable.bp_chart_help1;
			mGuideImageResIds[1] = R.drawable.bp_chart_help2;
			mGuideImageResIds[2] = R.drawable.bp_chart_help3;
			mCurrentGuideImageIndex = 0;
			mImageViewGuide.setVisibility(View.VISIBLE);
			setGuideImage();
		}
	}

	public void setGuideImage() {
		mImageViewGuide.setImageBitmap(ImageHelper.readBitMap(getActivity(), mGuideImageResIds[mCurrentGuideImageIndex]));

	}

	public void help() {

		// The array is null when the guide was never started, so taps then do nothing.
		if (mGuideImageResIds != null) {
			// The current bitmap is released before the next image is loaded.
			ImageHelper.releaseImageView(mImageViewGuide);
			// A tap on the last image hides the guide and saves the flag, so it is not shown
			// again.
			if (mCurrentGuideImageIndex == mGuideImageResIds.length - 1) {
				mImageViewGuide.setVisibility(View.GONE);
				PreferenceUtils.getInstance(getActivity()).setBPChartHelpFlag(true);
			} else {
				mCurrentGuideImageIndex++;
				setGuideImage();
			}
		}
	}
}
