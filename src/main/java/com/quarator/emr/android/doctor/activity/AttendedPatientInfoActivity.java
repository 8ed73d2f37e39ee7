/*
 * Shows a followed patient's record as two swipeable tabs, a data list and a record list, titled
 * with the patient's first name. onCreate resolves the local patient id and its server id, builds
 * the tabs and pager, and over Wi-Fi starts GetPatientDataTask. The task fetches the patient's
 * latest data in the background and writes each entity locally through SyncManager. On success it
 * saves the server's fetch time and calls showPatientData to reload the title and both fragments.
 * Tab taps move the pager, and the pager listener then checks the matching button and slides the
 * indicator.
 */
package com.quarator.emr.android.doctor.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quarator.emr.android.common.dao.entity.PatientEntity;
import com.quarator.emr.android.common.data.PatientDataManager;
import com.quarator.emr.android.common.data.sync.SyncManager;
import com.quarator.emr.android.common.entity.BaseEntity;
import com.quarator.emr.android.common.entity.PatientFull;
import com.quarator.emr.android.common.entity.PatientLatestData;
import com.quarator.emr.android.common.rest.RestClient;
import com.quarator.emr.android.common.rest.RestResult;
import com.quarator.emr.android.common.util.DensityUtil;
import com.quarator.emr.android.common.util.NetworkHelper;
import com.quarator.emr.android.doctor.adapter.FragmentAdapter;
import com.quarator.emr.android.doctor.common.BaseFragmentActivity;
import com.quarator.emr.android.doctor.fragment.AttendPatientDataListFragment;
import com.quarator.emr.android.doctor.fragment.AttendPatientRecordListFragment;
import com.quarator.emr.client.android.R;
import com.flurry.android.FlurryAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 
 * 已关注的病历界面
 * 
 */
public class AttendedPatientInfoActivity extends BaseFragmentActivity {

	/**
	 * Pager holding the two fragments: page 0 is the data list and page 1 the record list,
	 * matching the indices given to TabOnClickListener.
	 */
	public ViewPager mPagerView = null;
	/**
	 * Layout under the tab buttons; it is padded into place once and then animated between the two
	 * halves of the screen.
	 */
	private RelativeLayout mTabIndicator;
	// 页签宽度
	private int mTabWidth = 0;

	public RadioButton mButtonDataList, mButtonRecordList;

	/**
	 * Local database id of the patient, the key for PatientDataManager lookups and the
	 * "patient_id" extra passed to other screens.
	 */
	private int mPatientId;

	/**
	 * Server-side id of the same patient, read from the local record; it selects what is fetched
	 * from the server and names the preference file that holds the last sync time.
	 */
	public long mPatientServerID;
	/**
	 * Written by the background task and read back in onPostExecute, so it carries the server's
	 * fetch time from doInBackground to the UI thread.
	 */
	private long mPatientLastSyncTime;

	private TextView mTitle;

	private AttendPatientDataListFragment mDataListFragment = null;
	private AttendPatientRecordListFragment mRecordListFragment = null;

	private ProgressDialog progressDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A restored instance takes its id from the saved bundle when it holds one, else from the
		// launching intent, which a recreated activity keeps.
		mPatientId = getIntent().getIntExtra("patient_id", 0);
		if (null != savedInstanceState) {
			mPatientId = savedInstanceState.getInt("patient_id", mPatientId);
		}

		// The server id comes from the locally stored record; getPatientDataFromServer reads it
		// again the same way.
		PatientEntity mPatient = PatientDataManager.getInstance(this)
				.GetPatientEntityById(mPatientId);
		mPatientServerID = mPatient.getPatient().getId();

		setContentView(R.layout.activity_attended_patient_info);

		setView();
		InitImageView();

		initRadioButton();
		initPagerViewer();

		// Runs last so the pager and both fragments already exist when the task's success path
		// calls showPatientData.
		getPatientDataFromServer();
	}

	private void setView() {
		Button btnBack = (Button) findViewById(R.id.btnback);
		btnBack.setOnClickListener(mListener);

		Button btnAvatar = (Button) findViewById(R.id.btn_patient_avater);
		btnAvatar.setOnClickListener(mListener);

		mTitle = (TextView) findViewById(R.id.tvtitle);
	}

	private void initRadioButton() {
		this.mButtonDataList = (RadioButton) findViewById(R.id.tab_patient_data_list);
		this.mButtonRecordList = (RadioButton) findViewById(R.id.tab_patient_record_List);

		this.mButtonDataList.setOnClickListener(new TabOnClickListener(0));
		this.mButtonRecordList.setOnClickListener(new TabOnClickListener(1));
	}

	private void initPagerViewer() {
		List<Fragment> fragments = new ArrayList<Fragment>();
		this.mDataListFragment = new AttendPatientDataListFragment();
		this.mRecordListFragment = new AttendPatientRecordListFragment();

		fragments.add(this.mDataListFragment);
		fragments.add(this.mRecordListFragment);

		FragmentAdapter mPageAdapter = new FragmentAdapter(
				getSupportFragmentManager(), fragments);
		this.mPagerView = (ViewPager) findViewById(R.id.viewpage);
		mPagerView.setAdapter(mPageAdapter);
		mPagerView.setCurrentItem(0);
		mPagerView.setOnPageChangeListener(new MyOnPageChangeListener());
	}

	View.OnClickListener mListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnback:
				finish();
				break;
			case R.id.btn_patient_avater:
				Intent i = new Intent();
				i.setClass(AttendedPatientInfoActivity.this,
						ChatActivity.class);
				// The chat screen receives the local id, not the server id.
				i.putExtra("patient_id", mPatientId);
				startActivity(i);
				break;
			}
		}
	};

	/**
	 * 
	 * 初始化滑动图片
	 */
	private void InitImageView() {
		this.mTabIndicator = (RelativeLayout) findViewById(R.id.tab_indicator);

		int indicatorImageWidth = DensityUtil.dip2px(this, 140);
		int screenW = DensityUtil.getScreenWidth(this);
		// Centers the indicator in the left half: if dip2px gives 420 for 140 and the screen is
		// 1080 wide, offset is (540 - 420) / 2 = 60 and mTabWidth becomes 540.
		int offset = (screenW / 2 - indicatorImageWidth) / 2;

		mTabWidth = screenW / 2;

		// Only left padding is set here; the later tab positions come from the translate
		// animation, which moves the drawn indicator rather than its layout.
		mTabIndicator.setPadding(offset, 0, 0, 0);
	}

	/**
	 * 
	 * 页卡切换监听
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {
			Animation animation = null;
			switch (position) {
			case 0:
				mButtonDataList.setChecked(true);
				// Slides from the right half back to the origin, and page 1 does the reverse, so
				// with fillAfter the indicator rests over the selected page's tab.
				animation = new TranslateAnimation(mTabWidth, 0, 0, 0);
				break;
			case 1:
				mButtonRecordList.setChecked(true);
				animation = new TranslateAnimation(0, mTabWidth, 0, 0);
				break;
			}
			animation.setFillAfter(true); // True:图片停在动画结束位置
			animation.setDuration(300);
			mTabIndicator.startAnimation(animation);
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}
	}

	/**
	 * Maps a tab button to a fixed page index; the page change listener then updates the check
	 * state and indicator, so the click itself only moves the pager.
	 */
	public class TabOnClickListener implements View.OnClickListener {
		private int index = 0;

		public TabOnClickListener(int tabIndex) {
			this.index = tabIndex;
		}

		@Override
		public void onClick(View v) {
			mPagerView.setCurrentItem(this.index);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	public int getPatientId() {
		return this.mPatientId;
	}

	private void goPatientProfile() {
		Intent mIntent = new Intent(this, AttendedPatientProfileActivity.class);
		mIntent.putExtra("patient_id", mPatientId);
		startActivity(mIntent);
	}

	private void showPatientData() {
		PatientEntity mPatient = PatientDataManager.getInstance(this)
				.GetPatientEntityById(mPatientId);
		if (null != mPatient && null != mPatient.getPatient()) {
			PatientFull patient = mPatient.getPatient();
			mTitle.setText(patient.getFirstName());
			if (null != mDataListFragment) {
				mDataListFragment.showPatientAllInfo();
			}
			if (null != mRecordListFragment) {
				mRecordListFragment.showPatient();
			}
		} else {
			showAlert(R.string.get_fail);
		}
	}

	/**
	 * Runs the server fetch off the UI thread behind a modal spinner; it returns true when the
	 * fetch produced no data, which the UI treats as a network error.
	 */
	public class GetPatientDataTask extends AsyncTask<Long, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			showProgressDialog();
		}

		@Override
		protected Boolean doInBackground(Long... params) {
			Boolean isNetError = false;

			SharedPreferences sp = getSharedPreferences(
					"LastGetPatientDataTimeStamp" + mPatientServerID,
					MODE_PRIVATE);
			mPatientLastSyncTime = sp.getLong("LastSyncTime", 0);
			mPatientLastSyncTime = 0;

			Date lastSyncDate = new Date(mPatientLastSyncTime);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm",
					Locale.CHINA);
			String lastSyncText = sdf.format(lastSyncDate);

			System.out.println(lastSyncText);

			// Fetches this server id's data from the given time on; a null entity in the result is
			// the only case counted as a failure.
			RestResult rr = RestClient.getAllData(mPatientServerID,
					mPatientLastSyncTime);
			PatientLatestData pld = (PatientLatestData) rr.getRestEntity();

			SyncManager syncService = new SyncManager(
					AttendedPatientInfoActivity.this);

			ArrayList<BaseEntity> entities = null;

			// Entities are synced in a fixed order: blood pressures, prescriptions, the profile,
			// then records and documents, each list walked from last to first.
			if (null != pld) {
				entities = new ArrayList<BaseEntity>();

				entities.addAll(pld.getBloodPressures()); // 血压
				entities.addAll(pld.getPrescriptions()); // 用药提醒
				entities.add(pld.getPatientProfile()); // 患者
				for (int i = pld.getRecords().size() - 1; i >= 0; i--) // 病历
				{
					entities.add(pld.getRecords().get(i));
				}
				for (int i = pld.getDocuments().size() - 1; i >= 0; i--) {// 病历附带的文档
					entities.add(pld.getDocuments().get(i));
				}

				for (int i = 0; i < entities.size(); i++) {
					// Syncing stops at the first entity Sync2Local rejects and skips the rest, but
					// RefreshAllData below still runs and the task still reports success.
					if (!syncService.Sync2Local(entities.get(i))) {
						break;
					}
				}

			} else {
				isNetError = true;
			}
			// Called whether or not the fetch returned data.
			syncService.RefreshAllData();

			// Whenever pld was non-null the list holds at least the profile entry, so a successful
			// fetch always takes the server's fetch time here.
			if (null != entities && entities.size() > 0) {
				mPatientLastSyncTime = pld.getLastFetchTime();
			}

			return isNetError;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			String syncMessage = "正在从云端获取患者数据……";
			progressDialog.setMessage(syncMessage);
		}

		@Override
		protected void onPostExecute(Boolean isNetError) {
			// Closes the non-cancelable spinner in every outcome before any alert is shown.
			progressDialog.cancel();
			handleSyncResult(isNetError);
			// Only a successful fetch stores the time, e.g. for server id 42 under key
			// LastSyncTime in preference file LastGetPatientDataTimeStamp42, and refreshes the
			// screen; on failure the alert from handleSyncResult is all the user sees.
			if (!isNetError) {
				SharedPreferences sp = getSharedPreferences(
						"LastGetPatientDataTimeStamp" + mPatientServerID,
						MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				editor.putLong("LastSyncTime", mPatientLastSyncTime);

				editor.commit();
				showPatientData();
			}
		}
	}

	/**
	 * Re-reads the server id from the local record, then starts the fetch only over Wi-Fi; on any
	 * other connection nothing is fetched and showPatientData is not called from here.
	 */
	private void getPatientDataFromServer() {
		PatientEntity mPatient = PatientDataManager.getInstance(this)
				.GetPatientEntityById(mPatientId);
		mPatientServerID = mPatient.getPatient().getId();

		String sSPLastSyncedTimeKey = "LS_" + mPatientServerID;
		mPatientLastSyncTime = getSharedPreferences("BYK", MODE_PRIVATE)
				.getLong(sSPLastSyncedTimeKey, 0);
		if (NetworkHelper.isWifiConnected(getApplicationContext())) {
			new GetPatientDataTask().execute();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Each visible period opens a Flurry session here and closes it in onStop, logging one
		// launch event per start.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.logEvent("启动关注患者信息查看");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	private void handleSyncResult(Boolean isNetError) {
		if (isNetError) {
			showAlert("获取患者数据失败，请检查网络是否正常连接！");
		}
	}

	private void showProgressDialog() {
		showProgressDialog("", "", ProgressDialog.STYLE_SPINNER, 0, false);
	}

	/**
	 * Builds a new dialog on each call into the shared progressDialog field; setCancelable(false)
	 * keeps it up until onPostExecute cancels it.
	 */
	private void showProgressDialog(String title, String message, int style,
			int totalcount, boolean indeterminate) {
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(style);
		progressDialog.setTitle(title);
		progressDialog.setMessage(message);
		progressDialog.setMax(totalcount);
		progressDialog.setIndeterminate(indeterminate);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}
}
